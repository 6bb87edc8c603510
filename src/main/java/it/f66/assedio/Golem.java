package it.f66.assedio;

import com.destroystokyo.paper.entity.Pathfinder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.TileState;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.generator.structure.GeneratedStructure;
import org.bukkit.generator.structure.Structure;
import org.bukkit.generator.structure.StructurePiece;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Golem di ferro in caccia: inseguono il bersaglio, aprono brecce, abbattono torri, saltano sui
 * tetti e lanciano massi quando non riescono a raggiungerlo. Chi colpisce golem o paesani finisce
 * ricercato, e il livello della caccia sale col tempo.
 */
final class Golem implements Listener {
    private final Assedio plugin;

    boolean enabled;
    private long periodoColpi;
    private double torreRaggio;
    private double torreAltezza;
    private long irraggiungibileMillis;
    private double dannoIrraggiungibile;
    private double rigenera;
    private long rigeneraMillis;
    private long massoMillis;
    private double massoDanno;
    private double massoSchizzo;
    private double massoSchizzoRaggio;
    private int massoBlocchi;
    private double massoRaggio;
    private long balzoMillis;
    private double balzoAltezza;
    private double abbandono;

    private long rabbiaCostruitoMillis;
    private boolean villaggi;
    private boolean torreVillaggi;
    private long massoAttaccatoMillis;
    private double massoAnticipo;
    private double contraccolpoDanno;
    private long contraccolpoMillis;
    private double saltoTetto;
    private double saltoTettoRaggio;
    private long saltoTettoFermoMillis;
    private long saltoTettoMillis;
    private boolean ricerca;
    private long ricordoMillis;
    private double vista;
    private double chiamata;
    private long crescitaDopo;
    private long crescitaOgni;
    private int livelloMax;
    private static final Set<Material> INTOCCABILI = EnumSet.of(Material.BEDROCK, Material.OBSIDIAN,
            Material.CRYING_OBSIDIAN, Material.REINFORCED_DEEPSLATE, Material.END_PORTAL_FRAME,
            Material.END_PORTAL, Material.NETHER_PORTAL, Material.BARRIER, Material.COMMAND_BLOCK,
            Material.CHAIN_COMMAND_BLOCK, Material.REPEATING_COMMAND_BLOCK, Material.STRUCTURE_BLOCK,
            Material.JIGSAW, Material.SPAWNER, Material.RESPAWN_ANCHOR);

    private static Set<EntityDamageEvent.DamageCause> cause(String... nomi) {
        Set<EntityDamageEvent.DamageCause> set = EnumSet.noneOf(EntityDamageEvent.DamageCause.class);
        for (String nome : nomi) {
            // Causes unknown to the running server are skipped.
            try { set.add(EntityDamageEvent.DamageCause.valueOf(nome)); }
            catch (IllegalArgumentException ignore) { /* costante assente su questa versione */ }
        }
        return set;
    }

    /** Cause di danno a cui il golem in caccia e' immune. */
    private static final Set<EntityDamageEvent.DamageCause> IMMUNE =
            cause("FALL", "FIRE", "FIRE_TICK", "LAVA", "HOT_FLOOR", "CAMPFIRE");

    /** Stessa cosa via DamageType. */
    private static final Set<DamageType> IMMUNI_TIPI = Set.of(DamageType.FALL, DamageType.LAVA,
            DamageType.IN_FIRE, DamageType.ON_FIRE, DamageType.HOT_FLOOR, DamageType.CAMPFIRE);
    private static final boolean DEBUG = Boolean.getBoolean("assedio.golem.debug");
    /** Strutture di villaggio, per riconoscerne i blocchi. */
    private static final Set<Structure> VILLAGGI = Set.of(Structure.VILLAGE_PLAINS,
            Structure.VILLAGE_DESERT, Structure.VILLAGE_SAVANNA, Structure.VILLAGE_SNOWY,
            Structure.VILLAGE_TAIGA);
    /** Gravita' per tick e velocita' orizzontale massima dei massi. */
    private static final double G = 0.05;
    private static final double VELOCITA_MASSO = 0.9;

    /**
     * fromString returns null for a malformed key; every use checks for null.
     */
    private static final NamespacedKey EPURAZIONE =
            NamespacedKey.fromString("dio:epurazione");
    private static final NamespacedKey INSEGUIMENTO =
            NamespacedKey.fromString("assedio:golem-inseguimento");
    private static final NamespacedKey ACQUA =
            NamespacedKey.fromString("assedio:golem-acqua");

    private static final class Stato {
        UUID bersaglio;
        /** Costruito dal giocatore: si vendica solo di chi lo fa arrabbiare, e si calma. */
        boolean costruito;
        long rabbiaFino;
        boolean raggioAlzato;
        long irraggiungibileDa;
        /** Da quando e' in acqua: oltre 5 secondi lo riportiamo all'asciutto. */
        long bagnatoDa;

        boolean strada = true;
        /** Quando si puo' richiedere un nuovo percorso verso il bersaglio. */
        long prossimaStrada;

        long prossimoMasso;
        long prossimaRigenera;
        long prossimoColpo;
        /** Prossimo pugno possibile del golem costruito. */
        long prossimoPugno;
        /** Ricalcolo del percorso verso il bersaglio quando restiamo lontani. */
        long prossimoPasso;
        /** Masso in canna: tra la mira e lo sparo passano alcuni giri (animazione del tiro). */
        int carica;
        /** Ultimo punto in cui stava fermo, e da quando: dopo un po' di stallo in una buca balza. */
        Location fermo;
        long fermoDa;
        long prossimoBalzo;
        /** Ultima volta che il bersaglio lo ha colpito. */
        long colpitoDa;
        long prossimoContraccolpo;
        /** Dove il bersaglio sta fermo, e da quando: serve per i salti sul tetto. */
        Location ancora;
        long ancoraDa;
        long prossimoSaltoTetto;
        /** Ultima posizione vista del bersaglio. */
        Vector ultimaPos;
        /** Stima dello spostamento per tick del bersaglio, per anticipare il masso. */
        Vector passo = new Vector();
    }

    private final Map<UUID, Stato> attivi = new HashMap<>();
    /** Dove abbiamo trovato ogni golem: ci torna quando molla la caccia. */
    private final Map<UUID, Location> case_ = new HashMap<>();
    /** Un golem che molla un bersaglio ci ricasca troppo facilmente: per un po' lo ignora. */
    private final Map<UUID, Object[]> perdono = new HashMap<>();
    private static final long PERDONO_MILLIS = 40_000L;

    private static final class Ricercato {
        long visto;
        /** Quando e' cominciata la caccia (da qui parte il livello). */
        long inizio;
        /** Il suo livello attuale: sale col tempo. */
        int livello = 1;
        /** In limbo non viene cercato: il tempo della caccia si sospende. */
        boolean pausa;
        long pausaDa;
        long ultimaChiamata;
    }

    private final Map<UUID, Ricercato> ricercati = new HashMap<>();
    private int livelloGlobale = 1;
    private static final int CHIAMATI = 6;

    private static final class Masso {
        BlockDisplay corpo;
        Vector pos;
        Vector vel;
        UUID golem;
        int livello;
        int vita;
    }

    private final List<Masso> massi = new ArrayList<>();
    private BukkitTask compitoMassi;
    /** Vero mentre infliggiamo noi il danno (massi, contraccolpi): onColpo non lo moltiplica
     *  di nuovo per il livello. */
    private boolean nostroDanno;
    /** Chiave "mondo:x:z" -> riquadri delle strutture da villaggio che toccano quel chunk. */
    private final Map<String, List<BoundingBox>> villaggiChunk = new HashMap<>();

    Golem(Assedio plugin) {
        this.plugin = plugin;
        // Riscaldamento: crea (senza spawnarlo) un BlockDisplay come quelli dei massi.
        try {
            // Uses the first loaded world. The display is created but never added to the world.
            World w = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
            if (w != null) {
                BlockDisplay d = w.createEntity(
                        new Location(w, 0, w.getMinHeight(), 0), BlockDisplay.class);
                d.setBlock(Material.COBBLESTONE.createBlockData());
                d.setTransformation(new Transformation(new Vector3f(-0.35f, -0.35f, -0.35f),
                        new AxisAngle4f(), new Vector3f(0.7f, 0.7f, 0.7f), new AxisAngle4f()));
                d.setTeleportDuration(1);
            }
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().warning("golem: warm-up " + e);
        }
    }

    void load(FileConfiguration c) {
        enabled = c.getBoolean("golem.enabled", true);
        // The config is in ticks, at least 10, times 50 ms per tick: 10 → 500 ms.
        periodoColpi = Math.max(10, c.getInt("golem.break-ticks", 10)) * 50L;
        torreRaggio = Math.max(1, c.getDouble("golem.tower-reach", 4.0));
        torreAltezza = Math.max(2, c.getDouble("golem.tower-max-height", 8.0));
        irraggiungibileMillis = Math.max(1, c.getInt("golem.unreachable-seconds", 3)) * 1000L;
        dannoIrraggiungibile = Math.max(0, Math.min(1, c.getDouble("golem.damage-taken-unreachable", 0.25)));
        // Hearts to health points: 1.0 → 2.0.
        rigenera = Math.max(0, c.getDouble("golem.regen-hearts", 1.0)) * 2;
        rigeneraMillis = Math.max(1, c.getInt("golem.regen-seconds", 4)) * 1000L;
        massoMillis = Math.max(1, c.getInt("golem.boulder.every-seconds", 4)) * 1000L;
        massoDanno = Math.max(0, c.getDouble("golem.boulder.damage", 6.0));
        massoSchizzo = Math.max(0, c.getDouble("golem.boulder.splash-damage", 1.0));
        massoSchizzoRaggio = Math.max(0, c.getDouble("golem.boulder.splash-radius", 2.0));
        massoBlocchi = Math.max(0, c.getInt("golem.boulder.break-blocks", 4));
        massoRaggio = Math.max(0, c.getDouble("golem.boulder.range", 16.0));
        balzoMillis = Math.max(1, c.getInt("golem.pit-leap-seconds", 8)) * 1000L;
        balzoAltezza = Math.max(0, c.getDouble("golem.pit-leap-height", 4.0));
        // The abandon distance is never below 8 blocks.
        abbandono = Math.max(8, c.getDouble("golem.give-up-distance", 32.0));
        rabbiaCostruitoMillis = Math.max(1, c.getInt("golem.built-anger-seconds", 60)) * 1000L;
        villaggi = c.getBoolean("golem.villages", true);
        torreVillaggi = c.getBoolean("golem.tower-village-roofs", true);
        // Fractional seconds, at least 500 ms: 2.5 → 2500.
        massoAttaccatoMillis = Math.max(500, (long) (c.getDouble("golem.boulder.every-seconds-attacked", 2.5) * 1000));
        massoAnticipo = Math.max(0, c.getDouble("golem.boulder.lead-max", 4.0));
        contraccolpoDanno = Math.max(0, c.getDouble("golem.counter.damage", 5.0));
        contraccolpoMillis = Math.max(500, (long) (c.getDouble("golem.counter.cooldown-seconds", 3.0) * 1000));
        saltoTetto = Math.max(0, c.getDouble("golem.roof-leap.height", 5.0));
        saltoTettoRaggio = Math.max(1, c.getDouble("golem.roof-leap.reach", 6.0));
        saltoTettoFermoMillis = Math.max(0, (long) (c.getDouble("golem.roof-leap.still-seconds", 1.5) * 1000));
        saltoTettoMillis = Math.max(1000, (long) (c.getDouble("golem.roof-leap.every-seconds", 5.0) * 1000));
        ricerca = c.getBoolean("golem.wanted.enabled", true);
        ricordoMillis = Math.max(1, c.getInt("golem.wanted.minutes", 5)) * 60_000L;
        vista = Math.max(1, c.getDouble("golem.wanted.sight-radius", 16.0));
        chiamata = Math.max(0, c.getDouble("golem.wanted.call-radius", 24.0));
        crescitaDopo = Math.max(1, c.getInt("golem.wanted.escalate-after-minutes", 10)) * 60_000L;
        crescitaOgni = Math.max(1, c.getInt("golem.wanted.escalate-every-minutes", 3)) * 60_000L;
        livelloMax = Math.max(1, c.getInt("golem.wanted.max-level", 6));
        villaggiChunk.clear();
        if (!ricerca) {
            // Ricerca spenta: ogni golem molla i ricercati e torna a casa.
            for (UUID id : new ArrayList<>(ricercati.keySet())) lascia(id, true);
            ricercati.clear();
            livelloGlobale = 1;
        }
        if (!enabled) spegni();
    }

    /** Cancella ogni presenza del golem: massi in volo, compito, perdoni, ricerca, raggi alzati. */
    void spegni() {
        for (Masso m : massi) m.corpo.remove();
        massi.clear();
        if (compitoMassi != null) compitoMassi.cancel();
        compitoMassi = null;
        for (Map.Entry<UUID, Stato> e : attivi.entrySet()) {
            // Only golems still loaded get their follow range lowered and their water speed back.
            if (Bukkit.getEntity(e.getKey()) instanceof IronGolem g) {
                raggio(g, e.getValue(), false);
                acqua(g, false);
            }
        }
        attivi.clear();
        case_.clear();
        perdono.clear();
        ricercati.clear();
        livelloGlobale = 1;
    }

    // ------------------------------------------------------------------ danno in arrivo

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDanno(EntityDamageEvent e) {
        if (!enabled || !(e.getEntity() instanceof IronGolem g) || !attivi.containsKey(g.getUniqueId())) return;
        if (IMMUNE.contains(e.getCause()) || IMMUNI_TIPI.contains(e.getDamageSource().getDamageType())) {
            e.setCancelled(true);
            return;
        }
        Stato s = attivi.get(g.getUniqueId());
        Player bersaglio = s.bersaglio == null ? null : Bukkit.getPlayer(s.bersaglio);
        // Il danno subito si divide per il livello della caccia.
        double danno = e.getDamage();
        // Incoming damage is divided by the hunt level. At level 3, 12 becomes 4, and while
        // unreachable it becomes 4 · 0.25 = 1 with the default fraction.
        if (bersaglio != null) danno /= livello(g, bersaglio);
        // Da irraggiungibile incassa solo una frazione del danno.
        if (irraggiungibile(g)) danno *= dannoIrraggiungibile;
        e.setDamage(danno);
    }

    // ------------------------------------------------------ rabbia costruita / villaggio

    /** Colpire un golem o un paesano mette il giocatore in caccia; un golem costruito si vendica
     *  di chi non e' il suo costruttore. I colpi del golem crescono col livello. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onColpo(EntityDamageByEntityEvent e) {
        if (!enabled) return;
        if (e.getEntity() instanceof Player p && e.getDamager() instanceof IronGolem g) {
            // Golem hits on players are multiplied by the level, except for damage dealt through
            // ferisci without knock-up (already multiplied) and for golems tagged with EPURAZIONE.
            if (!nostroDanno && !diDio(g)) e.setDamage(e.getDamage() * livello(g, p));
            return;
        }
        // Thorns and zero or negative damage never count as an offence.
        if (e.getCause() == EntityDamageEvent.DamageCause.THORNS || e.getDamage() <= 0) return;
        Player p = giocatore(e.getDamager());
        if (p == null || !gioca(p)) return;
        if (e.getEntity() instanceof IronGolem g) {
            if (diDio(g)) return;
            // Hitting a golem clears its forgiveness, so it can take the attacker as a target
            // again.
            perdono.remove(g.getUniqueId());
            if (!g.isPlayerCreated()) {
                if (!inDio(p)) offesa(p, g.getLocation());
            } else if (!p.getUniqueId().equals(g.getSummoner()) && !inDio(p)) {
                arrabbiaCostruito(g, p);
            }
            // Il contraccolpo scatta solo sul colpo diretto, non sui proiettili.
            contraccolpo(g, p, e.getDamager() == p);
        } else if (e.getEntity() instanceof AbstractVillager v && !diDio(v) && !inDio(p)) {
            offesa(p, v.getLocation());
        }
    }

    /**
     * Risposta a un colpo del bersaglio: se il bersaglio sta in alto (o il golem e' irraggiungibile)
     * e il colpo e' diretto, il golem lo colpisce, lo spinge e poco dopo lo riporta a terra vicino a se'.
     */
    private void contraccolpo(IronGolem g, Player p, boolean diretto) {
        Stato s = attivi.get(g.getUniqueId());
        if (s == null || !p.getUniqueId().equals(s.bersaglio)) return;
        long ora = System.currentTimeMillis();
        s.colpitoDa = ora;
        if (!diretto || contraccolpoDanno <= 0 || ora < s.prossimoContraccolpo) return;
        // The counter fires only when the attacker stands at least 2 blocks above the golem, or
        // when the golem is already stuck.
        if (p.getLocation().getY() - g.getLocation().getY() < 2 && !irraggiungibile(g)) return;
        s.prossimoContraccolpo = ora + contraccolpoMillis;
        int lv = livello(g, p);
        // Deferred to the next tick, outside the damage event being handled. Every condition is
        // checked again when it runs.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!g.isValid() || !p.isOnline() || p.isDead() || p.getWorld() != g.getWorld()
                    || inDio(p) || plugin.aTerra().isDowned(p)) return;
            Vector verso = g.getLocation().toVector().subtract(p.getLocation().toVector()).setY(0);
            if (verso.lengthSquared() > 1.0E-6) verso.normalize().multiply(0.9);
            g.swingMainHand();
            g.getWorld().playSound(g.getLocation(), Sound.ENTITY_IRON_GOLEM_ATTACK, SoundCategory.HOSTILE, 1.3f, 0.5f);
            // Clears the hurt cooldown so the counter damage is not swallowed.
            p.setNoDamageTicks(0);
            ferisci(p, contraccolpoDanno * lv, g, false);
            // verso points from the player toward the golem, so the push pulls the player in, 0.9
            // horizontally and 0.3 up.
            Vector spinta = verso.setY(0.3);
            p.setVelocity(spinta);
            // La spinta si riapplica un tick dopo.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (p.isOnline() && !p.isDead()) p.setVelocity(spinta);
            });
            // Dopo mezzo secondo, se e' ancora in alto, lo riporta all'asciutto vicino al golem.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!p.isOnline() || p.isDead() || !g.isValid() || p.getWorld() != g.getWorld()) return;
                // Teleports only if the player is still at least 1.5 blocks above the golem after
                // ten ticks.
                if (p.getLocation().getY() - g.getLocation().getY() < 1.5) return;
                Location dove = asciutto(g.getLocation());
                if (dove != null) p.teleport(dove.setDirection(g.getLocation().toVector().subtract(dove.toVector())));
            }, 10L);
            if (DEBUG) traccia("contraccolpo a " + p.getName());
        });
    }

    /** Annulla il bersaglio se e' il costruttore, in limbo, non in gioco o perdonato. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBersaglio(EntityTargetLivingEntityEvent e) {
        if (!enabled || !(e.getEntity() instanceof IronGolem g) || !(e.getTarget() instanceof Player p)) return;
        if (diDio(g)) return;
        // && binds tighter than ||: the builder check applies only to player-created golems, while
        // the other three conditions cancel for any golem.
        if (g.isPlayerCreated() && p.getUniqueId().equals(g.getSummoner()) || inDio(p) || !gioca(p)
                || perdonato(g, p)) e.setCancelled(true);
    }

    /** Bersaglio preso: comincia a seguirlo. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBersaglioPreso(EntityTargetLivingEntityEvent e) {
        if (!enabled || !(e.getEntity() instanceof IronGolem g) || !(e.getTarget() instanceof Player p)) return;
        if (!diDio(g)) stato(g, p);
    }

    // ------------------------------------------------------------------ utensili

    private static boolean diDio(Entity e) {
        return EPURAZIONE != null && e.getPersistentDataContainer().has(EPURAZIONE);
    }

    private boolean perdonato(IronGolem g, Player p) {
        Object[] o = perdono.get(g.getUniqueId());
        if (o == null) return false;
        // Expired entries are removed the first time they are read.
        if (System.currentTimeMillis() >= (long) o[1]) { perdono.remove(g.getUniqueId()); return false; }
        return p.getUniqueId().equals(o[0]);
    }

    /** Golem costruito senza evocatore: gli assegna il giocatore piu' vicino entro 8 blocchi. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCostruito(CreatureSpawnEvent e) {
        if (e.getSpawnReason() != CreatureSpawnEvent.SpawnReason.BUILD_IRONGOLEM) return;
        if (!(e.getEntity() instanceof IronGolem g)) return;
        if (g.getSummoner() != null) return;
        Player costruttore = null;
        // Squared distance; 64 matches the 8-block search radius.
        double meglio = 8 * 8;
        for (Player p : g.getWorld().getNearbyPlayers(g.getLocation(), 8)) {
            double d = p.getLocation().distanceSquared(g.getLocation());
            if (d < meglio) { meglio = d; costruttore = p; }
        }
        if (costruttore != null) g.setSummoner(costruttore.getUniqueId());
    }

    private static Player giocatore(Entity e) {
        if (e instanceof Player p) return p;
        if (e instanceof Projectile pr && pr.getShooter() instanceof Player p) return p;
        return null;
    }

    private static boolean gioca(Player p) {
        GameMode gm = p.getGameMode();
        return gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE;
    }

    private void traccia(String msg) {
        if (DEBUG) plugin.getLogger().info("[golem] " + msg);
    }

    private boolean inDio(Player p) {
        return plugin.limbo != null && !plugin.limbo.dioAttivita(p.getUniqueId()).isEmpty();
    }

    private boolean irraggiungibile(IronGolem g) {
        Stato s = attivi.get(g.getUniqueId());
        return s != null && s.irraggiungibileDa > 0
                && System.currentTimeMillis() - s.irraggiungibileDa >= irraggiungibileMillis;
    }

    private Stato stato(IronGolem g, Player p) {
        Stato s = attivi.computeIfAbsent(g.getUniqueId(), k -> new Stato());
        // Switching target resets the unreachable timer and assumes a path exists again.
        if (!p.getUniqueId().equals(s.bersaglio)) {
            s.bersaglio = p.getUniqueId();
            s.irraggiungibileDa = 0;
            s.strada = true;
        }
        // The first place a golem was seen stays its home for the whole chase.
        case_.putIfAbsent(g.getUniqueId(), g.getLocation());
        perdono.remove(g.getUniqueId());
        raggio(g, s, true);
        acqua(g, true);
        return s;
    }

    /** Da inseguitore si muove in acqua come a terra. */
    private static void acqua(IronGolem g, boolean bagna) {
        AttributeInstance a = g.getAttribute(Attribute.WATER_MOVEMENT_EFFICIENCY);
        if (a == null || ACQUA == null) return;
        boolean applicato = a.getModifier(ACQUA) != null;
        // Touches the attribute only on a change of state, so repeated calls are cheap and never
        // stack modifiers.
        if (bagna == applicato) return;
        a.removeModifier(ACQUA);
        if (bagna) a.addTransientModifier(new AttributeModifier(ACQUA, 1.0,
                AttributeModifier.Operation.ADD_NUMBER));
    }

    /** Alza il raggio d'inseguimento fino alla distanza di abbandono, o lo riporta normale. */
    private void raggio(IronGolem g, Stato s, boolean esteso) {
        if (INSEGUIMENTO == null) return;
        AttributeInstance a = g.getAttribute(Attribute.FOLLOW_RANGE);
        // Same idea: nothing to do when the modifier already matches the requested state.
        if (a == null || esteso == (a.getModifier(INSEGUIMENTO) != null)) return;
        a.removeModifier(INSEGUIMENTO);
        double riferimento = a.getBaseValue();
        // The range is only extended when the abandon distance exceeds the base follow range;
        // raggioAlzato is set either way.
        if (esteso && abbandono - riferimento > 0)
            a.addTransientModifier(new AttributeModifier(INSEGUIMENTO, abbandono - riferimento,
                    AttributeModifier.Operation.ADD_NUMBER));
        s.raggioAlzato = esteso;
    }

    // ------------------------------------------------------------------ ricerca

    /** Offesa a un golem o a un paesano: il giocatore diventa ricercato e i golem vicini accorrono. */
    private void offesa(Player p, Location dove) {
        if (!ricerca) return;
        long ora = System.currentTimeMillis();
        Ricercato r = ricercati.get(p.getUniqueId());
        if (r == null) {
            r = new Ricercato();
            r.inizio = ora;
            ricercati.put(p.getUniqueId(), r);
            p.sendActionBar(Lang.c(p, "golem.hunted"));
        }
        r.visto = ora;
        // Al piu' una chiamata al secondo.
        if (ora - r.ultimaChiamata >= 1_000) {
            r.ultimaChiamata = ora;
            chiama(dove, p);
        }
    }

    /** Aizza contro il bersaglio i golem non costruiti piu' vicini entro il raggio di chiamata. */
    private void chiama(Location dove, Player bersaglio) {
        if (chiamata <= 0) return;
        final double cq = chiamata * chiamata;
        // The box query is a cube, so the filter trims it to the sphere of radius chiamata.
        List<Entity> pool = new ArrayList<>(dove.getWorld().getNearbyEntities(dove, chiamata, chiamata,
                chiamata, e -> e instanceof IronGolem gg && !gg.isPlayerCreated() && !diDio(e)
                        && e.getLocation().distanceSquared(dove) <= cq));
        // Sorting is needed only when there are more candidates than CHIAMATI.
        if (pool.size() > CHIAMATI) pool.sort(
                Comparator.comparingDouble(e -> e.getLocation().distanceSquared(dove)));
        for (int i = 0; i < Math.min(CHIAMATI, pool.size()); i++) {
            arrabbia((IronGolem) pool.get(i), bersaglio);
        }
    }

    /**
     * Mette il golem sulle tracce del giocatore, a meno che non stia gia' inseguendo un altro
     * ricercato a portata. Un golem costruito prolunga solo la rabbia verso il suo bersaglio.
     */
    void arrabbia(IronGolem g, Player p) {
        if (!enabled || !g.isValid() || !gioca(p)) return;
        if (diDio(g)) return;
        if (inDio(p)) return;
        if (g.isPlayerCreated()) {
            Stato s = attivi.get(g.getUniqueId());
            if (s != null && s.costruito && p.getUniqueId().equals(s.bersaglio))
                s.rabbiaFino = Math.max(s.rabbiaFino, System.currentTimeMillis() + 10_000);
            return;
        }
        Stato s = attivi.get(g.getUniqueId());
        if (s != null && s.bersaglio != null && !s.bersaglio.equals(p.getUniqueId())) {
            // Resta sul bersaglio attuale se e' ancora ricercato, in piedi e a portata.
            Player attuale = Bukkit.getPlayer(s.bersaglio);
            // A golem stays on its current target while that player is still wanted, not downed,
            // in the same world and within abandon distance.
            if (attuale != null && attuale.getWorld() == g.getWorld() && ricercato(attuale)
                    && !plugin.aTerra().isDowned(attuale)
                    && attuale.getLocation().distanceSquared(g.getLocation()) <= abbandono * abbandono) return;
        }
        stato(g, p);
        if (g.getTarget() != p) g.setTarget(p);
    }

    /** Un golem costruito si arrabbia con chi lo colpisce per rabbiaCostruitoMillis. */
    private void arrabbiaCostruito(IronGolem g, Player p) {
        Stato s = stato(g, p);
        s.costruito = true;
        s.rabbiaFino = System.currentTimeMillis() + rabbiaCostruitoMillis;
    }

    /**
     * Livello della caccia per questo golem e giocatore: il livello globale piu' uno per ogni altro
     * ricercato entro 32 blocchi, fino a livelloMax. I golem costruiti restano a 1.
     */
    private int livello(LivingEntity g, Player p) {
        if (g instanceof IronGolem ig && ig.isPlayerCreated()) return 1;
        Ricercato r = ricercati.get(p.getUniqueId());
        // Players who are not wanted, or who are paused, always fight at level 1.
        if (r == null || r.pausa) return 1;
        int n = livelloGlobale;
        for (Map.Entry<UUID, Ricercato> e : ricercati.entrySet()) {
            if (e.getKey().equals(p.getUniqueId()) || e.getValue().pausa) continue;
            Player altro = Bukkit.getPlayer(e.getKey());
            // 1024 = 32², the 32-block radius. Example: global level 2 plus two other wanted
            // players nearby gives 4, capped at livelloMax.
            if (altro != null && altro.getWorld() == g.getWorld()
                    && altro.getLocation().distanceSquared(g.getLocation()) <= 1024) n++;
        }
        return Math.min(livelloMax, n);
    }

    /** Ricercato e non in pausa. */
    private boolean ricercato(Player p) {
        Ricercato r = ricercati.get(p.getUniqueId());
        return r != null && !r.pausa;
    }

    /**
     * Giro periodico dei ricercati: pausa chi e' in limbo, dimentica chi non si vede da troppo,
     * fa salire il livello col tempo e, oltre il livello massimo, azzera tutta la caccia.
     */
    void giroRicercati() {
        if (ricercati.isEmpty()) return;
        long ora = System.currentTimeMillis();
        int max = 1;
        boolean reset = false;
        // Hunt length at which the whole hunt resets: crescitaDopo plus one crescitaOgni per level
        // above 1. Defaults: 10 + 5·3 = 25 minutes.
        long durataMax = crescitaDopo + (livelloMax - 1) * crescitaOgni;
        Iterator<Map.Entry<UUID, Ricercato>> it = ricercati.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Ricercato> e = it.next();
            Ricercato r = e.getValue();
            Player p = Bukkit.getPlayer(e.getKey());
            if (p != null && inDio(p)) {
                if (!r.pausa) {
                    r.pausa = true;
                    r.pausaDa = ora;
                    // Chasers drop the player but do not go home (false), and forgiveness is still
                    // recorded.
                    lascia(e.getKey(), false);
                }
                continue;
            }
            if (r.pausa) {
                // Tornato dal limbo: il tempo passato in pausa non conta.
                if (p == null) { r.pausa = false; continue; }
                // Shift both timestamps by the pause length, so time in limbo neither erases the
                // memory nor raises the level.
                long durata = ora - r.pausaDa;
                r.visto += durata;
                r.inizio += durata;
                r.pausa = false;
            }
            if (ora - r.visto > ricordoMillis) {
                it.remove();
                if (p != null) p.sendActionBar(Lang.c(p, "golem.forgotten"));
                lascia(e.getKey(), true);
                continue;
            }
            // Offline players keep their entry but neither escalate nor raise livelloGlobale.
            if (p == null) continue;
            long durata = ora - r.inizio;
            // With livelloMax 1 the hunt never resets. The break leaves later entries unprocessed
            // this round; azzeraTutto clears them anyway.
            if (durata >= durataMax && livelloMax > 1) { reset = true; break; }
            // Level 1 until crescitaDopo, then 2 plus one per crescitaOgni, capped at livelloMax.
            // Defaults: 10 min → 2, 13 → 3, 22 → 6, then reset at 25.
            int lv = durata < crescitaDopo ? 1
                    : (int) Math.min(livelloMax, 2 + (durata - crescitaDopo) / crescitaOgni);
            if (lv > r.livello) p.sendActionBar(Lang.c(p, "golem.level-up", "level", lv));
            r.livello = lv;
            max = Math.max(max, lv);
            if (gioca(p) && !plugin.aTerra().isDowned(p)) guardato(p, r, ora);
        }
        // The global level is the highest individual level seen this round, never below 1.
        livelloGlobale = max;
        if (reset) azzeraTutto();
    }

    /**
     * I tre paesani o golem non costruiti piu' vicini che vedono il ricercato ne rinnovano il
     * ricordo: i golem lo attaccano, il primo paesano chiama i golem vicini.
     */
    private void guardato(Player p, Ricercato r, long ora) {
        final double vq = vista * vista;
        Location al = p.getLocation();
        List<LivingEntity> testimoni = new ArrayList<>();
        for (Entity e : p.getNearbyEntities(vista, vista, vista)) {
            if (e instanceof AbstractVillager
                    || (e instanceof IronGolem gg && !gg.isPlayerCreated() && !diDio(e))) {
                // The cast holds because both accepted types are LivingEntity.
                if (e.getLocation().distanceSquared(al) <= vq) testimoni.add((LivingEntity) e);
            }
        }
        if (testimoni.isEmpty()) return;
        testimoni.sort(Comparator.comparingDouble(e -> e.getLocation().distanceSquared(al)));
        // Only the three nearest are tested. Every one that sees the player renews the sighting;
        // the first villager that sees them calls golems and ends the scan.
        for (int i = 0; i < Math.min(3, testimoni.size()); i++) {
            LivingEntity a = testimoni.get(i);
            if (!a.hasLineOfSight(p)) continue;
            r.visto = ora;
            if (!(a instanceof IronGolem nemico)) {
                chiama(a.getLocation(), p);
                return;
            }
            arrabbia(nemico, p);
        }
    }

    /** Tutti i golem che inseguono il giocatore lo mollano. */
    private void lascia(UUID id, boolean torna) {
        for (Iterator<Map.Entry<UUID, Stato>> i = attivi.entrySet().iterator(); i.hasNext();) {
            Map.Entry<UUID, Stato> e = i.next();
            if (!id.equals(e.getValue().bersaglio)) continue;
            // For an unloaded golem only the home entry is dropped.
            if (Bukkit.getEntity(e.getKey()) instanceof IronGolem g) {
                if (g.getTarget() instanceof Player t && t.getUniqueId().equals(id)) g.setTarget(null);
                libera(g, e.getValue(), torna);
            } else case_.remove(e.getKey());
            i.remove();
        }
    }

    private void azzeraTutto() {
        for (UUID id : new ArrayList<>(ricercati.keySet())) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) p.sendActionBar(Lang.c(p, "golem.forgotten"));
            lascia(id, true);
        }
        ricercati.clear();
        livelloGlobale = 1;
        plugin.getLogger().info(Lang.t(null, "golem.log-reset"));
    }

    private void libera(IronGolem g, Stato s, boolean torna) {
        raggio(g, s, false);
        acqua(g, false);
        // Un golem che molla un bersaglio ci ricasca: per un po' passa oltre.
        if (s.bersaglio != null)
            perdono.put(g.getUniqueId(), new Object[]{s.bersaglio, System.currentTimeMillis() + PERDONO_MILLIS});
        // Expired forgiveness is swept only once the map passes 512 entries.
        if (perdono.size() > 512) perdono.values().removeIf(v -> System.currentTimeMillis() >= (long) v[1]);
        Location casa = case_.remove(g.getUniqueId());
        if (!torna || casa == null || !casa.isWorldLoaded()) return;
        // Returns home only within the same world and beyond 16 blocks (256 = 16²).
        if (casa.getWorld() == g.getWorld() && casa.distanceSquared(g.getLocation()) > 256) {
            // Lontano da casa oltre 16 blocchi: ci torna in teletrasporto.
            g.teleportAsync(casa);
        }
    }

    // ------------------------------------------------------------------ cuore del giro

    /** Giro periodico dei golem in caccia. */
    void giro() {
        if (attivi.isEmpty()) return;
        long ora = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Stato>> it = attivi.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Stato> e = it.next();
            Stato s = e.getValue();
            // State is dropped for golems that are gone or invalid, and for every golem once the
            // module is disabled.
            if (!(Bukkit.getEntity(e.getKey()) instanceof IronGolem g) || !g.isValid() || !enabled) {
                case_.remove(e.getKey());
                it.remove();
                continue;
            }
            Player p = s.bersaglio == null ? null : Bukkit.getPlayer(s.bersaglio);
            boolean vivo = p != null && p.isOnline() && !p.isDead()
                    && p.getWorld() == g.getWorld() && gioca(p);
            // A downed target freezes the chase: no release and no action this round.
            if (vivo && plugin.aTerra().isDowned(p)) continue;
            boolean dio = vivo && inDio(p);
            // Built golems chase only until their anger expires. Others chase while the player is
            // wanted or still their vanilla target.
            boolean attivo = !vivo || dio ? false
                    : s.costruito ? ora < s.rabbiaFino
                    : ricercato(p) || g.getTarget() == p;
            if (!attivo) {
                if (p != null && g.getTarget() == p) g.setTarget(null);
                // Golems whose target went into limbo stay where they are.
                libera(g, s, !dio);
                it.remove();
                continue;
            }
            Location dove = g.getLocation();
            Location mira = p.getLocation();
            double dx = mira.getX() - dove.getX();
            double dz = mira.getZ() - dove.getZ();
            double dist = Math.sqrt(dx * dx + dz * dz);
            double dy = mira.getY() - dove.getY();
            Vector adesso = mira.toVector();
            // The movement since the previous round, scaled by 0.1. This is a per-tick step only
            // when rounds are ten ticks apart. The first round has no previous position and yields
            // zero.
            s.passo = s.ultimaPos == null ? new Vector() : adesso.clone().subtract(s.ultimaPos).multiply(0.1);
            s.ultimaPos = adesso;
            if (s.ancora == null || s.ancora.getWorld() != mira.getWorld()
                    || s.ancora.distanceSquared(mira) > 1.5 * 1.5) {
                s.ancora = mira.clone();
                s.ancoraDa = ora;
            }

            // In acqua nuota verso il bersaglio; dopo 5 secondi lo si riporta all'asciutto vicino a lui.
            if (g.isInWater()) {
                if (s.bagnatoDa == 0) s.bagnatoDa = ora;
                // Swims only toward a target at least 0.6 blocks higher, or while fully submerged,
                // and within 16 blocks horizontally.
                if ((dy > 0.6 || g.isUnderWater()) && dist <= 16) {
                    Vector verso = new Vector(dx, 0, dz);
                    if (verso.lengthSquared() > 1.0E-6) verso.normalize().multiply(0.55);
                    g.setVelocity(verso.setY(g.isUnderWater() ? 0.9 : 0.6));
                }
                // After 5 s in water the golem is moved to dry ground near the target. With no dry
                // spot found it tries again next round.
                if (ora - s.bagnatoDa > 5_000) {
                    Location fuori = asciutto(mira);
                    if (fuori != null) {
                        g.teleport(fuori);
                        s.bagnatoDa = 0;
                        if (DEBUG) traccia("fuori dall'acqua vicino a " + p.getName());
                    }
                }
            } else s.bagnatoDa = 0;

            // Oltre la distanza di abbandono molla.
            if (dove.distanceSquared(mira) > abbandono * abbandono) {
                g.setTarget(null);
                libera(g, s, true);
                it.remove();
                continue;
            }

            // Built golems get no vanilla target; pugno drives them instead.
            if (!s.costruito && g.getTarget() != p) g.setTarget(p);
            if (s.costruito) pugno(e.getKey(), g, s, p, ora, dist, dy);

            // Bersaglio in cima a una torre vicina: irraggiungibile subito. Altrimenti si chiede un percorso.
            boolean sopra = dy >= 2 && dy <= torreAltezza && dist <= torreRaggio;
            // Within 2.2 blocks horizontally and less than 2 vertically the target counts as
            // reachable without pathfinding.
            if (dist <= 2.2 && Math.abs(dy) < 2) s.strada = true;
            else if (sopra) {
                s.strada = false;
                // Backdated by irraggiungibileMillis so the golem counts as stuck at once. onDanno
                // then applies the reduced-damage fraction from this round on.
                if (s.irraggiungibileDa == 0) s.irraggiungibileDa = ora - irraggiungibileMillis;
            } else if (ora >= s.prossimaStrada) {
                // Path requests are limited to one every 2 s per golem and queued under a
                // per-golem key. The task runs later, so it checks validity again, and that the
                // golem is still chasing.
                s.prossimaStrada = ora + 2000;
                plugin.budget.accoda("golem:" + e.getKey(), () -> {
                    if (!g.isValid() || !p.isOnline() || g.getWorld() != p.getWorld()
                            || attivi.get(g.getUniqueId()) != s) return;
                    // The follow range is raised before the search so the pathfinder can reach as
                    // far as the abandon distance, then kept only if a path was found.
                    raggio(g, s, true);
                    Pathfinder.PathResult r = g.getPathfinder().findPath(p);
                    Location fine = r == null ? null : r.getFinalPoint();
                    // A path counts only if it ends within 2 blocks of the player.
                    s.strada = fine != null && fine.getWorld() == p.getWorld()
                            && fine.distanceSquared(p.getLocation()) <= 2 * 2;
                    raggio(g, s, s.strada);
                    if (DEBUG) traccia("strada verso " + p.getName() + ": " + s.strada);
                });
            }
            raggio(g, s, s.strada);
            if (s.strada) {
                if (DEBUG && s.irraggiungibileDa != 0) traccia("raggiungibile " + p.getName());
                s.irraggiungibileDa = 0;
                // Being reachable also drops any boulder that was winding up.
                s.carica = 0;
                continue;
            }

            if (s.irraggiungibileDa == 0) {
                s.irraggiungibileDa = ora;
                if (DEBUG) traccia("non raggiunge " + p.getName() + " (sopra " + sopra + ", oriz " + Math.round(dist) + ", dy " + Math.round(dy) + ")");
            }
            // Regeneration, boulders, breaking and leaps start only after being unreachable for
            // irraggiungibileMillis.
            boolean incastrato = ora - s.irraggiungibileDa >= irraggiungibileMillis;
            if (!incastrato) continue;

            // Da irraggiungibile si rigenera, lancia massi, demolisce e salta.
            if (rigenera > 0 && ora >= s.prossimaRigenera) {
                s.prossimaRigenera = ora + rigeneraMillis;
                AttributeInstance mx = g.getAttribute(Attribute.MAX_HEALTH);
                if (mx != null && g.getHealth() < mx.getValue())
                    g.setHealth(Math.min(mx.getValue(), g.getHealth() + rigenera));
            }
            if (s.carica > 0) {
                if (--s.carica == 0) {
                    lancia(g, p, s.passo);
                    if (DEBUG) traccia("masso verso " + p.getName());
                }
            } else if (massoRaggio > 0 && ora >= s.prossimoMasso && dist <= massoRaggio) {
                // Se e' stato colpito da poco lancia piu' spesso.
                s.prossimoMasso = ora + (ora - s.colpitoDa < 5_000 ? Math.min(massoMillis, massoAttaccatoMillis) : massoMillis);
                // Wind-up: the counter drops by one each round, and the boulder flies two rounds
                // after the swing.
                s.carica = 2;
                g.swingMainHand();
                g.getWorld().playSound(dove, Sound.ENTITY_IRON_GOLEM_ATTACK, SoundCategory.HOSTILE, 1.2f, 0.5f);
            }

            if (ora >= s.prossimoColpo) {
                s.prossimoColpo = ora + periodoColpi;
                if (sopra) colpoTorre(g, p);
                else if (dist >= 2 || dy < 2) breccia(g, p, dx, dz, dy);
            }

            // Salto sul tetto: bersaglio poco piu' in alto e fermo da un po', golem a terra e spazio libero sopra.
            if (saltoTetto > 0 && dy >= 2 && dy <= saltoTetto && dist <= saltoTettoRaggio
                    && ora >= s.prossimoSaltoTetto && ora - s.ancoraDa >= saltoTettoFermoMillis
                    && g.isOnGround() && libero(g, dy)) {
                s.prossimoSaltoTetto = ora + saltoTettoMillis;
                saltaSu(g, dx, dz, dist, dy);
                if (DEBUG) traccia("salto sul tetto verso " + p.getName() + " (dy " + Math.round(dy) + ", oriz " + Math.round(dist) + ")");
                // A roof leap skips the pit check this round.
                continue;
            }

            // Fermo da tempo in una buca con il bersaglio piu' in alto: balza fuori.
            boolean fermo = s.fermo != null && s.fermo.isWorldLoaded()
                    && s.fermo.getWorld() == dove.getWorld() && s.fermo.distanceSquared(dove) <= 0.5 * 0.5;
            // Still means within 0.5 blocks of the recorded spot. Any larger move restarts the
            // stall timer.
            if (!fermo) {
                s.fermo = dove;
                s.fermoDa = ora;
                continue;
            }
            if (balzoAltezza <= 0 || dy < 2 || ora - s.fermoDa < balzoMillis
                    || ora < s.prossimoBalzo || !inBuca(g)) continue;
            s.prossimoBalzo = ora + balzoMillis;
            // The stall timer restarts, so the next leap needs another full balzoMillis of
            // standing still.
            s.fermoDa = ora;
            Vector salto = new Vector(dx, 0, dz);
            if (salto.lengthSquared() > 1.0E-6) salto.normalize().multiply(0.3);
            // Upward speed 0.42 + 0.11 per block of configured height, capped at 1.4. The default
            // 4 gives 0.86.
            salto.setY(Math.min(1.4, 0.42 + 0.11 * balzoAltezza));
            g.setVelocity(salto);
            g.getWorld().playSound(dove, Sound.ENTITY_IRON_GOLEM_REPAIR, SoundCategory.HOSTILE, 1.0f, 0.6f);
        }
    }

    /** Golem costruito: pugno se il bersaglio e' a portata e in vista, altrimenti cammina verso di lui. */
    private void pugno(UUID id, IronGolem g, Stato s, Player p, long ora, double dist, double dy) {
        // Punch at 2.5 blocks horizontally, less than 2 vertically and in sight, at most every
        // 1250 ms. Damage falls back to 7.5 when there is no attack attribute.
        if (dist <= 2.5 && Math.abs(dy) < 2 && g.hasLineOfSight(p)) {
            if (ora < s.prossimoPugno) return;
            s.prossimoPugno = ora + 1250;
            AttributeInstance a = g.getAttribute(Attribute.ATTACK_DAMAGE);
            double danno = a == null ? 7.5 : a.getValue();
            g.swingMainHand();
            ferisci(p, danno, g, true);
            return;
        }
        if (ora < s.prossimoPasso) return;
        // Walking orders are limited to one per second and queued, so validity is checked again.
        s.prossimoPasso = ora + 1000;
        plugin.budget.accoda("golem-passo:" + id, () -> {
            if (!g.isValid() || !p.isOnline() || g.getWorld() != p.getWorld()) return;
            g.getPathfinder().moveTo(p);
        });
    }

    /** Bersaglio su una torre: rompe il blocco sotto i suoi piedi, se lo vede. */
    private void colpoTorre(IronGolem g, Player p) {
        Block piedi = sottoPiedi(p);
        // Tower mode also allows isolated blocks and village roofs.
        int forza = piedi == null ? 0 : rompibile(piedi, true);
        if (DEBUG) traccia("torre: sotto " + p.getName() + " "
                + (piedi == null ? "niente" : piedi.getType() + (forza != 0 ? " si rompe" : " duro")));
        if (forza != 0 && g.hasLineOfSight(p)) {
            g.swingMainHand();
            g.getWorld().playSound(g.getLocation(), Sound.ENTITY_IRON_GOLEM_ATTACK, SoundCategory.HOSTILE, 1f, 0.7f);
            rompi(g, piedi, forza == 2);
        }
    }

    /** Il blocco solido su cui poggia il giocatore, provando anche gli angoli del suo ingombro. */
    private static Block sottoPiedi(Player p) {
        Location l = p.getLocation();
        // Probes 0.2 and then 0.7 below the feet: the centre first, then the four corners 0.3 out,
        // which is the player's half-width.
        for (double dy : new double[]{0.2, 0.7}) {
            Block b = l.clone().subtract(0, dy, 0).getBlock();
            if (b.getType().isSolid()) return b;
            for (double[] d : new double[][]{{0.3, 0.3}, {-0.3, 0.3}, {0.3, -0.3}, {-0.3, -0.3}}) {
                Block c = l.clone().add(d[0], -dy, d[1]).getBlock();
                if (c.getType().isSolid()) return c;
            }
        }
        return null;
    }

    /**
     * Apre una breccia verso il bersaglio: scava sotto di se' se il bersaglio e' molto piu' in basso
     * e vicino, altrimenti rompe la parete alta 3 blocchi sul lato dominante.
     */
    private void breccia(IronGolem g, Player p, double dx, double dz, double dy) {
        Location dove = g.getLocation();
        World w = g.getWorld();
        int y0 = dove.getBlockY();
        // Cells covered by the golem's footprint of ±0.7 blocks.
        int x0 = floor(dove.getX() - 0.7), x1 = floor(dove.getX() + 0.7);
        int z0 = floor(dove.getZ() - 0.7), z1 = floor(dove.getZ() + 0.7);
        List<Block> fetta = new ArrayList<>();
        // Digs down only when the target is at least 2 blocks lower and within 3 blocks
        // horizontally (9 = 3²).
        if (dy <= -2 && dx * dx + dz * dz <= 9) {
            for (int x = x0; x <= x1; x++)
                for (int z = z0; z <= z1; z++) fetta.add(w.getBlockAt(x, y0 - 1, z));
        } else {
            // The 3-high wall starts one block up when the target is at least 1 block higher.
            int base = dy >= 1 ? y0 + 1 : y0;
            if (Math.abs(dx) >= Math.abs(dz)) {
                int x = dx > 0 ? x1 + 1 : x0 - 1;
                // The wall is always at least two cells wide, even when the footprint fits in one.
                for (int z = z0; z <= Math.max(z1, z0 + 1); z++)
                    for (int y = base; y < base + 3; y++) fetta.add(w.getBlockAt(x, y, z));
            } else {
                int z = dz > 0 ? z1 + 1 : z0 - 1;
                for (int x = x0; x <= Math.max(x1, x0 + 1); x++)
                    for (int y = base; y < base + 3; y++) fetta.add(w.getBlockAt(x, y, z));
            }
        }
        boolean svuotato = false;
        for (Block b : fetta) {
            if (b.isPassable()) continue;
            int forza = rompibile(b, false);
            if (forza != 0 && rompi(g, b, forza == 2)) svuotato = true;
        }
        if (DEBUG) traccia("breccia " + (svuotato ? "aperta" : "dura") + " verso " + p.getName() + " (" + fetta.size() + " celle)");
        if (!svuotato) return;
        g.swingMainHand();
        w.playSound(dove, Sound.ENTITY_ZOMBIE_BREAK_WOODEN_DOOR, SoundCategory.HOSTILE, 0.8f, 0.6f);
    }

    private static int floor(double d) {
        return (int) Math.floor(d);
    }

    /** Un punto asciutto tra 2 e 4 blocchi di distanza: pavimento solido e tre blocchi liberi sopra. */
    private static Location asciutto(Location around) {
        World w = around.getWorld();
        int cx = around.getBlockX(), y = around.getBlockY(), cz = around.getBlockZ();
        // Square rings at distance 2, 3, then 4, testing only each ring's border cells and floors
        // at y−1, y and y+1. The first match wins.
        for (int r = 2; r <= 4; r++) for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++) {
            if (Math.max(Math.abs(x), Math.abs(z)) != r) continue;
            for (int dy = -1; dy <= 1; dy++) {
                Block piano = w.getBlockAt(cx + x, y + dy - 1, cz + z);
                if (!piano.getType().isSolid()) continue;
                boolean libero = true;
                for (int h = 0; h < 3 && libero; h++) {
                    Block b = piano.getRelative(BlockFace.UP, 1 + h);
                    libero = b.isPassable() && !b.isLiquid();
                }
                // Returns the centre of the block above the floor.
                if (libero) return piano.getLocation().add(0.5, 1, 0.5);
            }
        }
        return null;
    }

    /** Nessun blocco solido sopra la testa del golem per l'altezza del salto. */
    private static boolean libero(IronGolem g, double dy) {
        Location l = g.getLocation();
        World w = g.getWorld();
        int x = l.getBlockX(), z = l.getBlockZ();
        int altezza = (int) Math.ceil(dy);
        // Checks the column from three blocks up, above the golem's body, through the jump height.
        for (int y = l.getBlockY() + 3; y <= l.getBlockY() + altezza + 3; y++)
            if (w.getBlockAt(x, y, z).getType().isSolid()) return false;
        return true;
    }

    /** Salto verso il bersaglio: spinta verticale per l'altezza, orizzontale tarata sul tempo di volo. */
    private static void saltaSu(IronGolem g, double dx, double dz, double dist, double dy) {
        // Vertical speed for dy plus 1.2 blocks with 0.08 gravity, raised 15% and capped at 1.6.
        // For dy = 3: sqrt(0.16 · 4.2) · 1.15 ≈ 0.94.
        double y = Math.min(1.6, Math.sqrt(2 * 0.08 * (dy + 1.2)) * 1.15);
        // Horizontal speed chosen so that, with the 0.91 per-tick drag, the golem covers dist
        // during the flight. Flight ticks are y/0.08 + 4 (at least 6), and the distance covered is
        // v·(1 − 0.91^n)/0.09. For y ≈ 0.943: n ≈ 15.8, the factor ≈ 8.6, so dist = 4 gives about
        // 0.47, capped at 1.2.
        double vOriz = Math.min(1.2, dist / ((1 - Math.pow(0.91, Math.max(6, y / 0.08 + 4))) / 0.09));
        // Near-zero distance gives a straight-up jump instead of dividing by zero.
        Vector slancio = dist < 0.001 ? new Vector() : new Vector(dx / dist * vOriz, 0, dz / dist * vOriz);
        slancio.setY(y);
        g.setVelocity(slancio);
        g.swingMainHand();
        g.getWorld().playSound(g.getLocation(), Sound.ENTITY_IRON_GOLEM_REPAIR, SoundCategory.HOSTILE, 1.2f, 0.5f);
    }

    /** In una buca: almeno tre lati chiusi per due blocchi d'altezza. */
    private static boolean inBuca(IronGolem g) {
        Location l = g.getLocation();
        World w = g.getWorld();
        int x0 = floor(l.getX() - 0.7), x1 = floor(l.getX() + 0.7);
        int z0 = floor(l.getZ() - 0.7), z1 = floor(l.getZ() + 0.7);
        int lati = 0;
        // Four bands just outside the footprint, one per side. A side is closed if both levels y+1
        // and y+2 contain a solid block; three closed sides make a pit.
        int[][] fasce = {{x0 - 1, x0 - 1, z0, z1}, {x1 + 1, x1 + 1, z0, z1}, {x0, x1, z0 - 1, z0 - 1}, {x0, x1, z1 + 1, z1 + 1}};
        for (int[] f : fasce) {
            boolean piena = true;
            for (int y = l.getBlockY() + 1; y <= l.getBlockY() + 2 && piena; y++) piena = pieno(w, f[0], f[1], y, f[2], f[3]);
            if (piena) lati++;
        }
        return lati >= 3;
    }

    private static boolean pieno(World w, int x0, int x1, int y, int z0, int z1) {
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++)
                if (w.getBlockAt(x, y, z).getType().isSolid()) return true;
        return false;
    }

    /**
     * 0 non si rompe, 1 si rompe senza drop, 2 si rompe lasciando i drop (letti, blocchi isolati
     * sotto una torre, blocchi dei villaggi).
     */
    private int rompibile(Block b, boolean torre) {
        Material t = b.getType();
        if (t.isAir() || b.isLiquid() || INTOCCABILI.contains(t)) return 0;
        boolean letto = Tag.BEDS.isTagged(t);
        // plugin.rompibile gives 1 (no drops). Otherwise beds, isolated tower blocks and village
        // blocks give 2; anything else gives 0.
        int forza = plugin.rompibile(b) ? 1 : (letto || (torre && isolato(b))
                || ((villaggi || (torre && torreVillaggi)) && inVillaggio(b))) ? 2 : 0;
        if (forza == 0) return 0;
        // I blocchi con contenuto (forzieri, insegne, ...) non si toccano, salvo i letti.
        if (!letto && b.getState(false) instanceof TileState) return 0;
        // The world's bottom layer, blocks already refused by an event, and protected locations
        // are never broken.
        return plugin.nonRifiutato(b) && b.getY() > b.getWorld().getMinHeight()
                && !plugin.protetta(b.getLocation()) ? forza : 0;
    }

    /** Nessun blocco solido sui quattro lati. */
    private static boolean isolato(Block b) {
        for (BlockFace f : new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST})
            if (b.getRelative(f).getType().isSolid()) return false;
        return true;
    }

    /** Il blocco sta dentro un pezzo di una struttura da villaggio (riquadri in cache per chunk). */
    private boolean inVillaggio(Block b) {
        // Chunk coordinates by arithmetic shift: x = 33 → 2, x = −1 → −1.
        String k = b.getWorld().getName() + ":" + (b.getX() >> 4) + ":" + (b.getZ() >> 4);
        List<BoundingBox> bb = villaggiChunk.get(k);
        if (bb == null) {
            bb = new ArrayList<>();
            for (GeneratedStructure s : b.getChunk().getStructures()) {
                if (!VILLAGGI.contains(s.getStructure())) continue;
                for (StructurePiece p : s.getPieces()) bb.add(p.getBoundingBox());
            }
            // The cache is cleared wholesale past 4096 chunks; load clears it too.
            if (villaggiChunk.size() > 4096) villaggiChunk.clear();
            villaggiChunk.put(k, bb);
        }
        for (BoundingBox box : bb)
            if (box.contains(b.getX() + 0.5, b.getY() + 0.5, b.getZ() + 0.5)) return true;
        return false;
    }

    /** @return true se il blocco e' stato rotto (gli altri plugin possono annullare l'evento) */
    private boolean rompi(LivingEntity golem, Block b, boolean conDrop) {
        // Other plugins may cancel the break; a refused block is recorded through rifiuta.
        EntityChangeBlockEvent e = new EntityChangeBlockEvent(golem, b, Material.AIR.createBlockData());
        Bukkit.getPluginManager().callEvent(e);
        if (e.isCancelled()) { plugin.rifiuta(b); return false; }
        b.getWorld().playEffect(b.getLocation(), Assedio.ROTTURA, b.getBlockData());
        if (conDrop) {
            Location c = b.getLocation().add(0.5, 0.5, 0.5);
            // Drops are read before the block is set to air.
            for (ItemStack d : b.getDrops()) b.getWorld().dropItemNaturally(c, d);
        }
        b.setType(Material.AIR);
        plugin.dopoRottura(b);
        return true;
    }

    // ------------------------------------------------------------------ massi

    /** Giocatore colpibile dai massi: in gioco, vivo, non a terra e non in limbo. */
    private boolean bersaglioMasso(Player p) {
        return gioca(p) && !p.isDead() && !plugin.aTerra().isDowned(p) && !inDio(p);
    }

    /**
     * Lancia un masso in parabola verso il petto del bersaglio. Al secondo passo la mira si
     * sposta dove il bersaglio sara' dopo il tempo di volo, entro massoAnticipo blocchi.
     */
    private void lancia(IronGolem g, Player bersaglio, Vector passo) {
        Location partenza = g.getLocation().add(0, 2.2, 0);
        Location mira = bersaglio.getLocation().add(0, 1, 0);
        double tVolo = 0, vSu = 0, dx = 0, dy = 0, dz = 0;
        for (int giro = 0; giro < 2; giro++) {
            dx = mira.getX() - partenza.getX();
            dz = mira.getZ() - partenza.getZ();
            double oriz = Math.sqrt(dx * dx + dz * dz);
            dy = mira.getY() - partenza.getY();
            double salita = Math.max(dy, 0) + 2;
            vSu = Math.sqrt(2 * G * salita);
            // Ballistic solve with gravity G per tick. The apex is 2 blocks above the higher end,
            // so vSu = sqrt(2·G·salita), and tVolo is the time to rise and then fall to dy. For dy
            // = 0: salita = 2, vSu ≈ 0.447 and tVolo ≈ 17.9 ticks, so a 16-block throw moves about
            // 0.89 blocks per tick.
            tVolo = (vSu + Math.sqrt(Math.max(0, vSu * vSu - 2 * G * dy))) / G;
            // Troppo veloce in orizzontale: si allunga il volo e si ricalcola la spinta verticale.
            if (oriz / tVolo > VELOCITA_MASSO) {
                // If the arc would exceed VELOCITA_MASSO horizontally, stretch the flight to oriz
                // / 0.9 ticks (at least 6). Then solve dy = vSu·t − G·t²/2 for the vertical speed.
                tVolo = Math.max(6, oriz / VELOCITA_MASSO);
                vSu = (dy + 0.5 * G * tVolo * tVolo) / tVolo;
            }
            // The second pass re-solves the arc for the led aim point. The lead is only applied on
            // the first pass, and only when there is a step estimate and a positive lead limit.
            if (giro == 1 || passo == null || massoAnticipo <= 0) break;
            Vector anticipo = passo.clone().setY(0).multiply(tVolo);
            // A lead under 0.5 blocks (squared 0.25) keeps the original aim.
            if (anticipo.lengthSquared() < 0.25) break; // fermo o quasi: niente da anticipare
            if (anticipo.length() > massoAnticipo) anticipo.normalize().multiply(massoAnticipo);
            mira.add(anticipo);
        }
        // Velocity per tick; volo adds it to the position each tick and then subtracts G.
        Vector vel = new Vector(dx / tVolo, vSu, dz / tVolo);
        BlockDisplay corpo = g.getWorld().spawn(partenza, BlockDisplay.class, d -> {
            d.setBlock(Material.COBBLESTONE.createBlockData());
            d.setTransformation(new Transformation(new Vector3f(-0.35f, -0.35f, -0.35f), new AxisAngle4f(),
                    new Vector3f(0.7f, 0.7f, 0.7f), new AxisAngle4f()));
            d.setTeleportDuration(1);
            d.setPersistent(false);
        });
        Masso m = new Masso();
        m.corpo = corpo;
        m.pos = partenza.toVector();
        m.vel = vel;
        m.golem = g.getUniqueId();
        m.livello = livello(g, bersaglio);
        massi.add(m);
        g.getWorld().playSound(partenza, Sound.ENTITY_SNOWBALL_THROW, SoundCategory.HOSTILE, 1.2f, 0.4f);
        if (compitoMassi == null) compitoMassi = Bukkit.getScheduler()
                .runTaskTimer(plugin, plugin.tempi.misura("golem massi", this::volo), 1, 1);
    }

    private void volo() {
        Iterator<Masso> it = massi.iterator();
        while (it.hasNext()) {
            Masso m = it.next();
            // A boulder lives at most 80 ticks.
            if (!m.corpo.isValid() || ++m.vita > 80) {
                m.corpo.remove();
                it.remove();
                continue;
            }
            World w = m.corpo.getWorld();
            // Raycast lungo il passo di questo tick: giocatori colpibili o blocchi.
            double passo = m.vel.length();
            // Raycast over exactly this tick's step, with fluids ignored and a 0.4-wide ray. Only
            // players that boulders can hit are tested.
            RayTraceResult r = passo < 1.0E-6 ? null
                    : w.rayTrace(m.pos.toLocation(w), m.vel.clone().normalize(), passo,
                            FluidCollisionMode.NEVER, true, 0.4,
                            ent -> ent instanceof Player q && bersaglioMasso(q));
            if (r != null) {
                if (r.getHitEntity() instanceof Player p) diretto(m, p);
                else impatto(m, r.getHitPosition(), r.getHitBlock(), r.getHitBlockFace());
                m.corpo.remove();
                it.remove();
                continue;
            }
            // Move first, then apply gravity, matching the arc solved in lancia.
            m.pos.add(m.vel);
            m.vel.setY(m.vel.getY() - G);
            m.corpo.teleport(m.pos.toLocation(w));
        }
        // The timer stops once no boulder is in flight and is started again by lancia.
        if (massi.isEmpty() && compitoMassi != null) {
            compitoMassi.cancel();
            compitoMassi = null;
        }
    }

    private void diretto(Masso m, Player p) {
        if (DEBUG) traccia("masso: colpito " + p.getName() + " dopo " + m.vita + " tick");
        Entity golem = Bukkit.getEntity(m.golem);
        Vector spinta = m.vel.clone().setY(0);
        // The push follows the boulder's horizontal direction at VELOCITA_MASSO, with 0.45 up, and
        // only if the hit landed.
        if (spinta.lengthSquared() > 1.0E-6) spinta.normalize().multiply(VELOCITA_MASSO);
        if (ferisci(p, massoDanno * m.livello, golem, false)) p.setVelocity(spinta.setY(0.45));
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_IRON_GOLEM_HURT, SoundCategory.HOSTILE, 1f, 0.5f);
    }

    private void impatto(Masso m, Vector pto, Block b, BlockFace faccia) {
        if (DEBUG) traccia("masso: impatto su " + (b == null ? "?" : b.getType() + " " + b.getX() + " " + b.getY() + " " + b.getZ()) + " " + faccia + " dopo " + m.vita + " tick");
        World w = m.corpo.getWorld();
        Entity golem = Bukkit.getEntity(m.golem);
        // Solo sulle pareti laterali rompe i blocchi piu' vicini al punto d'impatto.
        boolean parete = faccia == BlockFace.NORTH || faccia == BlockFace.SOUTH
                || faccia == BlockFace.EAST || faccia == BlockFace.WEST;
        // Only side faces break blocks, and only while the golem is loaded, since the break event
        // needs it as the entity.
        if (b != null && parete && massoBlocchi > 0 && golem instanceof LivingEntity gv) {
            List<Block> celle = new ArrayList<>();
            // The 3×2×3 cells around the hit block, itself and one layer up, broken nearest-first
            // up to massoBlocchi.
            for (int dx = -1; dx <= 1; dx++) for (int dy = 0; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++) celle.add(b.getRelative(dx, dy, dz));
            celle.sort(Comparator.comparingDouble(c -> c.getLocation().add(0.5, 0.5, 0.5)
                    .toVector().distanceSquared(pto)));
            int n = 0;
            for (Block c : celle) {
                if (n >= massoBlocchi) break;
                if (c.isPassable()) continue;
                int forza = rompibile(c, false);
                if (forza != 0 && rompi(gv, c, forza == 2)) n++;
            }
        }
        Location dove = pto.toLocation(w);
        w.playSound(dove, Sound.ENTITY_GENERIC_EXPLODE, SoundCategory.HOSTILE, 0.5f, 1.6f);
        if (massoSchizzo > 0 && massoSchizzoRaggio > 0) {
            for (Player q : w.getNearbyPlayers(dove, massoSchizzoRaggio))
                if (bersaglioMasso(q)) ferisci(q, massoSchizzo * m.livello, golem, false);
        }
    }

    /**
     * Infligge il danno a nome della sorgente, se ancora valida. Con urto, un colpo andato a segno
     * solleva anche il giocatore.
     * @return true se vita e assorbimento sono calati
     */
    private boolean ferisci(Player p, double danno, Entity sorgente, boolean conUrto) {
        double hp = p.getHealth() + p.getAbsorptionAmount();
        // Only the no-knock-up path is marked as ours, so a built golem's punch still passes
        // through onColpo. livello returns 1 for player-created golems anyway. The finally block
        // clears the flag even if damage throws.
        nostroDanno = !conUrto;
        try {
            if (sorgente != null && sorgente.isValid()) p.damage(danno, sorgente);
            else p.damage(danno);
        } finally {
            nostroDanno = false;
        }
        // Success means health plus absorption actually dropped. A cancelled or fully negated hit
        // returns false, and no knockback is applied.
        boolean colpito = p.getHealth() + p.getAbsorptionAmount() < hp;
        if (conUrto && colpito) p.setVelocity(p.getVelocity().setY(0.4));
        return colpito;
    }
}
