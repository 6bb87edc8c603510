package it.f66.assedio;

import io.papermc.paper.datacomponent.DataComponentTypes;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Trident;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public final class Assedio extends JavaPlugin implements Listener {
    private double retaliationDamage;
    private double retaliationSpeed;
    private int attackCooldownTicks;
    private boolean ignoreWater;
    private double waterSpeed;
    private boolean noInfiniteBuckets;
    private boolean bucketsIgnoreCreative;
    private long bucketDryTicks;
    private int bucketMaxBlocks;
    private boolean cleanupEnabled;
    private long cleanupWarnTicks;
    private boolean cleanupSkipNamed;
    private int cleanupMinAgeTicks;
    private boolean cleanupAnnounce;
    private boolean cleanupArrows;
    private long cleanupGiro;
    private boolean combatEnabled;
    private boolean combatKillOnQuit;
    private boolean combatIncludeMobs;
    private long combatTagMillis;
    private long lingerTicks;
    private Sospesi pending;
    Budget budget;

    static final class Anger {
        UUID player;
        int ticksLeft;
        int cooldown;
    }

    private final Map<UUID, Anger> angry = new HashMap<>();
    private final Map<UUID, Long> inCombat = new HashMap<>();
    private final Map<UUID, Tower> towers = new HashMap<>();
    private final Map<UUID, Long> placeWarned = new HashMap<>();
    private ATerra aTerra;
    Limbo limbo;

    // --- punizioni: secchiello e rancore --------------------------------------------

    /**
     * Che tipo di fluido c'e' in una cella.
     */
    interface Cells {
        int kind(int x, int y, int z);
    }

    /**
     * Un mob che ti ha colpito ti insegue e ti attacca finche' dura il rancore.
     * Gira ogni 4 tick.
     */
    private void angerTick() {
        if (angry.isEmpty()) return;
        Iterator<Map.Entry<UUID, Anger>> it = angry.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Anger> entry = it.next();
            Anger value = entry.getValue();
            // Runs every 4 ticks, so both counters drop by 4 each time. Example: a cooldown of 20
            // allows one hit every five runs.
            value.ticksLeft -= 4;
            if (value.cooldown > 0) value.cooldown -= 4;

            Entity selfEntity = Bukkit.getEntity(entry.getKey());
            if (value.ticksLeft <= 0 || !(selfEntity instanceof Mob self) || selfEntity.isDead()) {
                if (selfEntity instanceof Mob s) { // un rancore spento lascia il mob disarmato
                    s.setTarget(null);
                    acqua(s, false);
                }
                it.remove();
                continue;
            }
            Player target = Bukkit.getPlayer(value.player);
            // bersaglio assente o troppo lontano: si aspetta, il rancore scade da solo
            if (target == null || target.isDead() || aTerra.isDowned(target) || !target.getWorld().equals(self.getWorld())
                    || target.getLocation().distanceSquared(self.getLocation()) > 1024.0) {
                continue;
            }
            boolean villager = self instanceof AbstractVillager;
            // For a villager, anger against this target is dropped entirely, not just paused.
            if (villager && limbo != null && !limbo.dioAttivita(target.getUniqueId()).isEmpty()) {
                self.setTarget(null);
                it.remove();
                continue;
            }

            boolean inWater = ignoreWater && self.isInWater();
            // il villager non insegue chi e' oltre 16 blocchi o almeno due blocchi piu' in alto
            boolean troppoLontano = villager && (target.getLocation().distanceSquared(self.getLocation()) > 256.0
                    || target.getLocation().getY() - self.getLocation().getY() >= 2.0);
            // The target is refreshed when ticksLeft hits a multiple of 20, e.g. 100 then 80 after
            // five runs. Non-villagers also refresh whenever they lose their path, except in
            // water, where velocity drives them instead.
            if (!troppoLontano && (value.ticksLeft % 20 == 0
                    || !villager && !inWater && !self.getPathfinder().hasPath())) {
                self.setTarget(target);
                budget.accoda("rancore:" + self.getUniqueId(),
                        inseguimento(() -> angry.get(self.getUniqueId()), target.getUniqueId(), () -> {
                            // The move runs later, so either entity may be gone by then.
                            if (self.isValid() && target.isValid()) {
                                self.getPathfinder().moveTo(target, retaliationSpeed);
                            }
                        }));
            }

            // in acqua lo si spinge verso il bersaglio e non annega
            if (inWater) {
                Vector spinta = target.getLocation().toVector().subtract(self.getLocation().toVector());
                // 0.01 = 0.1 blocks squared. This avoids normalizing a near-zero vector, which
                // would divide by its tiny length.
                if (spinta.lengthSquared() > 0.01) {
                    spinta.normalize().multiply(waterSpeed);
                    // A minimum upward push of 0.05 keeps the mob from sinking.
                    if (spinta.getY() < 0.05) spinta.setY(0.05);
                    self.setVelocity(spinta);
                }
                self.setRemainingAir(self.getMaximumAir());
            }

            // a 2,5 blocchi colpisce
            if (value.cooldown <= 0 && self.getLocation().distanceSquared(target.getLocation()) <= 6.25) {
                target.damage(retaliationDamage, self);
                value.cooldown = attackCooldownTicks;
            }
        }
    }

    /**
     * MONITOR with ignoreCancelled means only buckets that were really emptied get scheduled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        // && binds tighter than ||. The handler returns when the feature is off, or when the
        // player is in creative and creative is ignored.
        if (!noInfiniteBuckets || bucketsIgnoreCreative && event.getPlayer().getGameMode() == GameMode.CREATIVE) return;
        // latte e neve polverosa non lasciano fluidi da asciugare
        if (event.getBucket() == Material.MILK_BUCKET || event.getBucket() == Material.POWDER_SNOW_BUCKET) return;
        Block spot = event.getBlock();
        // The block is read again when the task runs, after bucketDryTicks.
        Bukkit.getScheduler().runTaskLater(this, () -> dryUp(spot), bucketDryTicks);
    }

    /**
     * Le sei celle confinanti.
     */
    private static final int[][] SIDE_STEPS = {{0, 1, 0}, {0, -1, 0}, {0, 0, -1}, {0, 0, 1}, {1, 0, 0}, {-1, 0, 0}};

    /**
     * Tipi di cella restituiti da {@link Cells}.
     */
    static final int CELL_OTHER = 0, CELL_SOURCE = 1, CELL_FLOW = 2;

    private void dryUp(Block spot) {
        // The delayed task must not load the chunk it would modify.
        if (!spot.getWorld().isChunkLoaded(spot.getX() >> 4, spot.getZ() >> 4)) return;
        if (protetta(spot.getLocation())) return;
        if (limbo != null && limbo.costruzioneLibera(spot.getWorld())) return;

        // This is checked before the type, because a waterlogged block is not of type WATER.
        if (spot.getBlockData() instanceof Waterlogged logged && logged.isWaterlogged()) {
            // un blocco allagato si svuota solo se accanto scorre acqua
            if (!scorreAccanto(spot)) return;
            logged.setWaterlogged(false);
            spot.setBlockData(logged, true);
            return;
        }
        Material fluid = spot.getType();
        if (fluid != Material.WATER && fluid != Material.LAVA) return;
        World world = spot.getWorld();
        // Cells in unloaded chunks count as CELL_OTHER, so the search stops at chunk borders
        // instead of loading them.
        List<int[]> cells = poolToDry(spot.getX(), spot.getY(), spot.getZ(),
                (x, y, z) -> world.isChunkLoaded(x >> 4, z >> 4) ? cellKind(world.getBlockAt(x, y, z), fluid) : 0,
                bucketMaxBlocks);
        if (cells == null) return;
        for (int[] c : cells) {
            Block cell = world.getBlockAt(c[0], c[1], c[2]);
            // le celle protette restano
            if (!protetta(cell.getLocation())) cell.setType(Material.AIR, true);
        }
    }

    /**
     * Le sei facce controllate da {@link #scorreAccanto(Block)}.
     */
    private static final BlockFace[] SEI = {BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH,
            BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST};

    /**
     * Quante entita' esamina una fetta di pulizia.
     */
    private static final int FETTA_PULIZIA = 512;

    /**
     * Vero se accanto al blocco, in un chunk caricato, c'e' acqua che scorre.
     */
    private static boolean scorreAccanto(Block block) {
        for (BlockFace face : SEI) {
            Block relative = block.getRelative(face);
            if (relative.getWorld().isChunkLoaded(relative.getX() >> 4, relative.getZ() >> 4)
                    && cellKind(relative, Material.WATER) == CELL_FLOW) {
                return true;
            }
        }
        return false;
    }

    private static int cellKind(Block block, Material material) {
        if (block.getType() != material) return CELL_OTHER;
        return block.getBlockData() instanceof Levelled levelled && levelled.getLevel() == 0 ? CELL_SOURCE : CELL_FLOW;
    }

    /**
     * Raccoglie la cella d'origine e le sorgenti collegate: null se le sorgenti sono piu' di
     * {@code limit} o se nessuna cella vicina scorre.
     */
    static List<int[]> poolToDry(int originX, int originY, int originZ, Cells cells, int limit) {
        int start = cells.kind(originX, originY, originZ);
        if (start == CELL_OTHER) return null;
        boolean anyFlow = start == CELL_FLOW;
        List<int[]> out = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        Deque<int[]> todo = new ArrayDeque<>();
        // A cell is marked seen before it is queued, so a source reached from two sides is queued
        // only once.
        seen.add(cellKey(originX, originY, originZ));
        todo.add(new int[]{originX, originY, originZ});
        int sources = 0;
        while (!todo.isEmpty()) {
            int[] cell = todo.poll();
            out.add(cell);
            // The source count is checked as each cell is taken, so an oversized pool is abandoned
            // part-way and its partial list is discarded. With limit 0, any source origin gives
            // null.
            if (cells.kind(cell[0], cell[1], cell[2]) == CELL_SOURCE && ++sources > limit) return null;
            for (int[] s : SIDE_STEPS) {
                int nx = cell[0] + s[0], ny = cell[1] + s[1], nz = cell[2] + s[2];
                int kind = cells.kind(nx, ny, nz);
                if (kind == CELL_OTHER) continue;
                // il flusso si nota ma non si segue: si esplorano solo le sorgenti
                if (kind == CELL_FLOW) anyFlow = true;
                else if (seen.add(cellKey(nx, ny, nz))) todo.add(new int[]{nx, ny, nz});
            }
        }
        // A still pool with no flowing cell next to any of its sources is left whole.
        return anyFlow ? out : null;
    }

    // --- pulizia --------------------------------------------------------------------

    private void cleanupWarn() {
        if (!cleanupEnabled || !cleanupAnnounce) return;
        // Integer division truncates, e.g. 90 ticks gives 4 seconds.
        int seconds = (int) (cleanupWarnTicks / 20);
        broadcast(cleanupArrows ? "cleanup.warn-arrows" : "cleanup.warn", "seconds", seconds,
                "age", cleanupMinAgeTicks / 20);
    }

    /**
     * Vero per una freccia conficcata, non tridente, abbastanza vecchia e, se richiesto, senza nome.
     */
    static boolean frecciaDaPulire(boolean inTerra, boolean tridente, boolean battezzato,
                                   int eta, int etaMinima, boolean risparmiaBattezzati) {
        // Tridents are never removed by this rule.
        if (!inTerra || tridente) return false;
        if (eta < etaMinima) return false;
        return !risparmiaBattezzati || !battezzato;
    }

    private void cleanupRun() {
        if (!cleanupEnabled) return;
        // The run counter makes each run's budget keys distinct, so a new run's keys never match
        // those of an earlier run.
        long giro = ++cleanupGiro;
        int[] totali = new int[2];
        List<World> mondi = new ArrayList<>();
        for (World mondo : Bukkit.getWorlds())
            if (!LimboRegole.mondoBackrooms(mondo.getName())) mondi.add(mondo);
        // mondi ancora da finire: l'annuncio aspetta che arrivi a zero
        int[] finiti = {mondi.size()};
        for (World mondo : mondi) {
            String indirizzo = chiavePulizia(giro, mondo.getName());
            budget.accoda(indirizzo, () -> cleanupWorld(mondo, indirizzo, totali, finiti));
        }
        budget.accoda(chiaveConto(giro), annuncioPulizia(giro, totali, finiti));
    }

    private Runnable annuncioPulizia(long giro, int[] totali, int[] finiti) {
        return () -> {
            // The announcement requeues itself under the same key until every world has finished.
            if (finiti[0] > 0) { // qualche mondo non ha finito: si riprova dopo
                budget.accoda(chiaveConto(giro), annuncioPulizia(giro, totali, finiti));
                return;
            }
            // Nothing is announced or logged when nothing was removed.
            if (totali[0] <= 0 && totali[1] <= 0) return;
            if (cleanupAnnounce)
                for (Player p : Bukkit.getOnlinePlayers())
                    p.sendMessage(Lang.c(p, "cleanup.done", "what", contoPulizia(p, totali)));
            getLogger().info(Lang.t(null, "log.cleanup", "what", contoPulizia(null, totali)));
        };
    }

    static String chiavePulizia(long giro, String mondo) {
        return "pulizia " + giro + " " + mondo;
    }

    static String chiaveConto(long giro) {
        return "pulizia conto " + giro;
    }

    private void cleanupWorld(World mondo, String indirizzo, int[] totali, int[] finiti) {
        // mondo scaricato nel frattempo: conta come finito
        if (Bukkit.getWorld(mondo.getUID()) == null) {
            finiti[0]--;
            return;
        }
        ArrayList<Entity> cose;
        try {
            // The entities are copied into a fixed list so later slices can index the same
            // snapshot.
            cose = new ArrayList<>(cleanupArrows
                    ? mondo.getEntitiesByClasses(Item.class, AbstractArrow.class)
                    : mondo.getEntitiesByClass(Item.class));
        } catch (RuntimeException dead) {
            // Decrements before rethrowing, so the announcement is not left waiting for this
            // world.
            finiti[0]--;
            throw dead;
        }
        cleanupFetta(indirizzo, cose, 0, totali, finiti);
    }

    /**
     * Pulisce una fetta di {@link #FETTA_PULIZIA} entita' e accoda la successiva.
     */
    private void cleanupFetta(String indirizzo, List<Entity> cose, int da, int[] totali, int[] finiti) {
        int fino = Math.min(cose.size(), da + FETTA_PULIZIA);
        boolean continua = false;
        try {
            for (int i = da; i < fino; i++) {
                Entity cosa = cose.get(i);
                // Entities may have gone in the ticks since the snapshot was taken.
                if (!cosa.isValid()) continue;
                if (cosa instanceof Item tanti) {
                    if (tanti.getTicksLived() >= cleanupMinAgeTicks
                            && !tanti.isUnlimitedLifetime()
                            && tanti.getPickupDelay() < Short.MAX_VALUE
                            && !(cleanupSkipNamed
                            && tanti.getItemStack().hasData(DataComponentTypes.CUSTOM_NAME))) {
                        tanti.remove();
                        totali[0]++;
                    }
                } else if (cosa instanceof AbstractArrow freccia
                        && frecciaDaPulire(freccia.isInBlock(), freccia instanceof Trident,
                        freccia.getCustomName() != null, freccia.getTicksLived(),
                        cleanupMinAgeTicks, cleanupSkipNamed)) {
                    freccia.remove();
                    totali[1]++;
                }
            }
            // Example: 1100 entities run as slices 0-511, 512-1023 and 1024-1099. Only the third
            // one decrements.
            if (fino < cose.size()) {
                budget.accoda(indirizzo, () -> cleanupFetta(indirizzo, cose, fino, totali, finiti));
                continua = true;
            }
        } finally {
            // This is reached both after the last slice and when an exception escapes, because
            // continua is set only after the next slice is queued.
            if (!continua) finiti[0]--;
        }
    }

    private void broadcast(String key, Object... args) {
        for (Player p : Bukkit.getOnlinePlayers()) p.sendMessage(Lang.c(p, key, args));
    }

    private static String contoPulizia(CommandSender chi, int[] totali) {
        return totali[1] > 0
                ? Lang.t(chi, "cleanup.items-arrows", "items", totali[0], "arrows", totali[1])
                : Lang.t(chi, "cleanup.items", "items", totali[0]);
    }

    // --- combattimento --------------------------------------------------------------

    private void combatTag(EntityDamageByEntityEvent e) {
        if (!combatEnabled) return;
        // A player victim is tagged only if mobs count or the attacker is a player. A player
        // attacker is always tagged, so in PvP both sides are tagged.
        if (e.getEntity() instanceof Player p && (combatIncludeMobs || e.getDamager() instanceof Player))
            tag(p);
        if (e.getDamager() instanceof Player p) tag(p);
    }

    private void tag(Player p) {
        // nelle backrooms non si entra in combattimento
        if (LimboRegole.mondoBackrooms(p.getWorld().getName())) return;
        long ora = System.currentTimeMillis();
        // The timestamp is refreshed on every hit, but the message goes out only for a new tag or
        // one that has expired.
        Long prima = inCombat.put(p.getUniqueId(), ora);
        // Integer division truncates, e.g. 15500 ms reads as 15 seconds.
        if (prima == null || ora - prima > combatTagMillis) p.sendMessage(Lang.c(p, "combat.tagged", "seconds", combatTagMillis / 1000));
    }

    /**
     * Chi esce senza essersi autenticato in AuthMe.
     */
    private final Set<UUID> nonAutenticati = new HashSet<>();

    /**
     * Giocatori ripresi: la loro uscita va trattata anche se non autenticati.
     */
    private final Set<UUID> ripresi = new HashSet<>();

    /**
     * AuthMe, se c'e': i metodi della sua API pubblica si cercano per riflessione una volta sola.
     */
    private boolean authMeCercato;
    private Method authMeIstanza, authMeAutenticato, authMeLibero;
    private boolean authMeAvvisato;

    /**
     * LOWEST runs before the MONITOR handler onQuit, which reads this set.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onQuitPrima(PlayerQuitEvent e) {
        if (!combatEnabled) return;
        Player esce = e.getPlayer();
        if (!autenticato(esce)) nonAutenticati.add(esce.getUniqueId());
    }

    private boolean autenticato(Player esce) {
        if (!authMeCercato) {
            // Set before the lookup, so a failed lookup is never retried.
            authMeCercato = true;
            authMeAutenticato = null;
            Plugin authMe = Bukkit.getPluginManager().getPlugin("AuthMe");
            if (authMe != null && authMe.isEnabled()) try {
                Class<?> api = Class.forName("fr.xephi.authme.api.v3.AuthMeApi", true,
                        authMe.getClass().getClassLoader());
                authMeIstanza = api.getMethod("getInstance");
                authMeLibero = api.getMethod("isUnrestricted", Player.class);
                authMeAutenticato = api.getMethod("isAuthenticated", Player.class);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                // API non trovata: si avvisa una volta e si lascia passare tutti
                authMeAutenticato = null;
                avvisoAuthMe(e);
            }
        }
        // Without the API, every player counts as authenticated.
        if (authMeAutenticato == null) return true;
        try {
            Object api = authMeIstanza.invoke(null);
            if (api == null) return true;
            // Boolean.TRUE.equals also treats a null result as false.
            return Boolean.TRUE.equals(authMeAutenticato.invoke(api, esce))
                    || Boolean.TRUE.equals(authMeLibero.invoke(api, esce));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            avvisoAuthMe(e);
            // A failed call counts as authenticated.
            return true;
        }
    }

    /**
     * Avvisa una sola volta che l'uso di AuthMe e' fallito.
     */
    private void avvisoAuthMe(Throwable colpevole) {
        if (authMeAvvisato) return;
        authMeAvvisato = true;
        getLogger().warning(Lang.t(null, "log.authme-failed", "error", colpevole));
    }

    /**
     * Chi esce per il comando di riavvio non viene punito.
     */
    private final Set<UUID> riavvio = new HashSet<>();

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onRiavvio(PlayerKickEvent e) {
        if (e.getCause() == PlayerKickEvent.Cause.RESTART_COMMAND)
            riavvio.add(e.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        Player esce = e.getPlayer();
        // Every per-player entry is removed before the early returns, so none outlives the quit.
        Long attacco = inCombat.remove(esce.getUniqueId());
        towers.remove(esce.getUniqueId());
        placeWarned.remove(esce.getUniqueId());
        // le liste si svuotano sempre, anche quando poi non serve leggerle
        boolean uscito = nonAutenticati.remove(esce.getUniqueId());
        boolean chiesto = ripresi.remove(esce.getUniqueId());
        if (!combatEnabled) return;
        // Removing the entry here also clears the restart mark for the next session.
        if (riavvio.remove(esce.getUniqueId())) return;
        if (pending.morto(esce.getUniqueId().toString())) return;
        // chi non si era autenticato non e' un disertore, salvo se ripreso
        if (uscito && !chiesto) return;
        if (esce.isDead() || esce.getGameMode() == GameMode.CREATIVE || esce.getGameMode() == GameMode.SPECTATOR) return;
        if (protetta(esce.getLocation())) return;
        if (LimboRegole.mondoBackrooms(esce.getWorld().getName())) return;
        if (limbo != null && limbo.dentro(esce.getUniqueId())) return;

        // Lingering takes precedence over the kill and applies whether or not the player is
        // tagged.
        if (lingerTicks > 0) { leaveStandIn(esce); return; }

        if (!combatKillOnQuit || attacco == null) return;
        // A tag older than combatTagMillis has expired.
        if (System.currentTimeMillis() - attacco > combatTagMillis) return;
        esce.setHealth(0);
        getLogger().info(Lang.t(null, "log.quit-killed", "player", esce.getName()));
        for (Player p : Bukkit.getOnlinePlayers())
            p.sendMessage(Lang.c(p, "combat.quit-killed", "player", esce.getName()));
    }
}
