package it.f66.assedio;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;

public final class Assedio extends JavaPlugin implements Listener {
    private boolean breakEnabled;
    private boolean digDown;
    private long doorCloseMillis;
    static final Effect ROTTURA = rottura();
    /** Ogni quanti tick gira il ciclo. */
    private int periodoCiclo = 1;
    private boolean arrowFireEnabled;
    private int arrowFireTicks;
    private int arrowFireSurfaceTicks;
    private final Set<EntityType> arrowShooters = EnumSet.noneOf(EntityType.class);
    private boolean placeEnabled;
    private Material placeMaterial;
    private int maxPlacePerZombie;
    private int planRaggio;
    private int planMaxNodi;
    private int planNodiTick;
    private int planCostoScavo;
    private int planCostoPosa;
    private long planRifaiMillis;
    /** Quanto si può spostare il bersaglio prima di rifare il piano. */
    private int planMetaSpostata;
    /** Mob in attesa che la loro ricerca avanzi. */
    private final Deque<UUID> daPianificare = new ArrayDeque<>();
    private boolean retaliationEnabled;
    private boolean retaliationVillagers;
    private double retaliationDamage;
    private int angerTicks;
    private boolean skipTamed;
    private boolean skipBabies;
    private double helpRadius;
    private int maxHelpers;
    private boolean helpSameSpeciesOnly;
    private boolean ignoreWater;
    private final Map<Block, Chew> chewing = new HashMap<>();
    /**
     * Maps a block to the time in millis until which placing there is refused.
     */
    private final Map<Block, Long> refused = new HashMap<>();
    private final Map<UUID, Hunt> hunts = new HashMap<>();
    private final Map<UUID, Integer> placedBy = new HashMap<>();
    private final Map<UUID, Anger> angry = new HashMap<>();
    Limbo limbo;
    Tempi tempi;

    private static final class Hunt {
        UUID player;
        long seen;
        int cycle;
        double x;
        double z;
        int still;
        Block chew;
        long nextSearch;
        boolean widening;
        boolean detour;
        List<Piano.Passo> piano;
        int passo;
        Piano.Ricerca ricerca;
        int pianoX;
        int pianoY;
        int pianoZ;
        int metaX;
        int metaY;
        int metaZ;
        long prossimoPiano;
        boolean senzaPosa;
        int usatiAlRifiuto;
        int passoTentato = -1;
        int tentativi;
    }

    static final class Anger {
        UUID player;
        int ticksLeft;
        int cooldown;
    }

    /**
     * Vista del mondo per il piano: 0 libera, 1 rompibile, 2 non rompibile o ignota, 3 acqua, 4 lava.
     *
     * @param opener vero se il {@link Mob} apre le porte invece di romperle.
     */
    private Piano.Mondo mondo(World mondo, boolean opener) {
        int min = mondo.getMinHeight();
        int max = mondo.getMaxHeight();
        return new Piano.Mondo() {
            @Override
            public int cella(int x, int y, int z) {
                // Cells outside the world height, or in a chunk that is not loaded, count as 2, so
                // the search never reads blocks from unloaded chunks.
                if (y < min || y >= max || !mondo.isChunkLoaded(x >> 4, z >> 4)) return 2;
                Block b = mondo.getBlockAt(x, y, z);
                Material m = b.getType();
                if (m.isAir()) return 0;
                if (m == Material.LAVA) return 4;
                // Water and other liquids are checked before isPassable(), because water counts as
                // passable but the search must treat it as wet.
                if (b.isLiquid()) return 3;        // Prima di isPassable(): l'acqua lo è ma bagna.
                if (b.isPassable()) {
                    // A passable block that is waterlogged counts as water (3), not as free space.
                    return b.getBlockData() instanceof Waterlogged w && w.isWaterlogged()
                            ? 3 : 0;
                }
                // Ladders, and doors this mob opens, must return 0 before the chewable test, or
                // they would be planned as blocks to break.
                if (m == Material.LADDER || porta(opener, m)) return 0; // ci si sale / si apre al passaggio
                return isChewable(b) ? 1 : 2;
            }

            @Override
            public boolean posabile(int x, int y, int z) {
                if (y < min || y >= max || !mondo.isChunkLoaded(x >> 4, z >> 4)) return false;
                Block b = mondo.getBlockAt(x, y, z);
                Long rifiuto = refused.get(b);
                // A cell refused less than a minute ago is not offered for placing again until its
                // expiry time has passed.
                if (rifiuto != null && rifiuto > System.currentTimeMillis()) return false;
                return b.isReplaceable() && !protetta(b.getLocation());
            }
        };
    }

    /**
     * @param opener vero se questo {@link Mob} apre e richiude le porte invece di romperle.
     */
    private boolean attraversabile(Block b, boolean opener) {
        return b.isPassable() || b.isLiquid() || b.getType() == Material.LADDER || porta(opener, b.getType());
    }

    /**
     * @param opener vero se questo {@link Mob} apre e richiude le porte invece di romperle.
     * @param tipo materiale del blocco sotto considerazione.
     */
    private boolean porta(boolean opener, Material tipo) {
        // Le botole non si attraversano aprendole.
        return opener && mobDoor(tipo.name()) && !tipo.name().endsWith("_TRAPDOOR");
    }

    /**
     * Avvia una ricerca di piano verso il giocatore e mette il {@link Mob} in coda.
     */
    private void chiediPiano(Mob mob, Hunt hunt, Player player, Block dove, long tempoTick) {
        UUID id = mob.getUniqueId();
        int usate = placedBy.getOrDefault(id, 0);
        // Il limite è cresciuto: si torna a poter posare.
        if (hunt.senzaPosa && usate < hunt.usatiAlRifiuto) hunt.senzaPosa = false;
        // Placing is allowed only when it is enabled, has not been given up for this hunt, and the
        // mob still has placements left.
        boolean posa = placeEnabled && !hunt.senzaPosa && usate < maxPlacePerZombie;
        Piano.Regole regole = new Piano.Regole(planRaggio, planMaxNodi, planCostoScavo, planCostoPosa,
                breakEnabled, posa, digDown);
        Block dest = feetOf(player);
        hunt.pianoX = dove.getX(); hunt.pianoY = dove.getY(); hunt.pianoZ = dove.getZ();
        hunt.metaX = dest.getX(); hunt.metaY = dest.getY(); hunt.metaZ = dest.getZ();
        hunt.ricerca = new Piano.Ricerca(mondo(mob.getWorld(), opener(mob)), regole,
                hunt.pianoX, hunt.pianoY, hunt.pianoZ, hunt.metaX, hunt.metaY, hunt.metaZ);
        // Earliest moment for the next request; eseguiPiano compares it with tempoTick.
        hunt.prossimoPiano = tempoTick + planRifaiMillis;
        daPianificare.addLast(id);
    }

    /**
     * Fa avanzare le ricerche in attesa, entro un budget di nodi per ciclo.
     *
     * @param tempoTick l'istante del ciclo.
     */
    private void pianifica(long tempoTick) {
        if (daPianificare.isEmpty()) return;
        long inizio = tempi.inizio();
        try {
            // One node budget is shared by the whole queue in a cycle, so a long search delays the
            // mobs behind it.
            int budget = planNodiTick;
            while (budget > 0 && !daPianificare.isEmpty()) {
                UUID id = daPianificare.peekFirst();
                Hunt hunt = hunts.get(id);
                // Entries whose hunt is gone or has no search are dropped without using budget.
                if (hunt == null || hunt.ricerca == null) { daPianificare.pollFirst(); continue; }
                int prima = hunt.ricerca.espansi();
                boolean pronto = hunt.ricerca.avanza(budget);
                // Only the nodes actually expanded are charged to the budget.
                budget -= hunt.ricerca.espansi() - prima;
                if (!pronto) break; // Il budget è finito a metà: riparte da qui il prossimo ciclo.
                daPianificare.pollFirst();
                List<Piano.Passo> piano = hunt.ricerca.piano();
                if (piano != null && !piano.isEmpty()
                        && Bukkit.getEntity(id) instanceof Mob mob) {
                    Block ora = feetOf(mob);
                    // If the mob has moved more than one cell on any axis since the search began,
                    // the result is not used: the search restarts from the current cell and goes
                    // to the back of the queue.
                    if (lontano(ora, hunt.pianoX, hunt.pianoY, hunt.pianoZ, 1)) {
                        // Si è mosso nel frattempo: la ricerca riparte dalla cella attuale.
                        hunt.pianoX = ora.getX();
                        hunt.pianoY = ora.getY();
                        hunt.pianoZ = ora.getZ();
                        hunt.ricerca = hunt.ricerca.daCella(hunt.pianoX, hunt.pianoY, hunt.pianoZ);
                        daPianificare.addLast(id);
                        continue;
                    }
                }
                // A null plan means no path was found, so the next request waits three times the
                // usual delay.
                if (piano == null) {
                    hunt.ricerca = null;
                    hunt.prossimoPiano = tempoTick + 3L * planRifaiMillis;
                    continue;
                }
                int posati = 0;
                for (Piano.Passo p : piano) if (p.posa() != null) posati++;
                int usate = placedBy.getOrDefault(id, 0);
                // The plan places more blocks than the mob has left. With a limit of 10, 7 used
                // and 4 planned placements, 4 > 3, so the search runs again without placing and
                // the usage at refusal is recorded.
                if (posati > maxPlacePerZombie - usate) {
                    hunt.senzaPosa = true;
                    hunt.usatiAlRifiuto = usate;
                    hunt.ricerca = hunt.ricerca.senzaPosa();
                    daPianificare.addLast(id);
                    continue;
                }
                hunt.ricerca = null;
                hunt.piano = piano;
                hunt.passo = 0;
            }
        } finally {
            // In finally so the timing is closed even if a search throws.
            tempi.fine("assedio piano", inizio);
        }
    }

    /**
     * Fa seguire al {@link Mob} il piano già pronto, o ne chiede uno.
     *
     * @param mob il {@link Mob} di questo {@link Hunt}.
     * @param hunt il {@link Hunt} di questo {@link Mob}.
     * @param player il giocatore inseguito.
     * @param tempoTick l'istante del ciclo.
     */
    private void eseguiPiano(Mob mob, Hunt hunt, Player player, long tempoTick) {
        Block ora = feetOf(mob);
        if (hunt.piano == null) {
            // Only one search per hunt at a time, and none before prossimoPiano.
            if (hunt.ricerca == null && tempoTick >= hunt.prossimoPiano) chiediPiano(mob, hunt, player, ora, tempoTick);
            return;
        }
        // Mentre rosicchia, il piano resta valido.
        boolean aRosicchiare = hunt.chew != null && chewing.containsKey(hunt.chew);
        Block dove = feetOf(player);
        // Once the target's feet are more than planMetaSpostata cells from the planned goal on any
        // axis, the plan is dropped and a new one is requested in a later cycle.
        if (!aRosicchiare && lontano(dove, hunt.metaX, hunt.metaY, hunt.metaZ, planMetaSpostata)) {
            rifaiPiano(mob, hunt); return;
        }
        while (hunt.passo < hunt.piano.size() && stessaCella(ora, hunt.piano.get(hunt.passo))) hunt.passo++;
        if (hunt.passo >= hunt.piano.size()) { lasciaPiano(hunt); unfreeze(mob); return; }
        if (!mob.isOnGround() && !ora.isLiquid()) return; // sta cadendo o saltando
        // The attempt counter belongs to one step and starts again when the step changes.
        if (hunt.passoTentato != hunt.passo) { hunt.passoTentato = hunt.passo; hunt.tentativi = 0; }
        int daX = hunt.pianoX, daY = hunt.pianoY, daZ = hunt.pianoZ;
        // A step starts from the previous step's cell, or from the search's start cell for the
        // first step.
        if (hunt.passo > 0) { Piano.Passo prima = hunt.piano.get(hunt.passo - 1); daX = prima.x(); daY = prima.y(); daZ = prima.z(); }
        // A mob more than one cell off the start of its step is off the path.
        if (lontano(ora, daX, daY, daZ, 1)) { rifaiPiano(mob, hunt); return; }
        Piano.Passo p = hunt.piano.get(hunt.passo);
        World mondo = mob.getWorld();
        boolean opener = opener(mob);
        // Prima si libera la strada, un blocco alla volta.
        int[] scavi = p.scava();
        // scava() is a flat array of x, y, z triples.
        for (int i = 0; i < scavi.length; i += 3) {
            Block s = mondo.getBlockAt(scavi[i], scavi[i + 1], scavi[i + 2]);
            if (attraversabile(s, opener)) continue;
            if (!isChewable(s)) { rifaiPiano(mob, hunt); return; }
            // Only the first blocking cell is chewed; later cycles check the rest again.
            chew(mob, hunt, s); return;
        }
        hunt.chew = null;
        if (p.posa() != null) {
            Block posa = mondo.getBlockAt(p.posa()[0], p.posa()[1], p.posa()[2]);
            // The cell is filled only while it is still passable or liquid; a solid cell there
            // needs nothing placed.
            if (posa.isPassable() || posa.isLiquid()) {
                // Qualcuno occupa la cella da riempire: si aspetta.
                if (!mondo.getNearbyEntities(BoundingBox.of(posa), e -> e instanceof LivingEntity && !e.equals(mob)).isEmpty()) {
                    freeze(mob); return;
                }
                if (!placeBlock(mob, posa)) {
                    int usate = placedBy.getOrDefault(mob.getUniqueId(), 0);
                    // At the limit, placing is given up for this hunt; otherwise only this cell is
                    // refused for a minute, so the next search avoids it.
                    if (usate >= maxPlacePerZombie) { hunt.senzaPosa = true; hunt.usatiAlRifiuto = usate; }
                    else
                        refused.put(posa, System.currentTimeMillis() + 60_000L);
                    rifaiPiano(mob, hunt); return;
                }
            }
        }
        Block dest = mondo.getBlockAt(p.x(), p.y(), p.z());
        Block sopra = dest.getRelative(BlockFace.UP);
        if (opener) {
            long richiusa = System.currentTimeMillis() + doorCloseMillis;
            openIfClosed(dest, richiusa);
            openIfClosed(sopra, richiusa);
        }
        // Both the cell and the one above it must be passable before the mob is moved.
        if (attraversabile(dest, opener) && attraversabile(sopra, opener)) {
            Location arrivo = mob.getLocation();
            // Aims at the centre of the block, keeping the mob's current rotation.
            arrivo.setX(p.x() + 0.5); arrivo.setY(p.y()); arrivo.setZ(p.z() + 0.5);
            // Posa o salita nella stessa colonna: teletrasporto. Altrimenti cammina, e dopo tre tentativi
            // sullo stesso passo si teletrasporta comunque.
            boolean salta = p.posa() != null || (p.x() == ora.getX() && p.z() == ora.getZ() && p.y() > ora.getY());
            // Walking moves count as attempts: on the third cycle at the same step the mob
            // teleports.
            if (!salta && ++hunt.tentativi >= 3) salta = true;
            if (salta) {
                // Frozen before teleporting so it does not wander off in the same cycle.
                freeze(mob);
                if (!mob.teleport(arrivo)) rifaiPiano(mob, hunt);
                return;
            }
            unfreeze(mob);
            // If the pathfinder refuses the move, a teleport is tried before giving up the plan.
            if (!mob.getPathfinder().moveTo(arrivo) && !mob.teleport(arrivo)) rifaiPiano(mob, hunt);
        } else rifaiPiano(mob, hunt);
    }

    private static boolean stessaCella(Block ora, Piano.Passo p) {
        return ora.getX() == p.x() && ora.getY() == p.y() && ora.getZ() == p.z();
    }

    /**
     * @return vero se il blocco dista più di {@code soglia} dalla cella su almeno un asse.
     */
    private static boolean lontano(Block ora, int x, int y, int z, int soglia) {
        // For example, with soglia 1, a difference of 2 on the y axis alone is enough.
        return Math.abs(ora.getX() - x) > soglia || Math.abs(ora.getY() - y) > soglia || Math.abs(ora.getZ() - z) > soglia;
    }

    /**
     * @param mob il {@link Mob} di questo {@link Hunt}.
     * @param hunt il {@link Hunt} di questo {@link Mob}.
     */
    private void rifaiPiano(Mob mob, Hunt hunt) {
        lasciaPiano(hunt);
        unfreeze(mob);
    }

    /**
     * Chi lascia il piano lascia anche il rosicchiare.
     *
     * @param hunt il {@link Hunt} di questo {@link Mob}.
     */
    private void lasciaPiano(Hunt hunt) { 
        hunt.piano = null; 
        hunt.passo = 0; 
        hunt.chew = null; }

    /**
     * Tiene fermo il {@link Mob} con una lentezza forte fino al ciclo dopo.
     *
     * @param mob il {@link Mob} di questo {@link Hunt}.
     */
    private void freeze(Mob mob) {
        // Lasts periodoCiclo + 5 ticks, longer than one cycle, so freezing again each cycle keeps
        // the mob still without gaps; no particles or icon are shown.
        mob.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, periodoCiclo + 5, 10, false, false, false));
    }

    /**
     * Il blocco in cui stanno i piedi: se quello della posizione è solido e ci si sta sopra, quello sopra.
     *
     * @param mob l'entità.
     * @return il blocco dei piedi.
     */
    private static Block feetOf(Entity mob) {
        Location dove = mob.getLocation();
        Block sotto = dove.getBlock();
        if (sotto.isPassable()) return sotto;
        // On a slab at y 64 whose collision top is 0.5, feet at 64.5 stand on it and the feet
        // block is 65.
        return standsOn(sotto.getY() + collisionTop(sotto), dove.getY()) ? sotto.getRelative(BlockFace.UP) : sotto;
    }

    /**
     * @param cima altezza della cima del blocco.
     * @param piedi altezza dei piedi.
     * @return vero se i piedi stanno sopra la cima.
     */
    static boolean standsOn(double cima, double piedi) {
        // The 0.001 margin absorbs floating-point error when the feet rest exactly on the top.
        return cima <= piedi + 0.001;
    }

    /**
     * Le celle davanti nella direzione data: in diagonale prima l'asse maggiore, poi l'altro, poi la diagonale.
     *
     * @return le mosse, nell'ordine in cui riprovarle.
     */
    static int[][] aheadOffsets(double scalaX, double scalaZ) {
        // For (3, -1) the moves are {1, 0}, {0, -1}, then {1, -1}.
        double issn = Math.hypot(scalaX, scalaZ);
        int avantiX = sign(scalaX / issn);
        int avantiZ = sign(scalaZ / issn);
        if (avantiX == 0 || avantiZ == 0) return new int[][] { { avantiX, avantiZ } };
        int[] conX = { avantiX, 0 };
        int[] conZ = { 0, avantiZ };
        return Math.abs(scalaX) >= Math.abs(scalaZ)
                ? new int[][] { conX, conZ, { avantiX, avantiZ } }
                : new int[][] { conZ, conX, { avantiX, avantiZ } };
    }

    /**
     * @param mob il {@link Mob} che posa.
     * @param blocco il blocco da mettere.
     * @return vero se riesce.
     */
    private boolean placeBlock(Mob mob, Block blocco) {
        // Mobs in water never place blocks.
        if (mob.isInWater()) return false;
        if (!blocco.isReplaceable()) return false;
        UUID mostro = mob.getUniqueId();
        int usate = placedBy.getOrDefault(mostro, 0);
        if (usate >= maxPlacePerZombie) return false;
        if (protetta(blocco.getLocation())) return false;
        // Lascia decidere ai plugin di protezione.
        EntityChangeBlockEvent event = new EntityChangeBlockEvent(mob, blocco, placeMaterial.createBlockData());
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) { refused.put(blocco, System.currentTimeMillis() + 60_000L); return false; }
        blocco.setType(placeMaterial);
        // The count grows only after the block has actually been set.
        placedBy.put(mostro, usate + 1);
        blocco.getWorld().playEffect(blocco.getLocation(), ROTTURA, blocco.getBlockData());
        return true;
    }

    /**
     * MONITOR with ignoreCancelled runs after other plugins and only for damage that still
     * happens.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamageByEntity(EntityDamageByEntityEvent event) {
        arrowFire(event);
        retaliate(event);
        combatTag(event);
    }

    /**
     * Incendia il giocatore colpito da una freccia di uno dei tiratori configurati.
     *
     * @param event l'evento ricevuto.
     */
    private void arrowFire(EntityDamageByEntityEvent event) {
        if (!arrowFireEnabled || arrowFireTicks <= 0) return;
        if (!(event.getEntity() instanceof Player player) || !(event.getDamager() instanceof AbstractArrow freccia)
                || !(freccia.getShooter() instanceof Entity mostro) || !arrowShooters.contains(mostro.getType())) return;
        int fuoco = arrowFireTicksFor(player);
        // Fire is only lengthened, never cut short.
        if (fuoco > 0 && player.getFireTicks() < fuoco) player.setFireTicks(fuoco);
    }

    private int arrowFireTicksFor(Player player) {
        if (!metaTrue(player, "weyland-superficie")) return arrowFireTicks;
        // With the surface flag set, a positive tregua value means no fire; otherwise the surface
        // duration applies.
        return metaInt(player, "weyland-tregua") > 0 ? 0 : arrowFireSurfaceTicks;
    }

    private static boolean metaTrue(Player player, String chiave) {
        for (MetadataValue valore : player.getMetadata(chiave)) {
            if (valore.asBoolean()) return true;
        }
        return false;
    }

    private static int metaInt(Player player, String chiave) {
        // Starts at 0, so negative values count as 0.
        int massimo = 0;
        for (MetadataValue valore : player.getMetadata(chiave)) {
            massimo = Math.max(massimo, valore.asInt());
        }
        return massimo;
    }

    /**
     * Animali e villici colpiti da un giocatore reagiscono e chiamano aiuto.
     *
     * @param event l'evento ricevuto.
     */
    private void retaliate(EntityDamageByEntityEvent event) {
        if (!retaliationEnabled) return;
        if (!(event.getDamager() instanceof Player player)) return;
        boolean villico = event.getEntity() instanceof AbstractVillager;
        // limbo may be null; when present, any activity it reports for the player spares
        // villagers.
        if (villico && (!retaliationVillagers || limbo != null && !limbo.dioAttivita(player.getUniqueId()).isEmpty())) return;
        if (!(event.getEntity() instanceof Animals) && !villico) return;
        if (diDio(event.getEntity())) return;
        // Animals and AbstractVillager are both Mob types in Bukkit, so this cast holds after the
        // checks above.
        Mob colpito = (Mob) event.getEntity();
        if (skipTamed && colpito instanceof Tameable tameable && tameable.isTamed()) return;
        if (skipBabies && colpito instanceof Ageable ageable && !ageable.isAdult()) return;
        anger(colpito, player);
        callForHelp(colpito, player);
    }

    private void anger(Mob mob, Player player) {
        // Passive mobs may lack attack damage, so setBase registers it if needed.
        setBase(mob, Attribute.ATTACK_DAMAGE, retaliationDamage);
        if (ignoreWater) acqua(mob, true);
        mob.setTarget(player);
        // A new hit retargets the mob and restarts its timer; cooldown is left as it was.
        Anger anger = angry.computeIfAbsent(mob.getUniqueId(), id -> new Anger());
        anger.player = player.getUniqueId();
        anger.ticksLeft = angerTicks;
    }

    /**
     * A fixed key lets acqua() remove its own modifier before adding it again, so modifiers never
     * stack.
     */
    private static final NamespacedKey RANCORE_ACQUA = NamespacedKey.fromString("assedio:rancore-acqua");

    /**
     * Porta al massimo (o toglie) l'efficienza in acqua e il respiro del {@link Mob}.
     */
    private static void acqua(Mob mob, boolean attiva) {
        for (Attribute attributo : new Attribute[]{Attribute.WATER_MOVEMENT_EFFICIENCY, Attribute.OXYGEN_BONUS}) {
            AttributeInstance istanza = mob.getAttribute(attributo);
            if (istanza == null) continue;
            istanza.removeModifier(RANCORE_ACQUA);
            // Removing first means getValue() excludes this modifier. For efficiency 0.0, +1.0 is
            // added; for oxygen, the gap up to 100. With attiva false the modifier is only
            // removed.
            double manca = (attributo == Attribute.OXYGEN_BONUS ? 100.0 : 1.0) - istanza.getValue();
            if (attiva && manca > 0.0) {
                istanza.addTransientModifier(new AttributeModifier(RANCORE_ACQUA, manca,
                        AttributeModifier.Operation.ADD_NUMBER));
            }
        }
    }

    /**
     * Alza il valore base dell'attributo a {@code valore}, registrandolo se manca; non lo abbassa mai.
     */
    private void setBase(Mob mob, Attribute attributo, double valore) {
        AttributeInstance istanza = mob.getAttribute(attributo);
        if (istanza == null) {
            mob.registerAttribute(attributo);
            istanza = mob.getAttribute(attributo);
        }
        if (istanza != null && istanza.getBaseValue() < valore) istanza.setBaseValue(valore);
    }

    private void callForHelp(Mob mob, Player player) {
        if (maxHelpers <= 0 || helpRadius <= 0.0) return;
        int chiamati = 0;
        boolean villico = mob instanceof AbstractVillager;
        for (Entity vicino : mob.getNearbyEntities(helpRadius, helpRadius, helpRadius)) {
            // villico decides the helpers: villagers call villagers, animals call animals.
            if (chiamati >= maxHelpers) break;
            if (vicino instanceof Mob aiuto && !aiuto.equals(mob) && !diDio(aiuto)
                    && (villico ? aiuto instanceof AbstractVillager : aiuto instanceof Animals)
                    && (!helpSameSpeciesOnly || aiuto.getType() == mob.getType())
                    && (!skipTamed || !(aiuto instanceof Tameable tameable) || !tameable.isTamed())
                    && (!skipBabies || !(aiuto instanceof Ageable ageable) || ageable.isAdult())) {
                anger(aiuto, player);
                chiamati++;
            }
        }
    }

    static boolean rancoreVivo(Anger anger, UUID giocatore) {
        return anger != null && anger.ticksLeft > 0 && anger.player.equals(giocatore);
    }

    /**
     * Esegue {@code azione} solo finché il rancore verso {@code giocatore} è vivo.
     */
    static Runnable inseguimento(Supplier<Anger> rancore, UUID giocatore, Runnable azione) {
        // The anger is checked each time the action runs, not once when it is built.
        return () -> {
            if (!rancoreVivo(rancore.get(), giocatore)) return;
            azione.run();
        };
    }
}
