package it.f66.assedio;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import org.bukkit.Effect;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class Assedio extends JavaPlugin implements Listener {

  private boolean breakEnabled;
  private int breakInterval;
  private int ticksToBreak;
  private boolean digDown;
  private boolean breakDrops;
  private int maxBreakDistance;

  private long memoryMillis;

  private final Set<Material> breakable = EnumSet.noneOf(Material.class);
  private final Set<EntityType> breakers = EnumSet.noneOf(EntityType.class);

  private boolean doorsEnabled;
  private final Set<EntityType> doorExcluded = EnumSet.noneOf(EntityType.class);
  private long doorCloseMillis;

  private boolean laddersEnabled;

  private int ladderRadius;

  private double pathRange;

  private int searchesLeft;
  private static final long SEARCH_MILLIS = 3000L;

  private static final int FREEZE_AMPLIFIER = 10;

  static final Effect ROTTURA = rottura();

  /** The block-break effect with sound where the server has it, the plain one otherwise. */
  private static Effect rottura() {
    // Looking the constant up by name avoids a direct reference to it, so this still loads on
    // servers whose Effect enum lacks it. Enum valueOf throws IllegalArgumentException for an
    // unknown name, and that is the fallback signal.
    try {
      return Effect.valueOf("DESTROY_BLOCK_WITH_SOUND");
    } catch (IllegalArgumentException mancante) {
      return Effect.DESTROY_BLOCK;
    }
  }

  private final Map<Block, Long> mobOpened = new HashMap<>();

  private final Map<UUID, Long> climbing = new HashMap<>();

  private final Map<UUID, Integer> ladderMisses = new HashMap<>();
  private static final int LADDER_GIVE_UP = 16;

  private final Map<UUID, Boolean> protettiCiclo = new HashMap<>();
  private int periodoCiclo = 1;
  private int fettaCorrente;

  private List<List<Mob>> fetteCiclo = new ArrayList<>();
  private List<List<Mob>> prossimeFette = new ArrayList<>();
  private final Set<java.util.UUID> prossimiVisti = new java.util.HashSet<>();

  private final Map<World, List<Vista>> visteCiclo = new HashMap<>();

  private record Vista(Player player, org.bukkit.util.BoundingBox box) {}

  private boolean arrowFireEnabled;
  private int arrowFireTicks;
  private int arrowFireSurfaceTicks;
  private final Set<EntityType> arrowShooters = EnumSet.noneOf(EntityType.class);
  private static final NamespacedKey NO_LEVEL = NamespacedKey.fromString("levelledmobs:nolevel");
  private static final NamespacedKey SCENA_DIO = NamespacedKey.fromString("dio:scena");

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
  private final Deque<UUID> daPianificare = new ArrayDeque<>();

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

  // ------------------------------------------------------------- water

  private boolean ignoreWater;
  private double waterSpeed;

  // ------------------------------------------------------------- buckets

  private boolean noInfiniteBuckets;

  private boolean bucketsIgnoreCreative;

  private long bucketDryTicks;

  private int bucketMaxBlocks;

  private boolean cleanupEnabled;
  private long cleanupIntervalTicks;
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

  // -------------------------------------------------------------- chests

  boolean chestEnabled;
  long chestExpireMillis;
  private boolean grabAllEnabled;
  private boolean trashEnabled;
  private int trashRows;

  private boolean towerEnabled;
  private int towerMaxHeight;
  private long towerResetMillis;
  private boolean towerIgnoreCreative;
  private boolean towerDebug;

  private int towerVoidDepth;
  private boolean towerInEnd;

  private boolean gravityEnabled;
  private boolean gravityNatural;
  private boolean gravityIgnoreCreative;
  private final Set<Material> gravityMaterials = EnumSet.noneOf(Material.class);

  private NamespacedKey placedKey;
  private NamespacedKey rangeKey;
  private NamespacedKey standInKey;
  NamespacedKey chestKey;
  private NamespacedKey grabKey;
  private File chestsFile;
  private static final String HEARTBEAT = "battito";

  private File pendingFile;
  private Sospesi pending;

  private Archivio archivio;
  static final String CASSE = "chests";
  static final String SOSPESI = "pending";
  private static final String VOCE_ARCHIVIO = "archivio-istantanea";
  private int datiSecondi = 30;

  /** The death chests; every change marks them for saving. */
  final Registro chests = new Registro(() -> archivio, Assedio.CASSE);

  Budget budget;

  private static final String VOCE_BUDGET = "budget";
  private double budgetMs = 2.0;
  private int budgetElementi = 20;

  static final List<Config.Valore> VALORI_CAMBIATI = List.of(
          new Config.Valore(4, "limbo.chance", 0.3),
          new Config.Valore(4, "limbo.falls-needed", 3),
          new Config.Valore(4, "limbo.falls-window-minutes", 25),
          new Config.Valore(4, "limbo.truce-hours", 1),
          new Config.Valore(4, "limbo.max-minutes", 25),
          new Config.Valore(4, "limbo.default-minutes", 8),
          new Config.Valore(4, "limbo.ladder.level_0", 5),
          new Config.Valore(4, "limbo.ladder.level_1", 7),
          new Config.Valore(4, "limbo.ladder.level_2", 8),
          new Config.Valore(4, "limbo.ladder.level_37", 6),
          new Config.Valore(4, "limbo.ladder.level_84", 8),
          new Config.Valore(4, "limbo.ladder.level_94", 6),
          new Config.Valore(4, "limbo.ladder.level_3", 8),
          new Config.Valore(4, "limbo.ladder.level_4", 10),
          new Config.Valore(4, "limbo.ladder.level_64637", 9),
          new Config.Valore(4, "limbo.ladder.level_101", 8),
          new Config.Valore(4, "limbo.ladder.level_5", 7),
          new Config.Valore(4, "limbo.ladder.level_7", 10),
          new Config.Valore(5, "limbo.exit-opens-at", 0.7),
          new Config.Valore(6, "limbo.max-minutes", 40),
          new Config.Valore(6, "limbo.default-minutes", 12),
          new Config.Valore(6, "limbo.ladder.level_0", 10),
          new Config.Valore(6, "limbo.ladder.level_1", 11),
          new Config.Valore(6, "limbo.ladder.level_2", 12),
          new Config.Valore(6, "limbo.ladder.level_37", 9),
          new Config.Valore(6, "limbo.ladder.level_84", 12),
          new Config.Valore(6, "limbo.ladder.level_94", 9),
          new Config.Valore(6, "limbo.ladder.level_3", 12),
          new Config.Valore(6, "limbo.ladder.level_4", 15),
          new Config.Valore(6, "limbo.ladder.level_64637", 14),
          new Config.Valore(6, "limbo.ladder.level_101", 12),
          new Config.Valore(6, "limbo.ladder.level_5", 11),
          new Config.Valore(6, "limbo.ladder.level_7", 15),
          new Config.Valore(9, "golem.damage-taken-unreachable", 0.25),
          new Config.Valore(10, "golem.villages", false));

  static final Config.Traduzione TRADUZIONE = new Config.Traduzione(
          3,
          java.util.Map.of("tempi", "timings", "abilitato", "enabled", "avviso-ms", "warn-ms",
                  "csv-secondi", "csv-seconds", "dati", "data", "secondi-fra-salvataggi",
                  "save-interval-seconds", "elementi-per-tick", "items-per-tick"),
          java.util.Map.of(),
          List.of("tower.message", "tower.edge-message", "death-chest.name", "death-chest.message",
                  "death-chest.expire-message", "death-chest.expired-message", "death-chest.grab-all-name", "trash.title"));
  private static final long ANGER_INTERVAL = 4L;
  private static final long WARN_COOLDOWN_MILLIS = 2000L;

  private static final int STUCK_TICKS = 20;

  private static final int CHEW_FORGET_TICKS = 200;

  private final Map<Block, Chew> chewing = new HashMap<>();

  private static final long REFUSED_MILLIS = 60_000L;
  private final Map<Block, Long> refused = new HashMap<>();

  private final Map<UUID, Hunt> hunts = new HashMap<>();

  private static final class Chew {
    int ticks;
    int cycle;
  }

  private int siegeCycle;

  private final Map<UUID, Integer> placedBy = new HashMap<>();

  private final Map<UUID, Anger> angry = new HashMap<>();

  static final class Anger {
    UUID player;
    int ticksLeft;
    int cooldown;
  }

  private final Map<UUID, Long> inCombat = new HashMap<>();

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
    int pianoX, pianoY, pianoZ;
    int metaX, metaY, metaZ;
    long prossimoPiano;

    boolean senzaPosa;

    int usatiAlRifiuto;

    /**
     * -1 means no step has been tried yet, so step 0 still counts as new.
     */
    int passoTentato = -1;
    int tentativi;
  }

  private final Map<UUID, Tower> towers = new HashMap<>();

  private static final class Tower {
    UUID world;
    int x;
    int y;
    int z;
    long time;
  }

  private final Map<UUID, Long> placeWarned = new HashMap<>();

  private final Map<UUID, StandIn> standIns = new HashMap<>();

  private static final class StandIn {
    UUID player;
    UUID entity;
    String name;
    ItemStack[] inventory;
    BukkitTask timeout;
  }

  private ATerra aTerra;
  Golem golem;
  Ritorno ritorno;
  Bussola bussola;
  Limbo limbo;
  private int sinceCleanup;
  private int sinceRegen;
  Tempi tempi;
  private int tempiCsvSecondi;
  private static final int CASSE_PER_GIRO = 4;
  private static final int TENTATIVI_CHUNK = 5;
  private boolean wg;

  static final class DeathChest {
    /** The two halves; a single chest has {@code twin == false}. */
    String world;

    int x, y, z;
    boolean twin;
    int x2, y2, z2;
    UUID owner;
    long expires;
    boolean downed;
    String backup;
    boolean reso;
    boolean grabbing;
    int tentativiChunk;
    ItemStack[] worn;
    String ownerName;

    /**
     * The world is compared by name. The second half is checked only for a double chest, because
     * x2, y2 and z2 are meaningless otherwise.
     */
    boolean contains(Block block) {
      if (!block.getWorld().getName().equals(world)) return false;
      if (block.getX() == x && block.getY() == y && block.getZ() == z) return true;
      return twin && block.getX() == x2 && block.getY() == y2 && block.getZ() == z2;
    }
  }

  record CassaSalvata(String world, int x, int y, int z, boolean twin, int x2, int y2, int z2, String owner,
          long expires, boolean downed, String backup, boolean reso) {}

  record CasseSalvate(List<CassaSalvata> casse, long battito) {}

  interface Chunks {
    int stato(String mondo, int chunkX, int chunkZ);
  }

  interface Caricatore {
    void chiedi(String mondo, int chunkX, int chunkZ, Consumer<Boolean> esito);
  }

  /**
   * Holds the death chests in insertion order, indexed by each half's block and by downed state.
   * Every mutation passes through here so it can be marked for saving.
   */
  static final class Registro {
    private final List<DeathChest> casse = new ArrayList<>();

    private final java.util.function.Supplier<Archivio> archivio;

    private final String chiave;

    private record Posto(String mondo, int x, int y, int z) {}

    private final Map<Posto, DeathChest> indice = new HashMap<>();

    private final Set<DeathChest> aTerra = new HashSet<>();

    int segnature;

    boolean segnatoSenzaArchivio;

    Registro(java.util.function.Supplier<Archivio> archivio, String chiave) {
      this.archivio = archivio;
      this.chiave = chiave;
    }

    /** Sola lettura: si muta solo passando di qui. */
    Iterable<DeathChest> tutte() {
      // Each iteration gets a fresh iterator over an unmodifiable view, so callers cannot remove
      // through it. Changing the registry while looping still breaks the loop, so removers go
      // through copia().
      return java.util.Collections.unmodifiableList(casse)::iterator;
    }

    /** Una copia, da scorrere mentre si toglie. */
    List<DeathChest> copia() {
      return new ArrayList<>(casse);
    }

    int quante() {
      return casse.size();
    }

    boolean vuoto() {
      return casse.isEmpty();
    }

    boolean contiene(DeathChest chest) {
      return casse.contains(chest);
    }

    void aggiungi(DeathChest chest) {
      casse.add(chest);
      indicizza(chest);
      segna();
    }

    /** Toglie una cassa senza toccarne il contenuto. */
    boolean togli(DeathChest chest) {
      if (!casse.remove(chest)) return false;
      disindicizza(chest);
      segna();
      return true;
    }

    /** The chest at that block, or null. */
    DeathChest a(String mondo, int x, int y, int z) {
      // With no indexed chests this skips building a lookup key.
      return indice.isEmpty() ? null : indice.get(new Posto(mondo, x, y, z));
    }

    /** Ce n'e' una ancora a terra. */
    boolean qualcunoATerra() {
      return !aTerra.isEmpty();
    }

    private void indicizza(DeathChest chest) {
      // A returned chest is never indexed: a() cannot find it by block and it never counts as
      // downed, whatever its flags say.
      if (chest.reso) return;
      indice.put(new Posto(chest.world, chest.x, chest.y, chest.z), chest);
      if (chest.twin) indice.put(new Posto(chest.world, chest.x2, chest.y2, chest.z2), chest);
      if (chest.downed) aTerra.add(chest);
    }

    private void disindicizza(DeathChest chest) {
      // The two-argument remove drops a key only while it still maps to this chest, so a different
      // chest recorded at the same block is left indexed.
      indice.remove(new Posto(chest.world, chest.x, chest.y, chest.z), chest);
      if (chest.twin) indice.remove(new Posto(chest.world, chest.x2, chest.y2, chest.z2), chest);
      aTerra.remove(chest);
    }

    boolean ricevuta(DeathChest chest, String backup) {
      if (!casse.contains(chest)) return false;
      // Unindexing comes before reso is set; once reso is true, indicizza would skip the chest,
      // and a later togli relies on disindicizza alone.
      disindicizza(chest);
      chest.downed = true;
      chest.reso = true;
      chest.backup = backup;
      segna();
      return true;
    }

    int togliCopie(java.util.UUID owner) {
      int quante = 0;
      for (DeathChest chest : casse) {
        // Only chests still standing that hold a backup qualify. A chest with a null owner never
        // matches, but the owner argument must not be null.
        if (chest.downed || chest.backup == null) continue;
        if (!owner.equals(chest.owner)) continue;
        chest.backup = null;
        quante++;
      }
      if (quante > 0) segna();
      return quante;
    }

    int togliRicevute(java.util.UUID owner) {
      int quante = 0;
      // This walks a copy because togli removes from the live list.
      for (DeathChest chest : copia()) {
        if (!chest.reso || !owner.equals(chest.owner)) continue;
        if (togli(chest)) quante++;
      }
      return quante;
    }

    /** Allunga la scadenza solo in avanti. */
    void rinvia(DeathChest chest, long expires) {
      // A later expiry wins and an earlier one is ignored; a chest already removed is not touched.
      // For example, expires 5000 and a request for 4000 changes nothing.
      if (chest.expires >= expires || !casse.contains(chest)) return;
      chest.expires = expires;
      segna();
    }

    void fissa(DeathChest chest, long expires) {
      // Unlike rinvia, this may move the expiry earlier. Equal values and chests no longer
      // registered cause no mark.
      if (chest.expires == expires || !casse.contains(chest)) return;
      chest.expires = expires;
      segna();
    }

    void copiaRoba(DeathChest chest, String backup) {
      // No membership check here, so a removed chest's backup can still change, and it still
      // marks.
      chest.backup = backup;
      segna();
    }

    void nonPiuATerra(DeathChest chest, long expires, boolean conserva) {
      // The chest leaves the downed set first in both branches. When the contents are not kept,
      // the backup is dropped and togli does the marking.
      chest.downed = false;
      aTerra.remove(chest);
      if (!conserva) {
        chest.backup = null;
        togli(chest);
        return;
      }
      chest.expires = expires;
      segna();
    }

    void slitta(long delta) {
      // All expiries move by the same delta and the registry is marked once for the whole batch.
      for (DeathChest chest : casse) chest.expires = Assedio.shifted(chest.expires, delta);
      segna();
    }

    void battito() {
      segna();
    }

    void carica(List<DeathChest> kept) {
      // Loading replaces the list and rebuilds both indexes without marking. It is refused once an
      // archive exists, because a change made that way would never be saved.
      if (archivio.get() != null)
        throw new IllegalStateException("Registro.carica() e' solo per l'avvio: a plugin acceso si usano aggiungi/togli/copiaRoba/nonPiuATerra/slitta, che segnano");
      casse.clear();
      casse.addAll(kept);
      indice.clear();
      aTerra.clear();
      for (DeathChest chest : casse) indicizza(chest);
    }

    /**
     * Every change is counted, even with no archive yet; in that case the flag records that
     * something changed before one existed.
     */
    private void segna() {
      segnature++;
      Archivio ora = archivio.get();
      if (ora == null) {
        segnatoSenzaArchivio = true;
        return;
      }
      ora.segna(chiave);
    }
  }

  static final class Sospesi {
    private final YamlConfiguration dati;
    private final java.util.function.Supplier<Archivio> archivio;

    int segnature;

    Sospesi(YamlConfiguration dati, java.util.function.Supplier<Archivio> archivio) {
      this.dati = dati;
      this.archivio = archivio;
    }

    boolean morto(String chiave) {
      return dati.getBoolean(chiave + ".dead");
    }

    String cassa(String chiave) {
      return dati.getString(chiave + ".chest");
    }

    boolean haVita(String chiave) {
      return dati.contains(chiave + ".health");
    }

    double vita(String chiave) {
      return dati.getDouble(chiave + ".health");
    }

    /**
     * Every write is counted and marks the pending data for saving when an archive is present.
     */
    void imposta(String percorso, Object valore) {
      dati.set(percorso, valore);
      segnature++;
      Archivio ora = archivio.get();
      if (ora != null) ora.segna(SOSPESI);
    }

    void impostaSubito(String percorso, Object valore) {
      // Marks first, then asks the archive to save now rather than at the next interval.
      imposta(percorso, valore);
      Archivio ora = archivio.get();
      if (ora != null) ora.salvaOra(SOSPESI);
    }

    void impostaPoi(String percorso, Object valore, Runnable dopo) {
      impostaPoi(percorso, valore, dopo, false);
    }

    /** Without an archive, {@code dopo} runs at once. */
    void impostaPoi(String percorso, Object valore, Runnable dopo, boolean keptDurable) {
      imposta(percorso, valore);
      Archivio ora = archivio.get();
      if (ora != null) ora.salvaOraPoi(SOSPESI, dopo, keptDurable);
      else if (dopo != null) dopo.run();
    }

    /**
     * Values, lists, header and footer are copied, so edits made to the live data after this call
     * do not reach the snapshot.
     */
    SospesiSalvati istantanea() {
      List<String> testa = dati.options().getHeader();
      List<String> piede = dati.options().getFooter();
      return new SospesiSalvati(copiaSezione(dati), new ArrayList<>(testa), new ArrayList<>(piede));
    }

    String testo() {
      return dati.saveToString();
    }
  }

  record SospesiSalvati(Map<String, Object> valori, List<String> testa, List<String> piede) {}

  /** The section as plain maps: nested sections as maps, lists copied. */
  private static Map<String, Object> copiaSezione(ConfigurationSection sez) {
    // A LinkedHashMap keeps the section's key order, so the rebuilt YAML lists keys as the source
    // did.
    Map<String, Object> copia = new LinkedHashMap<>();
    // getValues(false) is shallow; nested sections are copied by recursion. Lists are copied one
    // level deep only.
    for (Map.Entry<String, Object> voce : sez.getValues(false).entrySet()) {
      Object valore = voce.getValue();
      if (valore instanceof ConfigurationSection d) copia.put(voce.getKey(), copiaSezione(d));
      else if (valore instanceof List<?> lista) copia.put(voce.getKey(), new ArrayList<>(lista));
      else copia.put(voce.getKey(), valore);
    }
    return copia;
  }

  static String testoSospesi(SospesiSalvati salvati) {
    YamlConfiguration yaml = new YamlConfiguration();
    yaml.options().setHeader(salvati.testa());
    yaml.options().setFooter(salvati.piede());
    riempi(yaml, salvati.valori());
    return yaml.saveToString();
  }

  /**
   * This reverses copiaSezione: each nested map becomes a created section, and every other value
   * is set as it is.
   */
  private static void riempi(ConfigurationSection sez, Map<String, Object> valori) {
    for (Map.Entry<String, Object> voce : valori.entrySet()) {
      if (voce.getValue() instanceof Map<?, ?> d) {
        @SuppressWarnings("unchecked")
        Map<String, Object> sotto = (Map<String, Object>) d;
        riempi(sez.createSection(voce.getKey()), sotto);
      } else sez.set(voce.getKey(), voce.getValue());
    }
  }

  static void controfiguraUccisa(Sospesi sospesi, String npc, String chest) {
    // A null chest leaves any recorded chest path unchanged.
    if (chest != null) sospesi.imposta(npc + ".chest", chest);
    sospesi.imposta(npc + ".dead", true);
    // Setting a path to null removes it in Bukkit configuration. This write goes last because it
    // forces the immediate save, so all three changes reach disk together.
    sospesi.impostaSubito(npc + ".health", null);
  }

  static void contoScontato(Sospesi sospesi, String npc, Runnable dopo) {
    // A null value removes the whole entry for this key, with its subkeys.
    sospesi.impostaPoi(npc, null, dopo);
  }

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
    public Object istantanea(String voce) {
      if (CASSE.equals(voce)) return Assedio.istantanea(casse.tutte(), orologio.getAsLong());
      if (SOSPESI.equals(voce)) return sospesi.istantanea();
      return null;
    }

    @Override
    public String testo(Object preso) {
      if (preso instanceof CasseSalvate c) return Assedio.testoCasse(c);
      if (preso instanceof SospesiSalvati s) return Assedio.testoSospesi(s);
      // Anything that is neither snapshot type must already be a String, or the cast throws
      // ClassCastException.
      return (String) preso;
    }
  }

  private static final class Trash implements org.bukkit.inventory.InventoryHolder {

    Inventory inventory;

    @Override
    public Inventory getInventory() {
      // Returns whatever inventory was assigned, which is null until one is set.
      return inventory;
    }
  }

  interface Cells {
    int kind(int x, int y, int z);
  }
}
