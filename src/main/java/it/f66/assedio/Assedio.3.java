package it.f66.assedio;

import com.destroystokyo.paper.entity.Pathfinder;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class Assedio extends JavaPlugin implements Listener {

    private static final NamespacedKey NO_LEVEL = NamespacedKey.fromString("levelledmobs:nolevel");
    private static final NamespacedKey SCENA_DIO = NamespacedKey.fromString("dio:scena");

    private ATerra aTerra;

    private boolean cleanupEnabled;

    /**
     * Checks only the stretch of the path still ahead. It returns false on the first segment that
     * drops more than 3 blocks or ends in liquid over liquid.
     */
    private static boolean percorsoSicuro(Pathfinder.PathResult path) {
        List<Location> punti = path.getPoints();
        // The loop starts at 1 or later because each step reads point i-1. Points the mob has
        // already passed are skipped.
        for (int i = Math.max(1, path.getNextPointIndex()); i < punti.size(); i++) {
            Location da = punti.get(i - 1);
            Location a = punti.get(i);
            // Niente cadute di oltre 3 blocchi tra due punti.
            if (da.getBlockY() - a.getBlockY() > 3) return false;
            // Niente liquido sopra altro liquido (acqua profonda o a mezz'aria).
            // Un guado con un blocco solido sotto resta possibile.
            Block stop = a.getBlock();
            if (stop.isLiquid() && stop.getRelative(BlockFace.DOWN).isLiquid()) return false;
        }
        return true;
    }

    /**
     * Per-mob siege state, keyed by the mob's UUID in hunts. fineCiclo drops it once it is unseen
     * for a cycle and older than memoryMillis.
     */
    private static final class Hunt {
        UUID player;
        long seen;
        /** Ciclo di siegeTick in cui la caccia è stata vista per l'ultima volta. */
        int cycle;

        /** Rilevamento dell'immobilità: posizione e quanti tick è rimasto fermo. */
        double x;
        double z;
        int still;
        /** Blocco che sta tarlando (null = non tarla). */
        Block chew;

        long nextSearch;
        /** Ha i limiti di ricerca ampliati (vedi widen). */
        boolean widening;
        boolean detour;

        /** Piano di scavo da seguire (null = nessuno in corso). */
        List<Piano.Passo> piano;
        /** Prossimo passo del piano. */
        int passo;
        /** Ricerca del piano in corso. */
        Piano.Ricerca ricerca;
        int pianoX, pianoY, pianoZ;
        int metaX, metaY, metaZ;
        long prossimoPiano;
        boolean senzaPosa;
        /**
         * Starts at -1, which no plan step index can equal.
         */
        int passoTentato = -1;
        int usatiAlRifiuto;
        int tentativi;
    }

    // --- assedio ---
    private boolean breakEnabled;
    private int breakInterval;
    private int ticksToBreak;
    private boolean digDown;
    private boolean breakDrops;
    private int maxBreakDistance;
    private long memoryMillis;

    private final Set<Material> breakable = EnumSet.noneOf(Material.class);
    private final Set<EntityType> breakers = EnumSet.noneOf(EntityType.class);

    // --- porte ---
    private boolean doorsEnabled;
    private final Set<EntityType> doorExcluded = EnumSet.noneOf(EntityType.class);
    private long doorCloseMillis;
    private boolean laddersEnabled;
    private int ladderRadius;
    private double pathRange;
    /** Ricerche di scala ancora permesse in questo ciclo. */
    private int searchesLeft;
    /** Ricerche di scala a vuoto per mob. */
    private final Map<UUID, Integer> ladderMisses = new HashMap<>();

    /** Cache per tick: il giocatore è al riparo dall'assedio? */
    private final Map<UUID, Boolean> protettiCiclo = new HashMap<>();

    // --- ciclo ---
    private int periodoCiclo = 1;
    private int fettaCorrente;
    /** Mob da visitare in questo ciclo, una lista per fetta. */
    private List<List<Mob>> fetteCiclo = new ArrayList<>();
    /** Stessa cosa per il PROSSIMO ciclo, riempita durante questo. */
    private List<List<Mob>> prossimeFette = new ArrayList<>();
    /** Chi è già finito in prossimeFette questo ciclo. */
    private final Set<UUID> prossimiVisti = new HashSet<>();

    /** I giocatori della fetta corrente, col bounding box precalcolato. */
    private final Map<World, List<Vista>> visteCiclo = new HashMap<>();
    private int siegeCycle;
    private boolean arrowFireEnabled;
    private int arrowFireTicks;
    private int arrowFireSurfaceTicks;
    private final Set<EntityType> arrowShooters = EnumSet.noneOf(EntityType.class);

    // --- costruzione ---
    private boolean placeEnabled;
    private Material placeMaterial;
    private int maxPlacePerZombie;
    private int budgetRegenTicks;
    private int planRaggio;
    private int planMaxNodi;
    private int planNodiTick;
    private int planCostoScavo;
    private int planCostoPosa;
    private long planRifaiMillis;
    private int planMetaSpostata;

    // --- rappresaglia ---
    private boolean retaliationEnabled;
    private boolean retaliationVillagers;
    private double retaliationDamage;
    private int angerTicks;
    private double retaliationSpeed;
    private int attackCooldownTicks;
    private boolean skipTamed;
    private boolean skipBabies;
    private double helpRadius;
    private int maxHelpers;
    private boolean helpSameSpeciesOnly;
    private boolean ignoreWater;
    private double waterSpeed;

    // --- bucket-drain ---
    private boolean noInfiniteBuckets;
    private boolean bucketsIgnoreCreative;
    private long bucketDryTicks;
    private int bucketMaxBlocks;

    // --- cleanup ---
    private long cleanupIntervalTicks;
    private long cleanupWarnTicks;
    private boolean cleanupSkipNamed;
    private int cleanupMinAgeTicks;
    private boolean cleanupAnnounce;
    private boolean cleanupArrows;

    // --- combatlogger ---
    private boolean combatEnabled;
    private boolean combatKillOnQuit;
    private boolean combatIncludeMobs;
    private long combatTagMillis;
    private long lingerTicks;

    // --- death chest ---
    boolean chestEnabled;
    long chestExpireMillis;
    private boolean grabAllEnabled;

    // --- trashcan ---
    private boolean trashEnabled;
    private int trashRows;

    // --- torre di pillar letale ---
    private boolean towerEnabled;
    private int towerMaxHeight;
    private long towerResetMillis;
    private boolean towerIgnoreCreative;
    private boolean towerDebug;
    private int towerVoidDepth;
    private boolean towerInEnd;

    // --- gravità per-blocco ---
    private boolean gravityEnabled;
    private boolean gravityNatural;
    private boolean gravityIgnoreCreative;
    private final Set<Material> gravityMaterials = EnumSet.noneOf(Material.class);

    private Archivio archivio;
    private int datiSecondi = 30;
    Budget budget;
    private double budgetMs = 2.0;
    private int budgetElementi = 20;

    private final Map<Block, Chew> chewing = new HashMap<>();
    private final Map<Block, Long> refused = new HashMap<>();
    private final Map<UUID, Hunt> hunts = new HashMap<>();
    private final Map<UUID, Integer> placedBy = new HashMap<>();
    private int sinceCleanup;
    private int sinceRegen;
    Tempi tempi;
    private int tempiCsvSecondi;

    private void loadSettings() {
        reloadConfig();
        Lang.carica(this, getConfig().getString("language"));
        // Settings are re-read whole on every call, and each set is cleared before it is refilled.
        // A reload therefore replaces the old lists rather than adding to them.
        tempi.imposta(
                getConfig().getBoolean("timings.enabled", true),
                getConfig().getDouble("timings.warn-ms", 20));
        tempiCsvSecondi = Math.max(0, getConfig().getInt("timings.csv-seconds", 0));
        tempi.csv(this, tempiCsvSecondi);

        FileConfiguration cfg = getConfig();
        int salva = Math.max(1, cfg.getInt("data.save-interval-seconds", 30));
        if (salva != datiSecondi) {
            datiSecondi = salva;
            // While archivio or budget is still null, the new values are only kept in the fields.
            if (archivio != null) archivio.imposta(datiSecondi);
        }

        budgetMs = cfg.getDouble("budget.ms-per-tick", 2.0);
        budgetElementi = cfg.getInt("budget.items-per-tick", 20);
        if (budget != null) budget.imposta(budgetMs, budgetElementi);

        breakEnabled = cfg.getBoolean("mob-break.enabled", true);
        breakInterval = Math.max(1, cfg.getInt("mob-break.check-interval-ticks", 10));
        // ticksToBreak is never below breakInterval. With interval 10 and a configured 5, breaking
        // takes 10 ticks.
        ticksToBreak = Math.max(breakInterval, cfg.getInt("mob-break.ticks-to-break", 30));
        digDown = cfg.getBoolean("mob-break.dig-down", true);
        breakDrops = cfg.getBoolean("mob-break.drop-items", false);
        maxBreakDistance = Math.max(1, cfg.getInt("mob-break.max-distance", 32));
        // At least 3 seconds. A configured 0 gives 3000 ms.
        memoryMillis = Math.max(3, cfg.getLong("mob-break.memory-seconds", 30)) * 1000L;
        breakable.clear();
        readMaterials(cfg.getStringList("mob-break.materials"), breakable, "mob-break.materials");
        breakers.clear();
        readTypes(cfg.getStringList("mob-break.mobs"), breakers, "mob-break.mobs");

        doorsEnabled = cfg.getBoolean("mob-doors.enabled", true);
        doorExcluded.clear();
        readTypes(cfg.getStringList("mob-doors.exclude"),
                doorExcluded, "mob-doors.exclude");
        doorCloseMillis = Math.max(0, cfg.getLong("mob-doors.close-seconds", 3)) * 1000L;
        laddersEnabled = cfg.getBoolean("mob-doors.ladders", true);
        pathRange = Math.max(0, cfg.getDouble("mob-doors.path-range", 100));
        ladderRadius = Math.max(1, cfg.getInt("mob-doors.ladder-radius", 4));

        arrowFireEnabled = cfg.getBoolean("arrow-fire.enabled", true);
        arrowFireTicks = Math.max(0, cfg.getInt("arrow-fire.seconds", 5)) * 20;
        arrowFireSurfaceTicks = Math.max(0, cfg.getInt("arrow-fire.surface-seconds", 4)) * 20;
        arrowShooters.clear();
        readTypes(cfg.getStringList("arrow-fire.shooters"), arrowShooters, "arrow-fire.shooters");

        placeEnabled = cfg.getBoolean("mob-place.enabled", true);
        String matName = cfg.getString("mob-place.material", "DIRT");
        // A legacy, unknown or non-block name logs a warning and falls back to DIRT.
        Material mat = Material.matchMaterial(matName.trim().toUpperCase(Locale.ROOT));
        if (mat == null || mat.isLegacy() || !mat.isBlock()) {
            getLogger().warning(Lang.t(null, "log.bad-place-material", "value", matName));
            mat = Material.DIRT;
        }
        placeMaterial = mat;
        maxPlacePerZombie = Math.max(0, cfg.getInt("mob-place.max-blocks-per-zombie", 24));
        budgetRegenTicks = Math.max(0, cfg.getInt("mob-place.budget-regen-seconds", 15)) * 20;

        planRaggio = Math.max(4, cfg.getInt("siege-plan.radius", 24));
        planMaxNodi = Math.max(50, cfg.getInt("siege-plan.max-nodes", 2000));
        planNodiTick = Math.max(10, cfg.getInt("siege-plan.nodes-per-tick", 300));
        planCostoScavo = Math.max(1, cfg.getInt("siege-plan.dig-cost", 3));
        planCostoPosa = Math.max(1, cfg.getInt("siege-plan.place-cost", 5));
        planRifaiMillis = Math.max(1, cfg.getLong("siege-plan.replan-seconds", 2)) * 1000L;
        planMetaSpostata = Math.max(1, cfg.getInt("siege-plan.goal-moved-blocks", 3));

        retaliationEnabled = cfg.getBoolean("retaliation.enabled", true);
        retaliationVillagers = cfg.getBoolean("retaliation.villagers", true);
        retaliationDamage = Math.max(0, cfg.getDouble("retaliation.damage", 2.0));
        // The seconds are multiplied before clamping, so the floor is 20 ticks, not 20 seconds.
        angerTicks = Math.max(20, cfg.getInt("retaliation.anger-seconds", 20) * 20);
        retaliationSpeed = cfg.getDouble("retaliation.speed", 1.2);
        attackCooldownTicks = Math.max(10, cfg.getInt("retaliation.attack-cooldown-ticks", 20));
        skipTamed = cfg.getBoolean("retaliation.skip-tamed", true);
        skipBabies = cfg.getBoolean("retaliation.skip-babies", true);
        helpRadius = Math.max(0, cfg.getDouble("retaliation.help-radius", 12));
        maxHelpers = Math.max(0, cfg.getInt("retaliation.max-helpers", 10));
        helpSameSpeciesOnly = cfg.getBoolean("retaliation.help-same-species-only", false);
        ignoreWater = cfg.getBoolean("retaliation.ignore-water", true);
        waterSpeed = Math.max(0.05, cfg.getDouble("retaliation.water-speed", 0.35));

        noInfiniteBuckets = cfg.getBoolean("buckets.no-infinite-liquids", true);
        bucketsIgnoreCreative = cfg.getBoolean("buckets.ignore-creative", true);
        bucketDryTicks = Math.max(20, cfg.getLong("buckets.seconds-before-drying", 5) * 20);
        bucketMaxBlocks = Math.max(1, cfg.getInt("buckets.max-blocks", 64));

        cleanupEnabled = cfg.getBoolean("cleanup.enabled", true);
        // The interval is at least 200 ticks. The warning always fits inside it: interval 200 with
        // warn-seconds 30 gives min(180, 600) = 180 ticks.
        cleanupIntervalTicks = Math.max(200, cfg.getLong("cleanup.interval-seconds", 60) * 20);
        cleanupWarnTicks = Math.min(cleanupIntervalTicks - 20,
                Math.max(20, cfg.getLong("cleanup.warn-seconds", 10) * 20));
        cleanupSkipNamed = cfg.getBoolean("cleanup.skip-named", false);
        cleanupMinAgeTicks = Math.max(0, cfg.getInt("cleanup.min-age-seconds", 120)) * 20;
        cleanupAnnounce = cfg.getBoolean("cleanup.announce", false);
        cleanupArrows = cfg.getBoolean("cleanup.arrows", true);

        combatEnabled = cfg.getBoolean("combat.enabled", true);
        combatKillOnQuit = cfg.getBoolean("combat.kill-on-quit", true);
        combatIncludeMobs = cfg.getBoolean("combat.include-mobs", true);
        combatTagMillis = Math.max(1, cfg.getLong("combat.tag-seconds", 30)) * 1000L;
        lingerTicks = Math.max(0, cfg.getLong("combat.linger-seconds", 30)) * 20L;

        chestEnabled = cfg.getBoolean("death-chest.enabled", true);
        chestExpireMillis = Math.max(0, cfg.getLong("death-chest.expire-minutes", 15)) * 60_000L;
        grabAllEnabled = cfg.getBoolean("death-chest.grab-all", true);

        trashEnabled = cfg.getBoolean("trash.enabled", true);
        // Clamped to 1..6 rows.
        trashRows = Math.max(1, Math.min(6, cfg.getInt("trash.rows", 3)));

        towerEnabled = cfg.getBoolean("tower.enabled", true);
        towerMaxHeight = Math.max(0, cfg.getInt("tower.max-height", 2));
        towerResetMillis = Math.max(1, cfg.getLong("tower.reset-seconds", 30L)) * 1000L;
        towerIgnoreCreative = cfg.getBoolean("tower.ignore-creative", true);
        towerDebug = cfg.getBoolean("tower.debug", false);
        towerVoidDepth = Math.max(1, cfg.getInt("tower.void-depth", 3));
        towerInEnd = cfg.getBoolean("tower.end", false);

        gravityEnabled = cfg.getBoolean("gravity.enabled", true);
        gravityNatural = cfg.getBoolean("gravity.natural", false);
        gravityIgnoreCreative = cfg.getBoolean("gravity.ignore-creative", true);
        gravityMaterials.clear();
        readMaterials(cfg.getStringList("gravity.materials"),
                gravityMaterials, "gravity.materials");
    }

    private void readMaterials(List<String> list, Set<Material> out, String path) {
        for (String raw : list) {
            Material mat = Material.matchMaterial(raw.trim().toUpperCase(Locale.ROOT));
            // I nomi legacy si saltano senza avvisi.
            if (mat != null && mat.isLegacy()) continue;
            if (mat == null || !mat.isBlock()) {
                getLogger().warning(Lang.t(null, "log.bad-material", "path", path, "name", raw));
                continue;
            }
            out.add(mat);
        }
    }

    private void readTypes(List<String> list, Set<EntityType> out, String path) {
        for (String raw : list) {
            try {
                // EntityType.valueOf throws IllegalArgumentException on an unknown name. It is
                // caught so one bad entry does not stop the rest of the list.
                out.add(EntityType.valueOf(raw.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                getLogger().warning(Lang.t(null, "log.bad-entity", "path", path, "name", raw));
            }
        }
    }

    // --- THE SIEGE ------------------------------------------------------------------------

    private void siegeTick() {
        // Each tick handles one slice out of periodoCiclo. Slice 0 opens a cycle and the last
        // slice closes it, so a full cycle spans periodoCiclo ticks.
        long now = System.currentTimeMillis();
        // Fetta di questo tick; il contatore passa subito alla prossima.
        int fetta = fettaCorrente;
        fettaCorrente = (fettaCorrente + 1) % periodoCiclo;
        // The per-tick caches are cleared both before and in finally. An exception mid-tick then
        // cannot leave stale protection or view data for the next tick.
        protettiCiclo.clear();
        visteCiclo.clear();
        try {
            pianifica(now);
            // The cycle must open before scansiona, so this tick's finds go into the freshly
            // cleared prossimeFette.
            if (fetta == 0) inizioCiclo();
            scansiona(fetta);
            List<Mob> assedianti = fetteCiclo.get(fetta);
            // The mobs visited now were collected in the previous cycle. A mob that died or
            // unloaded since is skipped via isValid.
            for (Mob mob : assedianti) { if (mob.isValid()) visita(mob, now); }
            assedianti.clear();
            if (fetta == periodoCiclo - 1) fineCiclo(now);
        } finally {
            protettiCiclo.clear();
            visteCiclo.clear();
        }
    }

    /** A che fetta va un id: stabile tra un ciclo e l'altro. */
    static int fettaDi(UUID id, int periodo) {
        // floorMod keeps the result in 0..periodo-1 even for a negative hashCode: hash -7 with
        // periodo 4 gives 1. The same id lands in the same slice as long as periodo is unchanged.
        return Math.floorMod(id.hashCode(), periodo);
    }

    /** Apertura di un ciclo: pulizie, rigenerazione del budget di posa e scambio delle fette. */
    private void inizioCiclo() {
        // sinceCleanup counts cycles, so multiplying by periodoCiclo turns it into ticks. With
        // periodo 4, pruning runs every 1500 cycles, about 6000 ticks.
        if (++sinceCleanup * periodoCiclo >= 6000) { sinceCleanup = 0; pruneDeadEntries(); }
        if (budgetRegenTicks > 0) {
            // sinceRegen counts ticks. Each regen takes one credit off every mob's placed count
            // and never goes below 0.
            sinceRegen += periodoCiclo;
            if (sinceRegen >= budgetRegenTicks) {
                sinceRegen = 0;
                placedBy.replaceAll((id, crediti) -> Math.max(0, crediti - 1));
            }
        }
        siegeCycle++;
        // Only one ladder search is allowed per cycle across all mobs.
        searchesLeft = 1;
        // Le fette riempite nel ciclo scorso diventano quelle da visitare.
        List<List<Mob>> letture = fetteCiclo;
        fetteCiclo = prossimeFette;
        prossimeFette = letture;
        for (List<Mob> lista : prossimeFette) lista.clear();
        prossimiVisti.clear();
    }

    /** Raccoglie gli assedianti dei giocatori di questa fetta per il prossimo ciclo. */
    private void scansiona(int fetta) {
        long t = tempi.inizio();
        try {
            for (Mob mob : besiegers(fetta)) {
                // prossimiVisti keeps a mob near several players from being queued twice. It is
                // queued by its own UUID's slice, not the player's, so it is visited once per
                // cycle.
                if (prossimiVisti.add(mob.getUniqueId())) {
                    prossimeFette.get(fettaDi(mob.getUniqueId(), periodoCiclo)).add(mob);
                }
            }
        } finally {
            tempi.fine("assedio cerca", t);
        }
    }

    private void visita(Mob mob, long now) {
        boolean abbatte = breakers.contains(mob.getType());
        boolean apreLeVie = opener(mob);
        Player player = huntTarget(mob, now);
        if (player == null) return;
        Location loc = mob.getLocation();
        Hunt hunt = hunts.get(mob.getUniqueId());
        hunt.cycle = siegeCycle;

        // Si è spostato di più di un blocco in orizzontale? Altrimenti conta il tempo da fermo.
        double dx = loc.getX() - hunt.x;
        double dz = loc.getZ() - hunt.z;
        if (dx * dx + dz * dz > 1.0) {
            hunt.x = loc.getX();
            hunt.z = loc.getZ();
            hunt.still = 0;
        } else {
            hunt.still += periodoCiclo;
        }
        // Stuck means about one second without moving: with periodoCiclo 5 that is four visits.
        boolean fermo = hunt.still >= 20;

        double dy = player.getLocation().getY() - loc.getY();
        // Già addosso al giocatore e con la vista libera.
        boolean addosso = Math.hypot(player.getLocation().getX() - loc.getX(),
                player.getLocation().getZ() - loc.getZ()) < 2.0
                && Math.abs(dy) < 1.5 && mob.hasLineOfSight(player);
        boolean conPiano = hunt.piano != null;

        // The entrance search runs only when the mob is not already on the player and has no dig
        // plan. Once a plan exists it takes over.
        if (!addosso && !conPiano && findEntrance(mob, player, hunt, fermo, now)) {
            if (apreLeVie) openDoorsAhead(mob, player, dy, fermo);
            return;
        }

        if (apreLeVie) {
            openDoorsAhead(mob, player, dy, fermo);
            // A ladder is tried only for a height gap of at least 2 blocks, and only if the mob is
            // stuck or its path falls short.
            if (laddersEnabled && !conPiano && Math.abs(dy) >= 2.0
                    && (fermo || !pathReaches(mob, player)) && useLadder(mob, dy)) return;
        }

        // Mobs that only open doors stop here. Breaking and placing are for breakers alone.
        if (!abbatte) return;
        if (!addosso && !pathReaches(mob, player)) {
            if (breakEnabled || placeEnabled) eseguiPiano(mob, hunt, player, now);
            return;
        }
        // La strada c'è: si lascia il piano e si rende il mob all'AI.
        if (hunt.piano != null || hunt.chew != null) {
            lasciaPiano(hunt);
            unfreeze(mob);
        }
    }

    /** Chiusura di un ciclo: cacce scadute, porte, tarlature ferme e rifiuti scaduti. */
    private void fineCiclo(long now) {
        // Via le cacce non viste in questo ciclo e più vecchie di memoryMillis.
        hunts.entrySet().removeIf(e -> {
            Hunt h = e.getValue();
            // A hunt survives if it was visited this cycle or seen within memoryMillis. If the mob
            // is still loaded, its widened search limits are reset before removal.
            if (h.cycle == siegeCycle || now - h.seen <= memoryMillis) return false;
            if ((h.detour || h.widening) && Bukkit.getEntity(e.getKey()) instanceof Mob mob) widen(mob, false);
            return true;
        });
        if (doorsEnabled) {
            long t = tempi.inizio();
            try { closeDoors(); } finally { tempi.fine("assedio porte", t); }
        }
        // Tarlature ferme da oltre 200 tick: si toglie la crepa e si dimentica il blocco.
        chewing.entrySet().removeIf(e -> {
            // Cycles elapsed times periodoCiclo gives ticks since the last chew. Past 200 ticks
            // the crack overlay is reset to 0 and the block forgotten.
            if ((siegeCycle - e.getValue().cycle) * periodoCiclo <= 200) return false;
            crack(e.getKey(), 0f);
            return true;
        });
        // I rifiuti scaduti si tolgono.
        refused.values().removeIf(scadeA -> scadeA < now);
    }

    /**
     * Mob che possono assediare i giocatori di questa fetta: solo giocatori vivi, in sopravvivenza
     * o avventura, non a terra, non al riparo e fuori dalle backrooms.
     */
    private Set<Mob> besiegers(int fettaCorrente) {
        // This parameter hides the field of the same name. It is the slice being handled, while
        // the field has already moved on to the next one.
        Set<Mob> out = new HashSet<>();
        double raggio = maxBreakDistance;
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (fettaDi(p.getUniqueId(), periodoCiclo) != fettaCorrente) continue;
            if (p.isDead() || p.getGameMode() == GameMode.CREATIVE
                    || p.getGameMode() == GameMode.SPECTATOR
                    || aTerra.isDowned(p) || protettaCiclo(p)
                    || LimboRegole.mondoBackrooms(p.getWorld().getName())) continue;
            // The search is a cube of maxBreakDistance in each axis, not a sphere.
            for (Mob mob : p.getWorld().getNearbyEntitiesByType(Mob.class,
                    p.getLocation(), raggio, raggio, raggio)) {
                if (!breakers.contains(mob.getType()) && !opener(mob)) continue;
                // && binds tighter than ||. A mob is skipped if it has SCENA_DIO at all, or if its
                // NO_LEVEL string equals "mms".
                if (mob.getPersistentDataContainer().has(SCENA_DIO)
                        || mob.getPersistentDataContainer().has(NO_LEVEL, PersistentDataType.STRING)
                        && "mms".equals(mob.getPersistentDataContainer().get(NO_LEVEL,
                        PersistentDataType.STRING))) continue;
                out.add(mob);
            }
        }
        return out;
    }

    // --- selection of prey -----------------------------------------------------------------

    /** Riparo dall'assedio, letto una sola volta per tick e per giocatore. */
    private boolean protettaCiclo(Player p) {
        // The result is cached until siegeTick clears the map, so each player's shelter is
        // computed at most once per tick.
        Boolean cached = protettiCiclo.get(p.getUniqueId());
        if (cached == null) {
            cached = protetta(p.getLocation());
            protettiCiclo.put(p.getUniqueId(), cached);
        }
        return cached;
    }

    private boolean opener(Mob mob) {
        // When doors are disabled, no mob counts as an opener.
        return doorsEnabled && mob instanceof Monster && !doorExcluded.contains(mob.getType());
    }

    private void endHunt(Mob mob) {
        ladderMisses.remove(mob.getUniqueId());
        // Search limits are reset only if a hunt actually existed.
        if (hunts.remove(mob.getUniqueId()) != null) widen(mob, false);
    }

    /**
     * Il percorso attuale del pathfinder arriva entro 2,5 blocchi dal giocatore, e senza
     * tratti pericolosi?
     */
    private static boolean pathReaches(Mob mob, Player player) {
        Pathfinder.PathResult path = mob.getPathfinder().getCurrentPath();
        if (path == null || !path.canReachFinalPoint()) return false;
        Location end = path.getFinalPoint();
        // Bukkit's distanceSquared throws on locations in different worlds, so the world check
        // must come first.
        if (end == null || !end.getWorld().equals(player.getWorld())) return false;
        // The final point is moved to the block centre, and the threshold compares with 2.5
        // squared, 6.25.
        if (end.add(0.5, 0, 0.5).distanceSquared(player.getLocation()) > 2.5 * 2.5) return false;
        // Ci arriva, ma il percorso non deve passare per acqua profonda o grandi salti.
        return percorsoSicuro(path);
    }
}
