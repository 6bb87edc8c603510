package it.f66.assedio;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Fluid;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Il /back dopo la morte e /trova. Alla morte si cerca un posto sicuro da cui tornare, scelto per
 * come si è morti e per dove (in superficie o sotto terra), e lo si scrive come ultima posizione di
 * EssentialsX. /trova elenca direzione, distanza e quota delle proprie casse della morte.
 */
final class Ritorno implements Listener, TabExecutor {

  /** Aria o blocco passabile innocuo. */
  static final int LIBERO = 0;
  /** Blocco pieno su cui si può stare. */
  static final int PAVIMENTO = 1;
  /** Lava. */
  static final int LAVA = 2;
  /** Fluidi, insidie, chunk non caricati e ogni altro blocco. */
  static final int ALTRO = 3;

  /** Nessuna quota sicura. */
  static final int NESSUNA = Integer.MIN_VALUE;

  /** Morte per l'ambiente. */
  static final int AMBIENTE = 0;
  /** Morte per un mob. */
  static final int MOB = 1;

  /** Morte per mano di un giocatore: /back può dover aspettare. */
  static final int GIOCATORE = 2;

  /** Sotto terra si torna sulle orme. */
  private static final int ORME = 0;
  /** Sotto terra si torna in un punto a caso lì vicino, poi sulle orme. */
  private static final int VICINO = 1;
  /** Sotto terra si torna all'ultimo imbocco, poi sulle orme. */
  private static final int IMBOCCO = 2;
  /** Sotto terra si torna in superficie. */
  private static final int SOPRA = 3;

  /** Quota di un candidato che parte dalla superficie. */
  private static final int IN_SUPERFICIE = Integer.MAX_VALUE;

  /** Dopo mezz'ora una morte si dimentica, se il giocatore non è nel limbo. */
  private static final long SCADE_MILLIS = 30L * 60_000L;

  /** Per quanto un /back chiesto vale per il teletrasporto che segue. */
  private static final long CHIESTO_MILLIS = 60_000L;

  /** Per quanto /back aspetta che la ricerca finisca. */
  private static final long RICERCA_MAX_MILLIS = 10_000L;

  /** I nomi del comando /back. */
  private static final Set<String> BACK = Set.of("back", "eback", "return", "ereturn");

  /** Blocchi passabili in cui non si arriva. */
  private static final Set<Material> INSIDIE = Set.of(Material.FIRE, Material.SOUL_FIRE,
    Material.POWDER_SNOW, Material.COBWEB, Material.SWEET_BERRY_BUSH, Material.WITHER_ROSE,
    Material.NETHER_PORTAL, Material.END_PORTAL, Material.END_GATEWAY);

  /** Il tipo di una cella del mondo: LIBERO, PAVIMENTO, LAVA o ALTRO. */
  interface Celle {
    int tipo(int x, int y, int z);
  }

  /** Si sta in piedi qui: due celle libere, pavimento sotto, niente lava sopra la testa o accanto. */
  static boolean sicuro(Celle celle, int x, int y, int z) {
    // Feet and head must be free and the block below must be floor. Directly above the head only
    // lava is refused.
    if (celle.tipo(x, y, z) != LIBERO || celle.tipo(x, y + 1, z) != LIBERO
        || celle.tipo(x, y - 1, z) != PAVIMENTO || celle.tipo(x, y + 2, z) == LAVA) {
      return false;
    }
    // Checks the four side neighbours at floor, feet and head height, 12 cells in all. Diagonals
    // are not checked.
    for (int dy = -1; dy <= 1; ++dy) {
      if (celle.tipo(x + 1, y + dy, z) == LAVA || celle.tipo(x - 1, y + dy, z) == LAVA
        || celle.tipo(x, y + dy, z + 1) == LAVA || celle.tipo(x, y + dy, z - 1) == LAVA) {
        return false;
      }
    }
    return true;
  }

  /** La quota sicura più vicina all'indicata, o {@link #NESSUNA} se lì non c'è un posto dove stare. */
  static int quota(Celle celle, int x, int y, int z, int su, int giu, int minHeight, int maxHeight) {
    // Tries y, then y+1 and y-1, then y+2 and y-2, going up first at each distance. The loop runs
    // to the larger range, and the shorter direction is skipped past its own limit. Example: su 3,
    // giu 0 tries y, y+1, y+2 and y+3.
    for (int k = 0; k <= Math.max(su, giu); ++k) {
      for (int verso = 1; verso >= -1; verso -= 2) {
        if (k > (verso > 0 ? su : giu)) {
          continue;
        }
        int q = y + verso * k;
        // il pavimento e la testa devono stare dentro l'altezza del mondo
        if (q - 1 < minHeight || q + 1 >= maxHeight) {
          continue;
        }
        if (sicuro(celle, x, q, z)) {
          return q;
        }
        if (k == 0) {
          break; // a distanza zero sopra e sotto sono lo stesso
        }
      }
    }
    // Integer.MIN_VALUE is below any world height, so it never collides with a real height.
    return NESSUNA;
  }

  /**
   * L'orma a cui il cammino a ritroso dalla morte supera {@code minimo}, tra quelle lontane almeno
   * {@code dritto} dalla morte; se il cammino non basta mai, l'ultima così lontana, o -1.
   */
  static int orma(Orme orme, int x, int y, int z, double minimo, double dritto) {
    // Walks the trail from the most recent footprint (order 0) back in time. It adds each leg to
    // the path length, starting from the death block. Example: death at 0, footprints 10, 20 and
    // 30 blocks away in a line, minimo 25, dritto 12. Order 0 is skipped (10 < 12), order 1 only
    // becomes the estimate (path 20), and order 2 is returned (path 30). An empty trail gives -1.
    double cammino = 0.0;
    int cx = x;
    int cy = y;
    int cz = z;
    int stima = -1;
    for (int k = 0; k < orme.quante(); ++k) {
      // The leg is added even for footprints skipped below, so the path length always runs from
      // the death.
      cammino += distanza(cx, cy, cz, orme.x(k), orme.y(k), orme.z(k));
      cx = orme.x(k);
      cy = orme.y(k);
      cz = orme.z(k);
      if (distanza(x, y, z, cx, cy, cz) < dritto) {
        continue;
      }
      if (cammino >= minimo) {
        return k;
      }
      stima = k;
    }
    return stima;
  }

  /** Distanza in linea d'aria tra due blocchi. */
  static double distanza(int x1, int y1, int z1, int x2, int y2, int z2) {
    double dx = x1 - x2;
    double dy = y1 - y2;
    double dz = z1 - z2;
    return Math.sqrt(dx * dx + dy * dy + dz * dz);
  }

  /** Un punto a caso sull'anello tra due raggi. */
  static int[] aCaso(Random random, int x, int z, double minimo, double massimo) {
    // The radius is uniform between the two limits, not uniform over the ring's area, so points
    // fall more densely near the inner edge.
    double angolo = random.nextDouble() * Math.PI * 2.0;
    double raggio = minimo + random.nextDouble() * (massimo - minimo);
    return new int[] {
      (int) Math.floor(x + 0.5 + Math.cos(angolo) * raggio),
      (int) Math.floor(z + 0.5 + Math.sin(angolo) * raggio)};
  }

  /** La direzione cardinale in ottavi: 0 a nord, poi in senso orario. */
  static int cardinale(double dx, double dz) {
    // North is -Z and east is +X. Example: dx 0, dz -10 gives 0 (north); dx 10, dz 0 gives 90
    // degrees, which is 2 (east).
    return ottavo(Math.toDegrees(Math.atan2(dx, -dz)));
  }

  /** Il lato dal punto di vista di chi guarda: 0 davanti, 2 a destra, 4 dietro. */
  static int lato(float yaw, double dx, double dz) {
    // Uses the same angle convention as yaw (0 faces +Z), so subtracting yaw makes the angle
    // relative. Example: yaw 0 and a chest at dx -10 gives 90 degrees, which is 2 (right).
    return ottavo(Math.toDegrees(Math.atan2(-dx, dz)) - yaw);
  }

  /** L'ottavo, da 0 a 7, di un angolo in gradi qualunque. */
  private static int ottavo(double gradi) {
    // Rounds to the nearest 45 degrees, and floorMod keeps negatives in range: -90 degrees gives
    // -2, which is 6; 337.5 degrees rounds to 8, which is 0.
    return Math.floorMod(Math.round(gradi / 45.0), 8);
  }

  /** È un comando di ritorno: il nome dopo la barra, senza argomenti né namespace. */
  static boolean comandoBack(String testo) {
    if (testo == null || !testo.startsWith("/")) {
      return false;
    }
    String nome = testo.substring(1);
    int spazio = nome.indexOf(' ');
    if (spazio >= 0) {
      nome = nome.substring(0, spazio);
    }
    // Arguments are cut before the namespace, so a colon in the arguments does not matter.
    // Example: "/Essentials:Back home" becomes "back".
    int doppioPunto = nome.indexOf(':');
    if (doppioPunto >= 0) {
      nome = nome.substring(doppioPunto + 1);
    }
    return BACK.contains(nome.toLowerCase(Locale.ROOT));
  }

  private final Assedio plugin;
  private final NamespacedKey avvisiKey;
  private final Random random = new Random();
  /**
   * Filled in place by getLocation in campiona and never kept past one player.
   */
  private final Location qui = new Location(null, 0, 0, 0);

  boolean enabled; // back.enabled
  /**
   * Indexed by AMBIENTE, MOB and GIOCATORE.
   */
  private final double[] min = new double[3];
  private final double[] max = new double[3];
  private long attesaGiocatoreMillis;
  private int tentativi;

  private int modo; // ORME, VICINO, IMBOCCO o SOPRA
  private int sottoMin;

  private double vicinoMin;
  private double vicinoMax;
  private int vicinoVerticale;

  private int campionaSecondi;
  private int passo;
  private int note;
  private int salto;
  private double minDritto;

  private boolean avvisi;
  private boolean debug;

  private boolean trovaEnabled;
  private long trovaAttesaMillis;

  /** Le orme recenti di ogni giocatore. */
  private final Map<UUID, Orme> orme = new HashMap<>();

  /**
   * At most one death per player, kept after quitting and removed on arrival or when it expires.
   */
  private final Map<UUID, Punto> punti = new HashMap<>();
  private final Map<UUID, Long> ultimoTrova = new HashMap<>();

  /** Chi sta per essere messo a terra, e se da un mob. */
  private UUID aTerraChi;
  private boolean aTerraMob;

  // le due dipendenze si cercano al primo uso, non a load()
  private boolean essCercato;
  private Plugin ess;
  private Method essUtente;
  private Method essLeggi;
  private Method essSegna;

  private boolean dioCercato;
  private Plugin dio;
  private Method dioArea;

  /** La traccia dei passi di un giocatore nel suo mondo, in un anello di capacità fissa. */
  static final class Orme {
    private final int[] xs;
    private final int[] ys;
    private final int[] zs;
    private int quante;
    private int prossima;
    private java.util.UUID mondo;

    /** L'ultimo passo campionato sopra il blocco più alto della colonna. */
    private boolean imbocco;
    private int ix;
    private int iy;
    private int iz;

    Orme(int capacita) {
      // At least 1, so the modulo in segna and indice never divides by zero.
      int max = Math.max(1, capacita);
      xs = new int[max];
      ys = new int[max];
      zs = new int[max];
    }

    /** Segna la posizione se dista almeno {@code minimo} dall'ultima orma. */
    boolean segna(UUID mondo, int x, int y, int z, int minimo, int massimo) {
      if (quante > 0) {
        // oltre il salto massimo, o in un altro mondo, la traccia ricomincia da qui
        double dist = mondo.equals(this.mondo) ? distanza(x, y, z, this.x(0), this.y(0), this.z(0)) : Double.MAX_VALUE;
        if (dist > massimo) {
          // Only the count is reset. Older slots stay in the arrays but are unreachable, because
          // readers only ask for orders below quante.
          quante = 0;
          imbocco = false;
        } else if (dist < minimo) {
          return false;
        }
      }
      this.mondo = mondo;
      xs[prossima] = x;
      ys[prossima] = y;
      zs[prossima] = z;
      // Once the ring is full the oldest footprint is overwritten and quante stays at capacity.
      prossima = (prossima + 1) % xs.length;
      if (quante < xs.length) {
        ++quante;
      }
      return true;
    }

    int quante() {
      return quante;
    }

    java.util.UUID mondo() {
      return mondo;
    }

    /** L'ordine 0 è l'orma più recente. */
    int x(int ordine) {
      return xs[indice(ordine)];
    }

    int y(int ordine) {
      return ys[indice(ordine)];
    }

    int z(int ordine) {
      return zs[indice(ordine)];
    }

    private int indice(int ordine) {
      // Ring index counted back from the next free slot. Example: capacity 4, prossima 1: order 0
      // is slot 0 and order 1 is slot 3.
      return Math.floorMod(prossima - 1 - ordine, xs.length);
    }

    /** Segna il passo da cui si vede il cielo. */
    void imbocco(int ix, int iy, int iz) {
      imbocco = true;
      this.ix = ix;
      this.iy = iy;
      this.iz = iz;
    }

    boolean haImbocco() {
      return imbocco;
    }
  }

  /**
   * Un posto da provare: la colonna, la quota di partenza, quanto cercare su e giù, se va escluso
   * dalle aree protette, e da dove viene.
   */
  private record Candidato(int x, int z, int quota, int su, int giu, boolean estraneo, String come) {}

  /** Una morte e la ricerca del posto da cui tornare. */
  private static final class Punto {
    final UUID id;
    final Location morte;
    final int causa;
    final long quando;
    /**
     * Read in onMorte to tell a second death in the same tick.
     */
    final int tick = Bukkit.getCurrentTick();

    /** I candidati ancora da provare, in ordine. */
    final Deque<Candidato> candidati = new ArrayDeque<>();

    /** Il posto scritto come ultima posizione di Essentials, se la ricerca è riuscita. */
    Location posto;

    /** La ricerca è finita, o non è mai partita. */
    boolean pronto;

    /** L'avviso in chat è già partito. */
    boolean avvisato;

    /** Quando è stato chiesto /back l'ultima volta. */
    long chiesto;

    Punto(UUID id, Location morte, int causa, long quando) {
      this.id = id;
      this.morte = morte;
      this.causa = causa;
      this.quando = quando;
    }
  }

  Ritorno(Assedio plugin) {
    this.plugin = plugin;
    // Stored in each player's persistent data: renaming it loses everyone's off setting.
    this.avvisiKey = new NamespacedKey(plugin, "ctrova-spento");
  }

  void load(FileConfiguration cfg) {
    enabled = cfg.getBoolean("back.enabled", true);
    String[] chiavi = {"environment", "mob", "player"};
    double[] minD = {40, 60, 100};
    double[] maxD = {60, 80, 120};
    for (int k = 0; k < 3; ++k) {
      // Index k matches AMBIENTE, MOB and GIOCATORE. min is at least 1 and max at least min.
      min[k] = Math.max(1, cfg.getDouble("back." + chiavi[k] + "-min", minD[k]));
      max[k] = Math.max(min[k], cfg.getDouble("back." + chiavi[k] + "-max", maxD[k]));
    }
    attesaGiocatoreMillis = Math.max(0, cfg.getLong("back.player-wait-seconds", 0)) * 1000L;
    tentativi = Math.max(1, Math.min(32, cfg.getInt("back.tries", 8)));
    // A missing value becomes "null", which falls to trail with a warning.
    String modoNome = String.valueOf(cfg.getString("back.depth.mode", "trail")).trim().toLowerCase(Locale.ROOT);
    // un nome sconosciuto ricade su trail, con un avviso
    modo = switch (modoNome) {
      case "nearby" -> VICINO;
      case "entrance" -> IMBOCCO;
      case "surface" -> SOPRA;
      default -> ORME;
    };
    if (modo == ORME && !modoNome.equals("trail")) {
      plugin.getLogger()
        .warning(Lang.di("back.depth.mode '" + modoNome + "' non esiste (trail, nearby, entrance, surface): uso trail",
        "back.depth.mode '" + modoNome + "' does not exist (trail, nearby, entrance, surface): using trail"));
    }
    sottoMin = Math.max(1, cfg.getInt("back.depth.min-blocks-below-surface", 8));
    vicinoMin = Math.max(1, cfg.getDouble("back.depth.nearby-min", 25));
    vicinoMax = Math.max(vicinoMin, cfg.getDouble("back.depth.nearby-max", 40));
    vicinoVerticale = Math.max(0, Math.min(64, cfg.getInt("back.depth.nearby-vertical", 12)));
    campionaSecondi = Math.max(1, cfg.getInt("back.trail.sample-seconds", 5));
    passo = Math.max(1, cfg.getInt("back.trail.spacing", 8));
    // Capacity for new trails only. An existing trail keeps its size until the player quits.
    note = Math.max(2, Math.min(256, cfg.getInt("back.trail.notes", 24)));
    // oltre questo salto tra due campioni la traccia ricomincia
    salto = Math.max(passo, cfg.getInt("back.trail.max-gap", 64));
    minDritto = Math.max(0, cfg.getDouble("back.trail.min-straight", 12));
    avvisi = cfg.getBoolean("back.notices", true);
    debug = cfg.getBoolean("back.debug", false);
    trovaEnabled = cfg.getBoolean("chest-find.enabled", true);
    trovaAttesaMillis = Math.max(0, cfg.getLong("chest-find.cooldown-seconds", 15)) * 1000L;
    essCercato = false; // un reload può aver messo o tolto l'altro plugin
    dioCercato = false;
  }

  /** Ogni quanto si fa un campione, in tick. */
  long campionaTick() {
    // At the nominal 20 ticks a second.
    return campionaSecondi * 20L;
  }

  String describe() {
    if (!enabled) {
      return Lang.di("spento", "off");
    }
    if (!essentials()) {
      return Lang.di("fermo, EssentialsX non c'e'", "idle, EssentialsX is missing");
    }
    String[] nomi = {"trail", "nearby", "entrance", "surface"};
    // Indexed by modo: the order must match ORME, VICINO, IMBOCCO, SOPRA.
    return Lang.di("in superficie a " + (int) min[AMBIENTE] + "-" + (int) max[AMBIENTE]
      + " blocchi, sottoterra '" + nomi[modo] + "'",
      "on the surface " + (int) min[AMBIENTE] + "-" + (int) max[AMBIENTE]
      + " blocks away, underground '" + nomi[modo] + "'");
  }

  // EssentialsX, per riflessione.

  /** EssentialsX c'è e ha i metodi dell'ultima posizione. */
  private boolean essentials() {
    if (essCercato) {
      return ess != null;
    }
    // A failed lookup is remembered too, until the next load().
    essCercato = true;
    ess = null;
    Plugin plugin = Bukkit.getPluginManager().getPlugin("Essentials");
    if (plugin == null || !plugin.isEnabled()) {
      return false;
    }
    try {
      essUtente = plugin.getClass().getMethod("getUser", Player.class);
      essLeggi = essUtente.getReturnType().getMethod("getLastLocation");
      essSegna = essUtente.getReturnType().getMethod("setLastLocation", Location.class);
      ess = plugin;
    } catch (ReflectiveOperationException | RuntimeException e) {
      // un'altra versione: lo si dice una volta, fino al prossimo load()
      this.plugin.getLogger().warning(Lang.di("EssentialsX diverso da quello che conosco, il /back dopo la morte resta il suo: " + e,
        "unknown EssentialsX, /back after death stays as it is: " + e));
    }
    return ess != null;
  }

  /** L'ultima posizione di Essentials, o null. */
  private Location ultimoPosto(Player player) {
    // Any failure reads as null, which vicini treats as not the death.
    try {
      Object utente = essUtente.invoke(ess, player);
      return utente == null ? null : (Location) essLeggi.invoke(utente);
    } catch (ReflectiveOperationException | RuntimeException e) {
      return null;
    }
  }

  /** Scrive l'ultima posizione di Essentials, quella a cui porta /back. */
  private boolean segnaPosto(Player player, Location posto) {
    try {
      Object utente = essUtente.invoke(ess, player);
      if (utente == null) {
        return false;
      }
      essSegna.invoke(utente, posto);
      return true;
    } catch (ReflectiveOperationException | RuntimeException e) {
      return false;
    }
  }

  /** Due posti nello stesso mondo a non più di due blocchi. */
  private static boolean vicini(Location a, Location b) {
    // 4.0 is two blocks squared. The world is compared first because distanceSquared refuses two
    // worlds.
    return a != null && b != null && a.getWorld() != null && a.getWorld().equals(b.getWorld())
      && a.distanceSquared(b) <= 4.0;
  }

  /** Il plugin Dio considera sua l'area, chiesto per riflessione. */
  private boolean areaDio(Location location) {
    if (!dioCercato) {
      dioCercato = true;
      dio = null;
      Plugin plugin = Bukkit.getPluginManager().getPlugin("Dio");
      if (plugin != null && plugin.isEnabled()) {
        try {
          dioArea = plugin.getClass().getMethod("areaDio", Location.class);
          dio = plugin;
        } catch (ReflectiveOperationException | RuntimeException e) {
          // senza il metodo nessuna area conta
        }
      }
    }
    if (dio == null) {
      return false;
    }
    try {
      // Only a Boolean true counts; null or any other value means outside.
      return Boolean.TRUE.equals(dioArea.invoke(dio, location));
    } catch (ReflectiveOperationException | RuntimeException e) {
      return false;
    }
  }

  /** Segna un'orma per ogni giocatore che cammina a terra. */
  void campiona() {
    for (Player player : Bukkit.getOnlinePlayers()) {
      if (player.isDead() || player.isInsideVehicle() || player.isFlying() || player.isGliding()) {
        continue; // morto, su un mezzo o in volo non è un passo
      }
      if (!player.isOnGround() || player.isInWater() || player.isInLava()) {
        continue; // solo con i piedi a terra, fuori dai fluidi
      }
      if (LimboRegole.mondoBackrooms(player.getWorld().getName())) {
        continue; // le backrooms non lasciano orme
      }
      player.getLocation(qui);
      World world = qui.getWorld();
      int x = qui.getBlockX();
      int y = qui.getBlockY();
      int z = qui.getBlockZ();
      Orme orme = this.orme.computeIfAbsent(player.getUniqueId(), nuovo -> new Orme(note));
      // The result is ignored: the entrance is recorded even when the step was too short for a
      // footprint.
      orme.segna(world.getUID(), x, y, z, passo, salto);
      // Sky is seen when the highest motion-blocking non-leaf block is below the feet.
      if (modo == IMBOCCO && world.getEnvironment() == World.Environment.NORMAL
        && world.getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING_NO_LEAVES) < y) {
        // da qui si vede il cielo
        orme.imbocco(x, y, z);
      }
    }
  }

  @EventHandler
  public void onUscita(PlayerQuitEvent event) {
    UUID id = event.getPlayer().getUniqueId();
    // A trail never spans two sessions.
    orme.remove(id);
    ultimoTrova.remove(id);
    // punti resta: la morte vale anche dopo un'uscita
  }

  /** Segna chi sta per essere messo a terra, e se da un mob: lo legge {@link #onMorte}. */
  void daATerra(UUID id, boolean mob) {
    aTerraChi = id;
    aTerraMob = mob;
  }

  /** Il posto di ritorno dell'ultima morte, o la morte stessa, o null. */
  Location puntoDi(UUID id) {
    Punto punto = punti.get(id);
    return punto == null ? null : punto.posto != null ? punto.posto : punto.morte;
  }

  /** Scrive l'ultima posizione di Essentials, se c'è. */
  boolean segnaUltimo(Player player, Location posto) {
    return essentials() && segnaPosto(player, posto);
  }

  /** A MONITOR: prepara la ricerca del posto a cui porterà /back. */
  @EventHandler(priority = EventPriority.MONITOR)
  public void onMorte(PlayerDeathEvent event) {
    Player player = event.getEntity();
    UUID id = player.getUniqueId();
    // Any death in between clears the mark, so it only applies to the very next death.
    boolean aTerra = id.equals(aTerraChi);
    aTerraChi = null; // vale solo per questa morte

    // nelle backrooms non si tiene conto della morte
    if (LimboRegole.mondoBackrooms(player.getWorld().getName())) {
      return;
    }
    long adesso = System.currentTimeMillis();
    Punto punto = punti.get(id);
    // Checked before the expiry sweep and before removal, so the first death of the tick is kept
    // whole.
    if (punto != null && punto.tick == Bukkit.getCurrentTick()) {
      // una seconda morte nello stesso tick non sostituisce la prima
      return;
    }
    // The previous death is dropped even if this death event turns out to be cancelled.
    punti.remove(id);
    // Expired deaths are swept only when someone dies. A player in limbo keeps the death whatever
    // its age.
    punti.values().removeIf(altro -> adesso - altro.quando > SCADE_MILLIS && !plugin.inLimbo(altro.id));

    if (event.isCancelled()) {
      return;
    }
    Location morte = player.getLocation();
    // si cerca solo se l'inventario cade, Essentials c'è e la morte non è in un'area protetta
    boolean cerca = enabled && !event.getKeepInventory() && essentials() && !plugin.protetta(morte);
    // Without a search a Punto is still kept, so the chest notice can go out at respawn.
    if (!cerca && (!trovaEnabled || !avvisi)) {
      return;
    }

    // l'attaccante è un mob, un giocatore o l'ambiente
    int causa = player.getKiller() != null ? GIOCATORE : aTerra ? (aTerraMob ? MOB : AMBIENTE) : causa(player.getLastDamageCause());
    Punto nuovo = new Punto(id, morte, causa, adesso);
    // With no search /back is never held back.
    nuovo.pronto = !cerca;
    punti.put(id, nuovo);
    // The scheduler does not take tasks from a disabled plugin.
    if (!plugin.isEnabled()) {
      return;
    }
    if (cerca) {
      // Runs on the next tick. avvia then checks that Essentials' last location is still the death
      // before searching.
      Bukkit.getScheduler().runTask(plugin, () -> avvia(nuovo));
    }
  }

  /** Da chi si viene messi a terra conta solo se è un mob o un giocatore, il resto è l'ambiente. */
  private static int causa(EntityDamageEvent causa) {
    // Projectiles count as their shooter. A shooter that is not an entity counts as the
    // environment.
    if (causa instanceof EntityDamageByEntityEvent colpo) {
      Entity autore = colpo.getDamager();
      if (autore instanceof Projectile freccia && freccia.getShooter() instanceof Entity tiratore) {
        autore = tiratore;
      }
      return autore instanceof Player ? GIOCATORE : autore instanceof Mob ? MOB : AMBIENTE;
    }
    return AMBIENTE;
  }

  private void avvia(Punto punto) {
    // Identity check: a newer death for this player, or a removal, makes this Punto stale.
    if (punti.get(punto.id) != punto) {
      return;
    }
    World mondo = punto.morte.getWorld();
    Player player = Bukkit.getPlayer(punto.id);
    // If Essentials' last location is no longer within two blocks of the death, that location is
    // left as it is.
    if (mondo == null || player == null || !vicini(ultimoPosto(player), punto.morte)) {
      fine(punto, null, "essentials"); // l'ultima posizione non è più la morte: resta quella di Essentials
      return;
    }
    long inizio = plugin.tempi.inizio();
    try {
      candidati(punto, mondo);
    } finally {
      plugin.tempi.fine("ritorno cerca", inizio);
    }
    prossimo(punto);
  }

  /** I candidati in ordine di prova, a seconda che la morte sia in superficie o sotto terra. */
  private void candidati(Punto punto, World mondo) {
    int x = punto.morte.getBlockX();
    int y = punto.morte.getBlockY();
    int z = punto.morte.getBlockZ();
    boolean nether = mondo.getEnvironment() == World.Environment.NETHER;
    // Always underground in the nether, never in the end. Elsewhere the surface must be at least
    // sottoMin above the death. Example: sottoMin 8, highest block 70, death at 62 gives
    // underground.
    boolean sotto = nether
      || (mondo.getEnvironment() != World.Environment.THE_END
        && mondo.getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING_NO_LEAVES) - y >= sottoMin);
    // One random path length per death, passed to orma as the minimum trail distance.
    double raggio = min[punto.causa] + random.nextDouble() * (max[punto.causa] - min[punto.causa]);
    Orme orme = this.orme.get(punto.id);
    if (orme != null && !mondo.getUID().equals(orme.mondo())) {
      // le orme di un altro mondo non servono
      orme = null;
    }

    if (!sotto) {
      // in superficie: punti a caso, poi le orme
      for (int k = 0; k < tentativi; ++k) {
        int[] punto2 = aCaso(random, x, z, min[punto.causa], max[punto.causa]);
        // The mode constants double as height ranges here: SOPRA searches 3 blocks up and down,
        // and IMBOCCO searches 2.
        punto.candidati.add(new Candidato(punto2[0], punto2[1], IN_SUPERFICIE, SOPRA, SOPRA, true, "random"));
      }
      sulleOrme(punto, orme, x, y, z, raggio);
      return;
    }

    // Underground order: the entrance first, then the trail (trail or entrance mode), then nearby
    // random points (any mode but surface), then the trail (nearby mode), and last the surface
    // outside the nether.
    if (modo == IMBOCCO && orme != null && orme.haImbocco()) {
      // l'ultimo punto da cui si vedeva il cielo
      punto.candidati.add(new Candidato(orme.ix, orme.iz, orme.iy, IMBOCCO, IMBOCCO, false, "entrance"));
    }
    if (modo == ORME || modo == IMBOCCO) {
      sulleOrme(punto, orme, x, y, z, raggio);
    }
    if (modo != SOPRA) {
      for (int k = 0; k < tentativi; ++k) {
        int[] punto2 = aCaso(random, x, z, vicinoMin, vicinoMax);
        // Starts at the death height and searches vicinoVerticale up and down.
        punto.candidati.add(new Candidato(punto2[0], punto2[1], y, vicinoVerticale, vicinoVerticale, true, "nearby"));
      }
    }
    if (modo == VICINO) {
      sulleOrme(punto, orme, x, y, z, raggio);
    }
    // fuori dal nether, la superficie sopra la morte e lì attorno
    if (!nether) {
      punto.candidati.add(new Candidato(x, z, IN_SUPERFICIE, SOPRA, SOPRA, true, "surface"));
      for (int k = 0; k < 4; ++k) {
        int[] punto2 = aCaso(random, x, z, 2.0, 16.0);
        punto.candidati.add(new Candidato(punto2[0], punto2[1], IN_SUPERFICIE, SOPRA, SOPRA, true, "surface"));
      }
    }
  }

  /** Fino a tre orme dal punto scelto da {@link #orma}, lontane almeno minDritto dalla morte. */
  private void sulleOrme(Punto punto, Orme orme, int x, int y, int z, double raggio) {
    if (orme == null) {
      return;
    }
    int indice = orma(orme, x, y, z, raggio, minDritto);
    if (indice < 0) {
      return; // nessuna orma utile
    }
    // Up to three consecutive, older footprints from the chosen one. Any too close to the death in
    // a straight line is skipped.
    for (int k = indice; k < Math.min(orme.quante(), indice + 3); ++k) {
      if (distanza(x, y, z, orme.x(k), orme.y(k), orme.z(k)) < minDritto) {
        continue; // troppo vicina alla morte
      }
      punto.candidati.add(new Candidato(orme.x(k), orme.z(k), orme.y(k), IMBOCCO, IMBOCCO, false, "trail"));
    }
  }

  /** Il prossimo candidato si prova quando il budget lo permette. */
  private void prossimo(Punto punto) {
    plugin.budget.accoda("ritorno:" + punto.id, () -> passo(punto));
  }

  private void passo(Punto punto) {
    if (punti.get(punto.id) != punto) {
      return;
    }
    Candidato candidato = punto.candidati.poll();
    World mondo = punto.morte.getWorld();
    if (candidato == null || mondo == null) {
      fine(punto, null, "none");
      return;
    }
    // Checked at the block centre; the height does not matter for the border.
    if (!mondo.getWorldBorder().isInside(new Location(mondo, candidato.x + 0.5, 0, candidato.z + 0.5))) {
      if (debug) {
        plugin.getLogger()
          .info("[back]   " + candidato.come + " " + candidato.x + " " + candidato.z + " -> outside the world border");
      }
      prossimo(punto);
      return;
    }
    if (mondo.isChunkLoaded(candidato.x >> 4, candidato.z >> 4)) {
      valuta(punto, mondo, candidato);
      return;
    }
    // chunk non caricato: lo si carica senza generarlo
    mondo.getChunkAtAsync(candidato.x >> 4, candidato.z >> 4, false).whenComplete((chunk, errore) -> {
      if (punti.get(punto.id) != punto) {
        return; // la morte è stata sostituita o chiusa intanto
      }
      if (errore != null || chunk == null) {
        prossimo(punto);
      } else {
        valuta(punto, mondo, candidato);
      }
    });
  }

  private void valuta(Punto punto, World mondo, Candidato candidato) {
    long inizio = plugin.tempi.inizio();
    Location posto = null;
    try {
      // in superficie si parte dal blocco sopra il più alto
      int partenza = candidato.quota == IN_SUPERFICIE
        ? mondo.getHighestBlockYAt(candidato.x, candidato.z, HeightMap.MOTION_BLOCKING_NO_LEAVES) + 1
        : candidato.quota;
      int quota = quota(celle(mondo), candidato.x, partenza, candidato.z, candidato.su, candidato.giu,
        mondo.getMinHeight(), mondo.getMaxHeight());
      if (quota != NESSUNA) {
        // Faces the way the player faced at death, looking level.
        posto = new Location(mondo, candidato.x + 0.5, quota, candidato.z + 0.5, punto.morte.getYaw(), 0);
        // i candidati non presi dalle orme non finiscono in aree protette
        if (candidato.estraneo && (plugin.protetta(posto) || areaDio(posto))) {
          posto = null;
        }
      }
      if (debug) {
        plugin.getLogger()
          .info("[back]   " + candidato.come + " " + candidato.x + " " + candidato.z + " near y " + partenza
            + " -> "
            + (quota == NESSUNA ? "unsafe" : posto == null ? "protected area" : "y " + quota));
      }
    } finally {
      plugin.tempi.fine("ritorno cerca", inizio);
    }
    if (posto == null) {
      prossimo(punto);
    } else {
      fine(punto, posto, candidato.come);
    }
  }

  private void fine(Punto punto, Location posto, String come) {
    // Set even when the search fails, so /back is no longer held back.
    punto.pronto = true;
    punto.candidati.clear();
    Player player = Bukkit.getPlayer(punto.id);
    // l'ultima posizione può essere cambiata intanto: si scrive solo se è ancora la morte
    if (posto != null && player != null && vicini(ultimoPosto(player), punto.morte) && segnaPosto(player, posto)) {
      punto.posto = posto;
    }
    if (debug) {
      Location morte = punto.morte;
      plugin.getLogger()
        .info("[back] " + (player != null ? player.getName() : punto.id) + " death "
          + morte.getWorld().getName() + " " + morte.getBlockX() + " " + morte.getBlockY() + " " + morte.getBlockZ()
          + " cause " + punto.causa + " -> "
          + (punto.posto == null ? "untouched" : "" + punto.posto.getBlockX() + " " + punto.posto.getBlockY()
            + " " + punto.posto.getBlockZ()) + " (" + come + ")");
    }
    // A player who is still dead gets the notice from onRinascita.
    if (player != null && !player.isDead()) {
      avvisaMorte(player, punto); // altrimenti parte alla rinascita
    }
  }

  @EventHandler(ignoreCancelled = true)
  public void onComando(PlayerCommandPreprocessEvent event) {
    if (punti.isEmpty()) {
      return;
    }
    Player player = event.getPlayer();
    Punto punto = punti.get(player.getUniqueId());
    if (punto == null || !comandoBack(event.getMessage())) {
      return;
    }
    long adesso = System.currentTimeMillis();
    // /back waits only while the search runs, up to ten seconds after death. After that it passes
    // to Essentials.
    if (!punto.pronto && adesso - punto.quando <= RICERCA_MAX_MILLIS) {
      event.setCancelled(true);
      player.sendMessage(Lang.c(player, "chest.back-not-ready"));
      return;
    }
    // chiesto marks the /back for onArrivo. Without a written posto, or for non-player deaths,
    // nothing waits. With a wait of 0 this is always true.
    if (punto.posto == null || punto.causa != GIOCATORE
      || adesso >= punto.quando + attesaGiocatoreMillis) {
      punto.chiesto = adesso;
      return;
    }
    // dopo una morte per mano di un giocatore /back aspetta
    event.setCancelled(true);
    player.sendMessage(Lang.c(player, "chest.back-wait", "seconds",
      (punto.quando + attesaGiocatoreMillis - adesso + 999) / 1000));
  }

  /**
   * A HIGHEST: un /back appena chiesto verso il posto di ritorno arriva su una quota sicura lì
   * vicino, oppure non parte.
   */
  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onArrivo(PlayerTeleportEvent event) {
    if (punti.isEmpty()) {
      return;
    }
    Player player = event.getPlayer();
    Punto punto = punti.get(player.getUniqueId());
    // Only within a minute of a /back that passed onComando.
    if (punto == null || punto.posto == null
      || System.currentTimeMillis() - punto.chiesto > CHIESTO_MILLIS) {
      return;
    }
    Location arrivo = event.getTo();
    World mondo = arrivo.getWorld();
    if (mondo == null || !mondo.equals(punto.posto.getWorld())
      || arrivo.distanceSquared(punto.posto) > 64) {
      return; // non è il posto di ritorno
    }
    int x = arrivo.getBlockX();
    int y = arrivo.getBlockY();
    int z = arrivo.getBlockZ();
    if (!mondo.isChunkLoaded(x >> 4, z >> 4)) {
      return; // chunk non caricato: non si controlla
    }

    long inizio = plugin.tempi.inizio();
    Location buona;
    try {
      buona = ancoraSicuro(mondo, x, y, z, arrivo);
    } finally {
      plugin.tempi.fine("ritorno arrivo", inizio);
    }
    // uno spostamento non finisce in aree protette
    boolean altrui = buona != null && buona != arrivo && (plugin.protetta(buona) || areaDio(buona));
    if (buona == null || altrui) {
      event.setCancelled(true);
      // Cleared so later teleports are not caught until the next /back.
      punto.chiesto = 0;
      player.sendMessage(Lang.c(player, "chest.back-unsafe"));
      return;
    }
    if (buona != arrivo) {
      event.setTo(buona);
    }
    // un tick dopo: se è davvero arrivato, la morte è chiusa
    Bukkit.getScheduler().runTask(plugin, () -> {
      if (punti.get(punto.id) != punto || !player.isOnline()) {
        return;
      }
      if (!vicini(player.getLocation(), buona)) {
        return; // il teletrasporto è stato cambiato da altri
      }
      punti.remove(punto.id);
      arrivato(player);
    });
  }

  /** L'arrivo se è sicuro, altrimenti la quota sicura più vicina entro tre blocchi attorno, o null. */
  private static Location ancoraSicuro(World mondo, int x, int y, int z, Location arrivo) {
    Celle celle = celle(mondo);
    int minHeight = mondo.getMinHeight();
    int maxHeight = mondo.getMaxHeight();
    if (sicuro(celle, x, y, z)) {
      return arrivo;
    }
    // anelli sempre più larghi attorno all'arrivo
    for (int r = 0; r <= 3; ++r) {
      for (int dx = -r; dx <= r; ++dx) {
        for (int dz = -r; dz <= r; ++dz) {
          if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
            continue;
          }
          int quota = quota(celle, x + dx, y, z + dz, 3, 3, minHeight, maxHeight);
          if (quota != NESSUNA) {
            return new Location(mondo, x + dx + 0.5, quota, z + dz + 0.5, arrivo.getYaw(), arrivo.getPitch());
          }
        }
      }
    }
    return null;
  }

  /** Le celle di un mondo, viste da {@link #tipo}. */
  private static Celle celle(World mondo) {
    return (x, y, z) -> tipo(mondo, x, y, z);
  }

  /** Il tipo di una cella; un chunk non caricato conta come ALTRO, senza caricarlo. */
  private static int tipo(World mondo, int x, int y, int z) {
    // An unloaded neighbour is neither floor nor free, so it rejects a spot next to it.
    if (!mondo.isChunkLoaded(x >> 4, z >> 4)) {
      return ALTRO;
    }
    Block blocco = mondo.getBlockAt(x, y, z);
    Material tipo = blocco.getType();
    // Lava is tested before air and fluids, so it is never lumped in with ALTRO.
    if (tipo == Material.LAVA) {
      return LAVA;
    }
    if (tipo.isAir()) {
      return LIBERO;
    }
    // Water and waterlogged blocks count as ALTRO.
    if (mondo.getFluidData(x, y, z).getFluidType() != Fluid.EMPTY) {
      return ALTRO;
    }
    if (blocco.isPassable()) {
      // passabile, ma non se è un'insidia
      return INSIDIE.contains(tipo) ? ALTRO : LIBERO;
    }
    // Only occluding blocks are floor. Magma and non-occluding solids such as glass are not.
    return tipo.isOccluding() && tipo != Material.MAGMA_BLOCK ? PAVIMENTO : ALTRO;
  }

  // Gli avvisi.

  @EventHandler(priority = EventPriority.MONITOR)
  public void onRinascita(PlayerRespawnEvent event) {
    if (punti.isEmpty()) {
      return;
    }
    Player player = event.getPlayer();
    Punto punto = punti.get(player.getUniqueId());
    if (punto == null || !punto.pronto || punto.avvisato) {
      return;
    }
    // l'avviso parte un tick dopo la rinascita
    Bukkit.getScheduler().runTask(plugin, () -> {
      if (player.isOnline() && punti.get(punto.id) == punto) {
        avvisaMorte(player, punto);
      }
    });
  }

  private boolean spenti(Player player) {
    // Only the presence of the byte key matters, not its value.
    return !avvisi || player.getPersistentDataContainer().has(avvisiKey, PersistentDataType.BYTE);
  }

  /** Due righe vuote prima degli avvisi. */
  private static void stacco(Player player) {
    player.sendMessage(Component.empty());
    player.sendMessage(Component.empty());
  }

  private void avvisaMorte(Player player, Punto punto) {
    if (punto.avvisato || LimboRegole.mondoBackrooms(player.getWorld().getName())) {
      return;
    }
    // Set before the off check, so a player with notices off is marked as notified too.
    punto.avvisato = true;
    if (spenti(player)) {
      return;
    }
    boolean croce = trovaEnabled && cassaDi(punto);
    if (punto.posto == null && !croce) {
      return;
    }
    stacco(player);
    if (punto.posto != null) {
      player.sendMessage(Lang.c(player, "chest.back-notice"));
    }
    if (croce) {
      player.sendMessage(Lang.c(player, "chest.find-hint"));
    }
    player.sendMessage(Lang.c(player, "chest.notice-off-hint"));
  }

  private void arrivato(Player player) {
    if (spenti(player)) {
      return;
    }
    stacco(player);
    player.sendMessage(Lang.c(player, "chest.back-arrived"));
    if (trovaEnabled && casse(player)) {
      player.sendMessage(Lang.c(player, "chest.find-again"));
    }
  }

  /** C'è ancora una cassa non resa vicino alla sua morte. */
  private boolean cassaDi(Punto punto) {
    Location morte = punto.morte;
    if (morte.getWorld() == null) {
      return false;
    }
    String mondo = morte.getWorld().getName();
    for (Assedio.DeathChest chest : plugin.chests.tutte()) {
      if (chest.reso || !punto.id.equals(chest.owner) || !mondo.equals(chest.world)) {
        continue;
      }
      // A box 8 blocks wide on each side and 10 blocks up or down around the death block.
      if (Math.abs(chest.x - morte.getBlockX()) <= 8 && Math.abs(chest.y - morte.getBlockY()) <= 10
        && Math.abs(chest.z - morte.getBlockZ()) <= 8) {
        return true;
      }
    }
    return false;
  }

  /** Direzione, distanza e quota delle proprie casse, dalla più vicina. False se non ce ne sono. */
  private boolean casse(Player player) {
    UUID id = player.getUniqueId();
    List<Assedio.DeathChest> lista = new ArrayList<>();
    for (Assedio.DeathChest chest : plugin.chests.tutte()) {
      if (!chest.reso && id.equals(chest.owner)) {
        lista.add(chest);
      }
    }
    if (lista.isEmpty()) {
      return false;
    }
    Location qui = player.getLocation();
    String mondo = qui.getWorld().getName();
    // Chests in other worlds sort last.
    lista.sort(Comparator.comparingDouble(chest -> lontana(chest, qui, mondo)));
    long adesso = System.currentTimeMillis();
    for (Assedio.DeathChest chest : lista) {
      player.sendMessage(Lang.colori(riga(player, qui, mondo, chest, adesso)));
    }
    return true;
  }

  /** La distanza al quadrato da una cassa; in un altro mondo è la massima. */
  private static double lontana(Assedio.DeathChest chest, Location qui, String mondo) {
    if (!mondo.equals(chest.world)) {
      return Double.MAX_VALUE;
    }
    double dx = chest.x + 0.5 - qui.getX();
    double dy = chest.y - qui.getY();
    double dz = chest.z + 0.5 - qui.getZ();
    return dx * dx + dy * dy + dz * dz;
  }

  private String riga(Player player, Location qui, String mondo, Assedio.DeathChest chest, long adesso) {
    // il conto alla rovescia solo se le casse scadono davvero e la cassa ha una scadenza da mostrare
    String scadenza = plugin.chestExpireMillis > 0 && chest.expires != Long.MAX_VALUE
      ? Lang.t(player, "chest.find-expires", "minutes", Math.max(1, (chest.expires - adesso + 59_999L) / 60_000L))
      : "";
    if (!mondo.equals(chest.world)) {
      return Lang.t(player, "chest.find-other-world", "x", chest.x, "y", chest.y, "z", chest.z, "world", chest.world)
        + scadenza;
    }
    double dx = chest.x + 0.5 - qui.getX();
    double dz = chest.z + 0.5 - qui.getZ();
    int dy = chest.y - qui.getBlockY();
    // Height is shown only from 3 blocks up or down.
    String altezza = dy >= 3 ? Lang.t(player, "chest.find-up", "blocks", dy)
      : dy <= -3 ? Lang.t(player, "chest.find-down", "blocks", -dy) : "";
    // Horizontal distance only; height is reported apart.
    long distanza = Math.round(Math.hypot(dx, dz));
    // a meno di quattro blocchi in orizzontale la cassa è qui
    if (distanza < 4) {
      return Lang.t(player, "chest.find-here", "x", chest.x, "y", chest.y, "z", chest.z) + altezza + scadenza;
    }
    return Lang.t(player, "chest.find-line", "x", chest.x, "y", chest.y, "z", chest.z,
      "distance", distanza,
      "cardinal", voce(Lang.t(player, "chest.find-cardinals"), cardinale(dx, dz)),
      "side", voce(Lang.t(player, "chest.find-sides"), lato(qui.getYaw(), dx, dz))) + altezza + scadenza;
  }

  /** La voce {@code indice} di una lista separata da virgole, o vuota. */
  private static String voce(String lista, int indice) {
    String[] parti = lista.split(",");
    return indice < parti.length ? parti[indice].trim() : "";
  }

  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    if (!(sender instanceof Player player)) {
      sender.sendMessage(Lang.c(sender, "command.find-console"));
      return true;
    }
    String azione = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
    // On and off work even when /trova is off.
    if (azione.equals("off") || azione.equals("on")) {
      PersistentDataContainer contenitore = player.getPersistentDataContainer();
      if (azione.equals("off")) {
        contenitore.set(avvisiKey, PersistentDataType.BYTE, (byte) 1);
      } else {
        contenitore.remove(avvisiKey);
      }
      player.sendMessage(Lang.c(player, azione.equals("off") ? "chest.notices-off" : "chest.notices-on"));
      return true;
    }
    if (!trovaEnabled) {
      player.sendMessage(Lang.c(player, "command.find-off"));
      return true;
    }
    long adesso = System.currentTimeMillis();
    Long ultima = ultimoTrova.get(player.getUniqueId());
    if (ultima != null && adesso - ultima < trovaAttesaMillis) {
      player.sendMessage(Lang.c(player, "chest.find-wait",
        "seconds", (ultima + trovaAttesaMillis - adesso + 999) / 1000));
      return true;
    }
    if (casse(player)) {
      // The cooldown starts only when chests were listed.
      ultimoTrova.put(player.getUniqueId(), adesso);
      plugin.bussola.dai(player, true); // anche la bussola
    } else {
      player.sendMessage(Lang.c(player, "chest.find-none"));
    }
    return true;
  }

  public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
    List<String> completamenti = new ArrayList<>();
    if (args.length != 1) {
      return completamenti;
    }
    for (String opzione : List.of("off", "on")) {
      if (opzione.startsWith(args[0].toLowerCase(Locale.ROOT))) {
        completamenti.add(opzione);
      }
    }
    return completamenti;
  }
}
