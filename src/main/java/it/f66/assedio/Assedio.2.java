package it.f66.assedio;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/** Siege plugin: mobs break and place blocks, arrows can set fire. */
public final class Assedio extends JavaPlugin implements Listener {

    private boolean breakEnabled;
    private int breakInterval;
    private long memoryMillis;
    private final Set<Material> breakable = EnumSet.noneOf(Material.class);
    private final Set<EntityType> breakers = EnumSet.noneOf(EntityType.class);
    private boolean doorsEnabled;
    private boolean laddersEnabled;
    /**
     * Starts at 1 and is replaced by breakInterval only when breaking, placing or doors are
     * enabled.
     */
    private int periodoCiclo = 1;
    private int fettaCorrente;
    private List<List<Mob>> fetteCiclo = new ArrayList<>();
    private List<List<Mob>> prossimeFette = new ArrayList<>();
    private final Set<UUID> prossimiVisti = new HashSet<>();
    private boolean arrowFireEnabled;
    private int arrowFireTicks;
    private int arrowFireSurfaceTicks;
    private final Set<EntityType> arrowShooters = EnumSet.noneOf(EntityType.class);

    private boolean placeEnabled;
    private int maxPlacePerZombie;
    private int budgetRegenTicks;
    private int planRaggio;
    private int planNodiTick;
    private boolean retaliationEnabled;
    private boolean noInfiniteBuckets;
    private long bucketDryTicks;
    private boolean cleanupEnabled;
    private long cleanupIntervalTicks;
    private long cleanupWarnTicks;
    private int cleanupMinAgeTicks;
    private boolean cleanupAnnounce;
    private boolean cleanupArrows;
    private boolean combatEnabled;
    private boolean combatKillOnQuit;
    private long combatTagMillis;
    private long lingerTicks;
    boolean chestEnabled;
    long chestExpireMillis;
    private boolean trashEnabled;
    private boolean towerEnabled;
    private int towerMaxHeight;
    private int towerVoidDepth;
    private boolean towerInEnd;
    private boolean gravityEnabled;
    private NamespacedKey placedKey;
    private NamespacedKey rangeKey;
    private NamespacedKey standInKey;
    NamespacedKey chestKey;
    private NamespacedKey grabKey;
    private File chestsFile;
    private File pendingFile;

    private Sospesi pending;
    private Archivio archivio;
    private int datiSecondi = 30;

    final Registro chests = new Registro(
            () -> archivio, "chests");
    Budget budget;
    private double budgetMs = 2.0;
    private int budgetElementi = 20;
    private final Map<UUID, Long> inCombat = new HashMap<>(); // player → time of the last fight
    private final Map<UUID, StandIn> standIns = new HashMap<>();
    private ATerra aTerra;
    Golem golem;
    Ritorno ritorno;
    Bussola bussola;
    Limbo limbo;
    Tempi tempi;
    private boolean wg;

    private static final class StandIn {
        UUID player;
        UUID entity;
        String name;
        ItemStack[] inventory;
        BukkitTask timeout;
    }

    /** Supplies the archive with snapshots of the chests and the pending entries. */
    static final class Fonte implements Archivio.Sorgente {
        private final Registro casse;
        private final Sospesi sospesi;
        private final LongSupplier orologio;

        Fonte(Registro casse, Sospesi sospesi, LongSupplier orologio) {
            this.casse = casse;
            this.sospesi = sospesi;
            this.orologio = orologio;
        }

        @Override
        public Object istantanea(String chiave) {
            if ("chests".equals(chiave)) {
                // The snapshot time comes from the injected clock, not straight from the system
                // clock.
                return Assedio.istantanea(casse.tutte(), orologio.getAsLong());
            }
            if ("pending".equals(chiave)) {
                return sospesi.istantanea();
            }
            // Keys other than "chests" and "pending" have no snapshot.
            return null;
        }

        @Override
        public String testo(Object dati) {
            if (dati instanceof CasseSalvate salvate) {
                return Assedio.testoCasse(salvate);
            }
            if (dati instanceof SospesiSalvati salvati) {
                return Assedio.testoSospesi(salvati);
            }
            // Data that is neither snapshot type must be a String, or the cast throws
            // ClassCastException.
            return (String) dati;
        }
    }

    /** Registers the WorldGuard flag; on failure logs a warning in the configured language. */
    @Override
    public void onLoad() {
        if (getServer().getPluginManager().getPlugin("WorldGuard") == null) {
            return;
        }
        try {
            Wg.registra("assedio");
        } catch (RuntimeException | LinkageError e) {
            try {
                File config = new File(getDataFolder(), "config.yml");
                if (config.isFile()) {
                    // onLoad runs before the config is loaded, so the language is read from the
                    // raw file so the warning appears in the configured language; a read failure
                    // still lets the warning be logged.
                    Lang.imposta(Config.linguaDi(Files.readString(config.toPath())));
                }
            } catch (IOException | RuntimeException ignored) {}
            getLogger().warning(Lang.t(null, "log.wg-flag-failed", "error", e));
        }
    }

    /** Whether the location sits in a WorldGuard region; false without WorldGuard. */
    boolean protetta(Location blocco) {
        if (!wg) return false;
        try {
            return Wg.regione(blocco) != null;
        } catch (RuntimeException | LinkageError e) {
            getLogger().warning(Lang.t(null, "log.wg-error", "error", e));
            // After one WorldGuard error the checks stay off for the rest of the session, and
            // later calls return false without touching Wg.
            wg = false;
            return false;
        }
    }

    /** Whether no death chest may be placed at {@code posto}: protected, or inside a WorldGuard region. */
    boolean senzaCassa(Location posto) {
        if (protetta(posto)) return true;
        // protetta may have just switched wg off, so it is checked again here before the region
        // query.
        if (!wg) return false;
        try {
            return Wg.inRegione(posto);
        } catch (RuntimeException | LinkageError e) {
            getLogger().warning(Lang.t(null, "log.wg-error", "error", e));
            wg = false;
            return false;
        }
    }

    /** Uses the flag value when set, otherwise protected whenever any region applies. */
    static boolean protettaWg(Boolean dentro, int regioni) {
        // Flag value true means not protected and false means protected; with no flag, any region
        // protects. Example: dentro null and regioni 2 gives true, dentro true gives false
        // whatever regioni is.
        return dentro != null ? !dentro : regioni > 0;
    }

    /* === system === */

    @Override
    public void onEnable() {
        tempi = Tempi.di(this, "/assedio timings");
        saveDefaultConfig();
        // Config.valori must be set before aggiorna, and loadSettings runs after it so it reads
        // the updated config.
        Config.valori = VALORI_CAMBIATI;
        Config.aggiorna(this, List.of(), TRADUZIONE);
        loadSettings();
        org.bukkit.plugin.Plugin wgPlugin =
                getServer().getPluginManager().getPlugin("WorldGuard");
        // The flag is registered in onLoad whenever WorldGuard is present, but the region checks
        // also need the plugin to be enabled.
        wg = wgPlugin != null && wgPlugin.isEnabled();
        Bedrock.prepara(this);

        placedKey = new NamespacedKey(this, "terra-posata");
        rangeKey = new NamespacedKey(this, "raggio-ingresso");
        standInKey = new NamespacedKey(this, "controfigura");
        pendingFile = new File(getDataFolder(), "pending.yml");
        // The archive is created only further down, so the supplier reads the archivio field when
        // it is called, not now; chests at the top of the class works the same way.
        pending = new Sospesi(YamlConfiguration.loadConfiguration(pendingFile),
                () -> archivio);
        chestKey = new NamespacedKey(this, "cassa-morte");
        grabKey = new NamespacedKey(this, "prendi-tutto");

        chestsFile = new File(getDataFolder(), "chests.yml");
        loadChests();
        archivio = new Archivio(this, getDataFolder(),
                new Fonte(chests, pending, System::currentTimeMillis),
                datiSecondi, tempi, "archivio-istantanea");
        budget = new Budget(this, budgetMs, budgetElementi, tempi, "budget");
        // The chests are loaded before the archive and budget exist, so the heartbeat for a marked
        // registry has to wait until both are built.
        if (chests.segnatoSenzaArchivio) {
            chests.battito();
        }
        Ascolto.registra(this, tempi, this);
        aTerra = new ATerra(this);
        aTerra.load(getConfig());
        Ascolto.registra(this, tempi, aTerra);
        for (String comando : List.of("aterra", "rialza", "roulette"))
            getCommand(comando).setExecutor(aTerra);
        getServer().getScheduler().runTaskTimer(this, tempi.misura("a terra", aTerra::tick), 2L, 2L);

        ritorno = new Ritorno(this);
        ritorno.load(getConfig());
        bussola = new Bussola(this);
        bussola.load(getConfig());
        Ascolto.registra(this, tempi, bussola);
        getServer().getScheduler().runTaskTimer(this, tempi.misura("bussola", bussola::giro), 40L, 40L);
        Ascolto.registra(this, tempi, ritorno);
        getCommand("ctrova").setExecutor(ritorno);
        if (ritorno.enabled) {
            // Trail sampling is scheduled only if ritorno was enabled at startup; changing it
            // later has no effect until a restart.
            getServer().getScheduler().runTaskTimer(this, tempi.misura("ritorno orme", ritorno::campiona),
                    ritorno.campionaTick(), ritorno.campionaTick());
        }
        getLogger().info(Lang.di("/back dopo la morte: ", "/back after death: ") + ritorno.describe());
        golem = new Golem(this);
        golem.load(getConfig());
        Ascolto.registra(this, tempi, golem);
        getServer().getScheduler().runTaskTimer(this, tempi.misura("golem", golem::giro), 10L, 10L);
        getServer().getScheduler().runTaskTimer(this, tempi.misura("golem ricercati", golem::giroRicercati), 40L, 40L);
        limbo = new Limbo(this);
        limbo.load(getConfig());
        limbo.avvia();
        getCommand("br").setExecutor(limbo);
        precarica();
        if (breakEnabled || placeEnabled || doorsEnabled) {
            // Mobs are spread over breakInterval slices, one slice handled per tick.
            periodoCiclo = breakInterval;
            fettaCorrente = 0;
            fetteCiclo.clear();
            for (int i = 0; i < periodoCiclo; i++) fetteCiclo.add(new ArrayList<>());
            prossimeFette.clear();
            for (int i = 0; i < periodoCiclo; i++) prossimeFette.add(new ArrayList<>());
            prossimiVisti.clear();
            getServer().getScheduler().runTaskTimer(this, tempi.misura("assedio", this::siegeTick),
                    breakInterval, 1L);
        }
        // Ladder climbing is scheduled only when doors are also enabled.
        if (doorsEnabled && laddersEnabled) {
            getServer().getScheduler().runTaskTimer(this, tempi.misura("scale", this::climbTick), 1L, 1L);
        }
        getServer().getScheduler().runTaskTimer(this, tempi.misura("rancore", this::angerTick), 4L, 4L);
        // Expiry is checked every 600 ticks (30 s), and only when an expiry time is set.
        if (chestEnabled && chestExpireMillis > 0) {
            getServer().getScheduler().runTaskTimer(this, tempi.misura("scadenza casse", this::expireChests),
                    600L, 600L);
        }
        if (cleanupEnabled) {
            // The warning comes cleanupWarnTicks before each cleanup, at least 1 tick in. Example:
            // interval 6000 and warn 600 give warnings at 5400, 11400, … and cleanups at 6000,
            // 12000, …; a warn of 6000 or more puts the first warning at tick 1.
            long primo = Math.max(1, cleanupIntervalTicks - cleanupWarnTicks);
            getServer().getScheduler().runTaskTimer(this, tempi.misura("pulizia avviso", this::cleanupWarn),
                    primo, cleanupIntervalTicks);
            getServer().getScheduler().runTaskTimer(this, tempi.misura("pulizia", this::cleanupRun),
                    cleanupIntervalTicks, cleanupIntervalTicks);
        }
        getLogger().info(Lang.t(null, "log.startup",
                "break", breakEnabled,
                "mobs", breakers.size(),
                "materials", breakable.size(),
                "memory", memoryMillis / 1000,
                "place", placeEnabled,
                "max", maxPlacePerZombie,
                "regen", budgetRegenTicks / 20,
                "radius", planRaggio,
                "nodes", planNodiTick,
                "arrows", arrowFireEnabled,
                "shooters", arrowShooters.size(),
                "fire", arrowFireTicks / 20,
                "surface", arrowFireSurfaceTicks / 20,
                "retaliation", retaliationEnabled,
                "buckets", noInfiniteBuckets,
                "dry", bucketDryTicks / 20,
                "cleanup", cleanupEnabled,
                "interval", cleanupIntervalTicks / 20,
                "age", cleanupMinAgeTicks / 20,
                "announce", cleanupAnnounce
                        ? Lang.t(null, "log.startup-announce", "seconds", cleanupWarnTicks / 20)
                        : Lang.t(null, "log.startup-no-announce"),
                "cleanup-arrows", cleanupArrows ? Lang.t(null, "log.startup-arrows") : "",
                "quit", combatEnabled && lingerTicks > 0
                        ? Lang.t(null, "log.startup-standin", "seconds", lingerTicks / 20)
                        : Lang.t(null,
                        combatEnabled && combatKillOnQuit ? "log.startup-quit-kill" : "log.startup-quit-free"),
                "tower", towerEnabled
                        ? Lang.t(null, "log.startup-tower",
                        "height", towerMaxHeight,
                        "void", towerVoidDepth,
                        "end", towerInEnd ? "" : Lang.t(null, "log.startup-no-end"))
                        : Lang.t(null, "log.startup-tower-free"),
                "gravity", gravityEnabled,
                "chest", chestEnabled,
                "chest-expire", chestEnabled && chestExpireMillis > 0
                        ? Lang.t(null, "log.startup-chest-expire", "minutes", chestExpireMillis / 60_000)
                        : "",
                "trash", trashEnabled,
                "downed", aTerra.enabled
                        ? aTerra.describe()
                        : Lang.t(null, "log.startup-off"),
                "worldguard", wg
                        ? Lang.t(null, "log.startup-wg", "version", wgPlugin.getPluginMeta().getVersion(),
                        "flag", Lang.t(null, Wg.haFlag() ? "log.startup-wg-flag" : "log.startup-wg-no-flag"))
                        : Lang.t(null, "log.startup-wg-missing")));
    }

    /** Warms up classes and entities that are slow on their first use. */
    private void precarica() {
        org.bukkit.plugin.Plugin we = Bukkit.getPluginManager().getPlugin("WorldEdit");
        if (we != null) {
            // Loads the WorldEdit classes off the main thread.
            Bukkit.getScheduler().runTaskLaterAsynchronously(this, () -> {
                for (String classe : List.of(
                        "com.sk89q.worldedit.world.item.ItemTypes",
                        "com.sk89q.worldedit.LocalSession",
                        "com.sk89q.worldedit.session.SessionManager",
                        "com.sk89q.worldedit.regions.CuboidRegion",
                        "com.sk89q.worldedit.command.tool.SelectionWand",
                        "com.sk89q.worldedit.command.tool.NavigationWand",
                        "com.sk89q.worldedit.command.tool.SinglePickaxe",
                        "com.sk89q.worldedit.bukkit.BukkitPlayer"))
                    try { Class.forName(classe, true, we.getClass().getClassLoader()); }
                    catch (Throwable ignored) {}
            }, 200L);
        }
        // Item serialization, world borders and boss bars.
        try {
            // A one-item serialize and deserialize round trip warms up item serialization.
            ItemStack.deserializeItemsFromBytes(
                    ItemStack.serializeItemsAsBytes(new ItemStack[]{new ItemStack(Material.STONE)}));
            Bukkit.createWorldBorder();
            net.kyori.adventure.bossbar.BossBarImplementation.get(
                    net.kyori.adventure.bossbar.BossBar.bossBar(net.kyori.adventure.text.Component.text("Assedio"),
                            1f, net.kyori.adventure.bossbar.BossBar.Color.RED,
                            net.kyori.adventure.bossbar.BossBar.Overlay.PROGRESS),
                    net.kyori.adventure.bossbar.BossBarImplementation.class);
        } catch (RuntimeException | LinkageError ignored) {}
        // Creates, without spawning, an ArmorStand and a Villager in a loaded chunk.
        List<World> mondi = Bukkit.getWorlds();
        if (mondi.isEmpty()) return;
        World mondo = mondi.get(0);
        Chunk[] caricati = mondo.getLoadedChunks();
        if (caricati.length == 0) return;
        Chunk pezzo = caricati[0];
        // Chunk coordinates shifted by 4 give block coordinates, and +8.5 is the chunk centre.
        // Example: chunk x 3 gives 56.5. Y is 64, or the world's minimum height if that is higher.
        Location dove = new Location(mondo,
                (pezzo.getX() << 4) + 8.5,
                Math.max(mondo.getMinHeight(), 64),
                (pezzo.getZ() << 4) + 8.5);
        long inizio = tempi.inizio();
        try {
            // createEntity builds the entities without adding them to the world.
            mondo.createEntity(dove, ArmorStand.class);
            mondo.createEntity(dove, Villager.class);
        } catch (RuntimeException | LinkageError ignored) {
        } finally {
            tempi.fine("avvio precarica", inizio);
        }
    }

    /** Raises a downed player; false when there is nothing to do. */
    public boolean rialza(Player target) {
        // Returns false while downed handling is not set up yet or the target is null.
        return aTerra != null && target != null && aTerra.rialzaDio(target);
    }

    /** Whether the player is downed. */
    boolean aTerra(Player target) {
        return aTerra != null && aTerra.isDowned(target);
    }

    /** When the player's combat tag ends, in millis; 0 when untagged or combat tagging is off. */
    public long fineCombattimento(UUID player) {
        // The end time is returned even when it is already past, so callers compare it with the
        // current time. Example: last fight at 1000 with a 15000 tag gives 16000.
        Long ultimo = combatEnabled ? inCombat.get(player) : null;
        return ultimo == null ? 0 : ultimo + combatTagMillis;
    }

    /** Whether the player is in limbo. */
    public boolean inLimbo(UUID player) {
        return limbo != null && limbo.dentro(player);
    }

    /** Whether the player has begged; always true without limbo. */
    public boolean implorato(UUID player) {
        // Without limbo every player counts as having begged.
        return limbo == null || limbo.implorato(player);
    }

    /** Whether the player may beg now; always true without limbo or player. */
    public boolean imploraPronto(Player player) {
        return limbo == null || player == null || limbo.imploraPronto(player);
    }

    /** Sends the player to limbo with a reason for the given hours. */
    public boolean penitenza(Player target, String motivo, int ore) {
        return limbo != null && target != null && limbo.penitenza(target, motivo, ore);
    }

    /** Releases a staff member from limbo. */
    public boolean liberaStaff(UUID staff) {
        return limbo != null && staff != null && limbo.liberaStaff(staff);
    }

    @Override
    public void onDisable() {
        if (limbo != null) limbo.spegni();
        if (aTerra != null) aTerra.shutdown();
        if (golem != null) golem.spegni();
        // The loop runs over a copy, so retire can change standIns without breaking the iteration.
        for (StandIn standIn : new ArrayList<>(standIns.values())) retire(standIn, true);
        spegni(budget, archivio, chests);
    }

    /**
     * Shutdown sequence: empties and stops the budget, then records the chests
     * and closes the archive.
     */
    static void spegni(Budget budget, Archivio archivio,
                       Registro chests) {
        // Order matters: the budget is emptied and stopped first, then the chests get their
        // heartbeat while the archive is still open, and chiudi comes last.
        if (budget != null) { // null if onEnable was interrupted early
            budget.svuota("cassa scaduta ");
            budget.ferma();
        }
        // Without an archive the final chest heartbeat is skipped as well.
        if (archivio == null) return; // null if onEnable was interrupted early
        if (chests != null)
            chests.battito();
        archivio.chiudi();
    }
}
