package it.f66.assedio;

import com.destroystokyo.paper.entity.Pathfinder;
import io.papermc.paper.datacomponent.DataComponentTypes;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Effect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.block.data.type.Chest;
import org.bukkit.block.data.type.Door;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Animals;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Trident;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/** Siege plugin: mobs break and place blocks, arrows can set fire. */
/**
 * Assedio: i mob che inseguono un giocatore aprono le porte, salgono sulle
 * scale già costruite e rompono i blocchi ammessi.
 */
public final class Assedio extends JavaPlugin implements Listener {

  // --- assedio ---
  private boolean breakEnabled;
  /**
   * Length of the siege cycle in ticks, never below 1; onEnable splits players and mobs into this
   * many slices and handles one slice per tick, so each mob is visited once per cycle.
   */
  private int breakInterval;
  /**
   * Chewing progress needed to break a block; each bite adds one cycle's worth of ticks, so the
   * floor at breakInterval means a single bite can already be enough but never less than one bite
   * is needed.
   */
  private int ticksToBreak;
  /**
   * Handed to the plan rules in chiediPiano as the last flag of Piano.Regole.
   */
  private boolean digDown;
  /**
   * When true a chewed block is broken with breakNaturally and drops its items; when false it is
   * simply set to air.
   */
  private boolean breakDrops;
  /**
   * Half-size of the box searched for besiegers around each player, and the farthest a hunted
   * player may be from the mob before huntTarget stops returning him.
   */
  private int maxBreakDistance;

  /**
   * How long a hunt lasts after its mob last had sight of the player; the setting is raised to at
   * least 3 seconds before conversion to millis.
   */
  private long memoryMillis;

  /**
   * Materials a mob may chew through; filled by readMaterials and checked by isChewable and
   * rompibile.
   */
  private final Set<Material> breakable = EnumSet.noneOf(Material.class);
  /**
   * Entity types that chew and place blocks; a besieger outside this set can still open doors and
   * use ladders if opener() accepts it.
   */
  private final Set<EntityType> breakers = EnumSet.noneOf(EntityType.class);

  // --- porte ---
  private boolean doorsEnabled;
  /**
   * Monster types left out of door opening even when doors are enabled.
   */
  private final Set<EntityType> doorExcluded = EnumSet.noneOf(EntityType.class);
  /**
   * Delay before closeDoors shuts a door a mob opened; with 0 the door is closed at the next end
   * of cycle unless a monster stands within 2 blocks.
   */
  private long doorCloseMillis;

  /**
   * Only takes effect together with doorsEnabled: climbTick is scheduled only when both are set,
   * and visita reaches useLadder only through the door-opener branch.
   */
  private boolean laddersEnabled;

  /**
   * Half-size of the horizontal square that nearestLadder scans around the mob's feet.
   */
  private int ladderRadius;

  /**
   * Follow range that widen raises a mob to during an entrance search; 0 turns the search off in
   * findEntrance.
   */
  private double pathRange;

  /** Ricerche di scala ancora permesse in questo ciclo. */
  private int searchesLeft;
  /**
   * Minimum wait between two widened searches by the same hunt, counted from the moment a search
   * starts.
   */
  private static final long SEARCH_MILLIS = 3000L;

  /**
   * Amplifier of the slowness applied by freeze; unfreeze removes slowness only at exactly this
   * amplifier, so slowness effects from other sources are left in place.
   */
  private static final int FREEZE_AMPLIFIER = 10;

  /**
   * Chosen once when the class loads, so every break effect uses the same constant.
   */
  static final Effect ROTTURA = rottura();

  /** The block-break effect with sound where the server has it, the plain one otherwise. */
  private static Effect rottura() {
    // The constant is looked up by name because Effect.valueOf throws IllegalArgumentException
    // when the server has no such entry, which lets the fallback take over instead of failing at
    // class load.
    try {
      return Effect.valueOf("DESTROY_BLOCK_WITH_SOUND");
    } catch (IllegalArgumentException mancante) {
      return Effect.DESTROY_BLOCK;
    }
  }

  /** Porte aperte dai mob, con l'istante in cui richiuderle. */
  private final Map<Block, Long> mobOpened = new HashMap<>();

  /** Mob che stanno salendo una scala, con la scadenza della spinta verso l'alto. */
  private final Map<UUID, Long> climbing = new HashMap<>();

  /** Ricerche di scala a vuoto per mob. */
  /** Tentativi di un mob di raggiungere una scala. */
  private final Map<UUID, Integer> ladderMisses = new HashMap<>();
  /**
   * useLadder gives up once a mob's miss count exceeds this; each try adds 1 and a failed path
   * sets it to the previous count plus 4.
   */
  private static final int LADDER_GIVE_UP = 16;

  /** Cache per tick: il giocatore è al riparo dall'assedio? */
  private final Map<UUID, Boolean> protettiCiclo = new HashMap<>();
  // --- ciclo ---
  /** Periodo del ciclo d'assedio, in tick. */
  /** Ogni quanti tick gira il ciclo. */
  private int periodoCiclo = 1;
  /**
   * Slice that the next siegeTick will handle, always between 0 and periodoCiclo minus 1.
   */
  private int fettaCorrente;

  /** Mob da visitare in questo ciclo, una lista per fetta. */
  private List<List<Mob>> fetteCiclo = new ArrayList<>();
  /** Stessa cosa per il PROSSIMO ciclo, riempita durante questo. */
  private List<List<Mob>> prossimeFette = new ArrayList<>();
  /** Chi è già finito in prossimeFette questo ciclo. */
  private final Set<java.util.UUID> prossimiVisti = new java.util.HashSet<>();

  /** I giocatori della fetta corrente, col bounding box precalcolato. */
  /** Viste dei giocatori per mondo, prese una volta per ciclo. */
  private final Map<World, List<Vista>> visteCiclo = new HashMap<>();

  /** Un giocatore con il suo riquadro, preso una volta per ciclo. */
  private record Vista(Player player, org.bukkit.util.BoundingBox box) {}

  /**
   * Master switch read by arrowFire; arrowFireTicks at 0 also turns the feature off.
   */
  private boolean arrowFireEnabled;
  /**
   * Fire ticks given to a player hit by an arrow from a configured shooter; seconds from the
   * configuration times 20.
   */
  private int arrowFireTicks;
  /**
   * Fire ticks used instead of arrowFireTicks when the player carries true weyland-superficie
   * metadata and no positive weyland-tregua metadata.
   */
  private int arrowFireSurfaceTicks;
  /**
   * Entity types whose arrows set players on fire; the shooter's type is checked, not the arrow's.
   */
  private final Set<EntityType> arrowShooters = EnumSet.noneOf(EntityType.class);
  private static final NamespacedKey NO_LEVEL = NamespacedKey.fromString("levelledmobs:nolevel");
  /**
   * Any mob that carries this key in its data container is left out of besiegers whatever its
   * value.
   */
  private static final NamespacedKey SCENA_DIO = NamespacedKey.fromString("dio:scena");

  // --- costruzione ---
  private boolean placeEnabled;
  /**
   * Block set by placeBlock; loadSettings falls back to DIRT when the configured name is unknown,
   * legacy or not a block.
   */
  private Material placeMaterial;
  /**
   * Placement credits per mob; placedBy counts the credits used and both chiediPiano and
   * placeBlock stop placing once the count reaches this.
   */
  private int maxPlacePerZombie;
  /**
   * Every this many ticks inizioCiclo lowers each mob's used credits by one; 0 turns the
   * regeneration off.
   */
  private int budgetRegenTicks;

  /**
   * Search radius handed to Piano.Regole; raised to at least 4.
   */
  private int planRaggio;
  /**
   * Node cap for one plan search, handed to Piano.Regole; at least 50.
   */
  private int planMaxNodi;
  /**
   * Nodes that pianifica may expand per tick, shared among all queued searches; at least 10.
   */
  private int planNodiTick;
  /**
   * Cost of digging one block in the plan search; at least 1.
   */
  private int planCostoScavo;
  /**
   * Cost of placing one block in the plan search; at least 1.
   */
  private int planCostoPosa;

  /**
   * After a plan is requested, another may be requested only this long later; a search that finds
   * no plan makes the hunt wait three times as long.
   */
  private long planRifaiMillis;
  /** Quanto si può spostare il bersaglio prima di rifare il piano. */
  private int planMetaSpostata;
  /** Mob in attesa che la loro ricerca avanzi. */
  private final Deque<UUID> daPianificare = new ArrayDeque<>();

  // --- rappresaglia ---
  /** Ritorsione: animali e abitanti colpiti possono arrabbiarsi con il giocatore. */
  private boolean retaliationEnabled;
  /**
   * When false, villagers never retaliate; retaliate and rabbiaDiNuovo also skip them while limbo
   * reports activity for the attacker.
   */
  private boolean retaliationVillagers;
  /**
   * Both the floor that anger sets on the mob's attack damage and the damage angerTick deals per
   * hit.
   */
  private double retaliationDamage;
  /**
   * Length of a grudge in ticks; at least 20, and a multiple of 20 since it comes from seconds
   * times 20.
   */
  private int angerTicks;
  /**
   * Speed factor handed to the pathfinder when an angry mob is sent after its player.
   */
  private double retaliationSpeed;
  /**
   * Ticks between two hits of the same angry mob; at least 10.
   */
  private int attackCooldownTicks;

  /**
   * When true, tamed animals neither retaliate nor answer calls for help.
   */
  private boolean skipTamed;
  /**
   * When true, baby animals and villagers neither retaliate nor answer calls for help.
   */
  private boolean skipBabies;
  /**
   * Radius of the box in which callForHelp looks for helpers; 0 turns help off.
   */
  private double helpRadius;

  /**
   * Most mobs a single hit can call for help; 0 turns help off.
   */
  private int maxHelpers;
  /**
   * When true, only mobs of the victim's exact type are called.
   */
  private boolean helpSameSpeciesOnly;

  // ------------------------------------------------------------- water

  private boolean ignoreWater;
  /**
   * Speed of the push that angerTick gives an angry mob in water; at least 0.05.
   */
  private double waterSpeed;

  // ------------------------------------------------------------- buckets

  // --- bucket-drain ---
  private boolean noInfiniteBuckets;

  /**
   * When true, buckets emptied in creative are never dried.
   */
  private boolean bucketsIgnoreCreative;

  /**
   * Delay in ticks between emptying a bucket and the dryUp check; at least 20.
   */
  private long bucketDryTicks;

  /**
   * Most source cells poolToDry may collect; a larger pool is left alone.
   */
  private int bucketMaxBlocks;

  /**
   * Switch read both when scheduling in onEnable and at the start of each cleanup run.
   */
  private boolean cleanupEnabled;
  // --- cleanup ---
  private long cleanupIntervalTicks;
  /**
   * Lead of the cleanup warning over the run; at least 20 ticks and at most the interval minus 20.
   */
  private long cleanupWarnTicks;
  /**
   * When true, items with a custom name and named arrows are kept.
   */
  private boolean cleanupSkipNamed;
  /**
   * Items and arrows younger than this many ticks are kept.
   */
  private int cleanupMinAgeTicks;
  /**
   * When true, players get the warning and the result; the log line is written either way.
   */
  private boolean cleanupAnnounce;
  /**
   * When true, cleanup also removes stuck arrows, tridents excluded.
   */
  private boolean cleanupArrows;
  /**
   * Run counter; it goes into the budget keys so that jobs of different runs never share a key.
   */
  private long cleanupGiro;

  // --- combatlogger ---
  private boolean combatEnabled;
  private boolean combatKillOnQuit;
  /**
   * When true, damage from a mob also tags the player hit; otherwise only player-caused damage
   * tags the victim.
   */
  private boolean combatIncludeMobs;
  /**
   * How long a tag lasts after the last hit; at least one second.
   */
  private long combatTagMillis;
  private long lingerTicks;

  // -------------------------------------------------------------- chests

  // --- death chest ---
  boolean chestEnabled;
  /**
   * Time before a death chest expires; with 0, chests of players who are not downed are placed but
   * never registered, so they never expire.
   */
  long chestExpireMillis;
  /**
   * Enables the hopper button added to death chests on open.
   */
  private boolean grabAllEnabled;
  // --- trashcan ---
  /** Cestino: attivo o no, e numero di righe dell'inventario. */
  private boolean trashEnabled;
  /**
   * Rows of the trash inventory, clamped to 1 through 6.
   */
  private int trashRows;

  // --- torre di pillar letale ---
  /** Limite alle torri costruite sotto i propri piedi. */
  private boolean towerEnabled;
  /**
   * Tallest pillar a player may build under himself; 0 denies every pillar block.
   */
  private int towerMaxHeight;
  /**
   * A placement more than this long after the last accepted one starts a new tower.
   */
  private long towerResetMillis;
  /** Se vero, i giocatori in creativo non sono controllati. */
  private boolean towerIgnoreCreative;
  /**
   * When true, every accepted pillar block and every denial is logged.
   */
  private boolean towerDebug;

  /** Quante celle sotto il piede si esaminano per riconoscere il vuoto. */
  private int towerVoidDepth;
  /** Se vero, il controllo vale anche nell'End. */
  private boolean towerInEnd;

  // --- gravità per-blocco ---
  /** Gravità dei blocchi dopo una rottura. */
  /** Gravità per i materiali scelti in configurazione. */
  private boolean gravityEnabled;
  /** Se falso cadono solo i blocchi marcati come piazzati (`marked`). */
  private boolean gravityNatural;
  /** Se vero, i piazzamenti in creativo non sono marcati. */
  private boolean gravityIgnoreCreative;
  /**
   * Materials subject to gravity; placement, breaking and explosions are checked only for these.
   */
  private final Set<Material> gravityMaterials = EnumSet.noneOf(Material.class);

  /** Chiave del chunk con le chiavi locali dei blocchi piazzati. */
  private NamespacedKey placedKey;
  /**
   * Key of the follow-range modifier that widen adds and removes, so only this plugin's modifier
   * is touched.
   */
  private NamespacedKey rangeKey;
  private NamespacedKey standInKey;
  /**
   * Key written on both halves of every death chest; removeMarkedChest leaves any chest without it
   * untouched.
   */
  NamespacedKey chestKey;
  /**
   * Byte flag on the hopper button item, read by isGrab.
   */
  private NamespacedKey grabKey;
  /**
   * File read once by loadChests at startup.
   */
  private File chestsFile;
  /**
   * Key in chests.yml that holds the save time; leggiCasse skips it and loadChests uses it to work
   * out how long the server was off.
   */
  private static final String HEARTBEAT = "battito";

  /**
   * Loaded into pending in onEnable before the archive is built, since Fonte needs the Sospesi.
   */
  private File pendingFile;
  private Sospesi pending;

  /**
   * Null until onEnable builds it; Registro and Sospesi mark entries only once it exists.
   */
  private Archivio archivio;
  /**
   * Archive entry of the death chests; also the key Fonte answers with a chest snapshot.
   */
  static final String CASSE = "chests";
  /**
   * Archive entry of the pending data; Sospesi marks it on each change.
   */
  static final String SOSPESI = "pending";
  private static final String VOCE_ARCHIVIO = "archivio-istantanea";
  /**
   * Seconds between archive saves; loadSettings hands a changed value to an existing archive.
   */
  private int datiSecondi = 30;

  /** The death chests; every change marks them for saving. */
  final Registro chests = new Registro(() -> archivio, Assedio.CASSE);

  /**
   * Budget queue that spreads work such as cleanup slices, expired chests and chase orders over
   * ticks.
   */
  Budget budget;

  private static final String VOCE_BUDGET = "budget";
  /**
   * Milliseconds per tick the budget may spend; handed to the budget on reload.
   */
  private double budgetMs = 2.0;
  /**
   * Items per tick the budget may run; handed to the budget on reload.
   */
  private int budgetElementi = 20;

  /**
   * Assigned to Config.valori in onEnable before Config.aggiorna runs; each entry pairs a number
   * with a configuration path and a value.
   */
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

  /**
   * Handed to Config.aggiorna in onEnable, together with an empty list, before the settings are
   * read; it holds a number, a map from Italian to English key names, an empty map and a list of
   * message paths.
   */
  static final Config.Traduzione TRADUZIONE = new Config.Traduzione(
          3,
          java.util.Map.of("tempi", "timings", "abilitato", "enabled", "avviso-ms", "warn-ms",
                  "csv-secondi", "csv-seconds", "dati", "data", "secondi-fra-salvataggi",
                  "save-interval-seconds", "elementi-per-tick", "items-per-tick"),
          java.util.Map.of(),
          List.of("tower.message", "tower.edge-message", "death-chest.name", "death-chest.message",
                  "death-chest.expire-message", "death-chest.expired-message", "death-chest.grab-all-name", "trash.title"));
  /**
   * Period of angerTick; ticksLeft and cooldown drop by this much on every run.
   */
  private static final long ANGER_INTERVAL = 4L;
  /**
   * Shortest gap between two tower warnings to the same player.
   */
  private static final long WARN_COOLDOWN_MILLIS = 2000L;

  /**
   * A hunt counts as stuck after this many ticks without moving more than a block horizontally;
   * with a cycle of 10 ticks that is two visits in place.
   */
  private static final int STUCK_TICKS = 20;

  /**
   * fineCiclo forgets a chewed block once it has gone more than this many ticks without a bite;
   * with a cycle of 10 and a last bite in cycle 5, the entry goes at cycle 26, since 21 times 10
   * is 210.
   */
  private static final int CHEW_FORGET_TICKS = 200;

  /**
   * Progress of every block being chewed, shared by all mobs biting it; chew adds to it and
   * fineCiclo ages it out.
   */
  private final Map<Block, Chew> chewing = new HashMap<>();

  /**
   * How long a block stays off limits after another plugin cancelled breaking or placing it.
   */
  private static final long REFUSED_MILLIS = 60_000L;
  /** Blocchi per cui un altro plugin ha cancellato la rottura, con la scadenza del rifiuto. */
  private final Map<Block, Long> refused = new HashMap<>();

  /**
   * One Hunt per mob chasing a player, keyed by the mob's UUID; created by huntTarget, dropped by
   * endHunt, fineCiclo and pruneDeadEntries.
   */
  private final Map<UUID, Hunt> hunts = new HashMap<>();

  /** Avanzamento della rottura di un blocco morso dai mob. */
  private static final class Chew {
    /**
     * Chewing ticks gathered so far; the block breaks when this reaches ticksToBreak.
     */
    int ticks;
    /** Ciclo in cui questo blocco è stato morso l'ultima volta. */
    int cycle;
  }

  /**
   * Counts cycles; inizioCiclo raises it, and Hunt.cycle and Chew.cycle are compared with it.
   */
  private int siegeCycle;

  /**
   * Placement credits used per mob UUID; placeBlock raises it, inizioCiclo lowers it during
   * regeneration and pruneDeadEntries drops dead mobs.
   */
  private final Map<UUID, Integer> placedBy = new HashMap<>();

  /**
   * Grudges per mob UUID; anger creates or refreshes them and angerTick counts them down and
   * removes them.
   */
  private final Map<UUID, Anger> angry = new HashMap<>();

  static final class Anger {
    /**
     * Player the grudge is against; rancoreVivo compares it with the player a queued chase was
     * made for.
     */
    UUID player;
    /**
     * Ticks left; angerTick removes the entry when it reaches zero or below.
     */
    int ticksLeft;
    /**
     * Ticks before the next hit is allowed; reset to attackCooldownTicks after each hit.
     */
    int cooldown;
  }

  /**
   * Time in millis of each player's last tag; onQuit removes the entry.
   */
  private final Map<UUID, Long> inCombat = new HashMap<>();

  private static final class Hunt {
    /**
     * UUID of the hunted player; a target change in huntTarget replaces the whole Hunt.
     */
    UUID player;
    /**
     * Last millis the mob had sight of the player, or when the hunt began; compared with
     * memoryMillis.
     */
    long seen;
    /** Ciclo di siegeTick in cui la caccia è stata vista per l'ultima volta. */
    int cycle;
    /** Rilevamento dell'immobilità: posizione e quanti tick è rimasto fermo. */
    double x;
    /**
     * With x, the position kept for the stuck check; updated only when the mob moves more than one
     * block.
     */
    double z;
    /**
     * Ticks spent near the saved position, raised by periodoCiclo per visit and reset on movement.
     */
    int still;
    /** Blocco che sta tarlando (null = non tarla). */
    Block chew;
    /**
     * Earliest millis for the next widened search; set 3 seconds ahead when a search starts and 9
     * seconds ahead when a detour ends.
     */
    long nextSearch;

    /** Ha i limiti di ricerca ampliati (vedi widen). */
    boolean widening;

    /**
     * Set while a path found by a widened search is being followed; it lasts while the path still
     * reaches the player and the mob has been still for under 60 ticks.
     */
    boolean detour;

    /** Piano di scavo da seguire (null = nessuno in corso). */
    List<Piano.Passo> piano;

    /** Prossimo passo del piano. */
    int passo;
    /** Ricerca del piano in corso. */
    Piano.Ricerca ricerca;
    /**
     * Cell the plan search started from; used as the previous cell of the first step.
     */
    int pianoX, pianoY, pianoZ;
    /**
     * Player's feet cell when the plan was requested; eseguiPiano drops the plan once the player
     * moves more than planMetaSpostata from it on any axis.
     */
    int metaX, metaY, metaZ;
    /**
     * Earliest millis at which eseguiPiano may request a new plan.
     */
    long prossimoPiano;

    /**
     * Set when a plan needed more blocks than the mob had credits for; later searches then run
     * without placing until the used count drops below usatiAlRifiuto.
     */
    boolean senzaPosa;

    /**
     * Credits used when placing was refused; a smaller count later means credits have regrown.
     */
    int usatiAlRifiuto;

    /**
     * Step that tentativi counts attempts for; -1 before the first step is tried.
     */
    int passoTentato = -1;
    /**
     * Walking attempts on the current step; at the third the mob is teleported instead.
     */
    int tentativi;
  }

  /**
   * Last tower per player UUID; a quit drops it.
   */
  private final Map<UUID, Tower> towers = new HashMap<>();

  /** Base e ultimo piazzamento della torre di un giocatore. */
  private static final class Tower {
    /**
     * UUID of the tower's world; a placement in another world starts a new tower.
     */
    UUID world;
    /**
     * With y and z, the base block; the height is measured from y and the radius from x and z.
     */
    int x;
    int y;
    int z;
    /**
     * Millis of the last accepted or denied placement on this tower.
     */
    long time;
  }

  /**
   * Millis of the last tower warning per player, for the WARN_COOLDOWN_MILLIS gap.
   */
  private final Map<UUID, Long> placeWarned = new HashMap<>();

  private final Map<UUID, StandIn> standIns = new HashMap<>();

  private static final class StandIn {
    UUID player;
    /**
     * UUID of the villager, looked up with Bukkit.getEntity.
     */
    UUID entity;
    String name;
    ItemStack[] inventory;
    BukkitTask timeout;
  }

  /**
   * Downed-player handler; also asked by besiegers, huntTarget and angerTick whether a player is
   * down.
   */
  private ATerra aTerra;
  Golem golem;
  Ritorno ritorno;
  Bussola bussola;
  Limbo limbo;
  /**
   * Cycles since the last pruneDeadEntries; multiplied by the cycle length to count ticks.
   */
  private int sinceCleanup;
  /**
   * Ticks gathered toward the next credit regeneration.
   */
  private int sinceRegen;
  Tempi tempi;
  /**
   * Seconds handed to tempi.csv; 0 or more.
   */
  private int tempiCsvSecondi;
  /**
   * Most expired chests in unloaded chunks that expireChests sends to chunk loading per run.
   */
  private static final int CASSE_PER_GIRO = 4;
  /**
   * Chunk load requests per chest before portaVia gives up and only warns.
   */
  private static final int TENTATIVI_CHUNK = 5;
  /**
   * True when the WorldGuard plugin was enabled at startup; a failing WorldGuard call clears it
   * for the rest of the run.
   */
  private boolean wg;

  static final class DeathChest {
    /** The two halves; a single chest has {@code twin == false}. */
    String world;

    /**
     * First half's block; also the key used in expiry messages and queue keys.
     */
    int x, y, z;
    /**
     * True when the chest was placed as a double chest; x2, y2 and z2 are read only then.
     */
    boolean twin;
    int x2, y2, z2;
    /**
     * Owner's UUID; a file entry without an owner loads with the all-zero UUID.
     */
    UUID owner;
    /**
     * Millis after which expireChests removes the chest; Long.MAX_VALUE for downed players'
     * chests.
     */
    long expires;
    /**
     * Set when the chest holds a downed player's items; such chests never expire and keep a
     * backup.
     */
    boolean downed;
    /**
     * Base64 of the serialized chest contents, written by storeInChest for downed players.
     */
    String backup;
    /**
     * Returned to its owner; indicizza then leaves the chest out of the block index and the downed
     * set.
     */
    boolean reso;
    /**
     * Set by onGrabClick while a grabAll is queued, so a second click does not queue another.
     */
    boolean grabbing;
    /**
     * Chunk load requests made for this chest so far; not saved.
     */
    int tentativiChunk;
    /**
     * The five items worn at death, in armour then off-hand order; held only in memory, so it is
     * null after a restart.
     */
    ItemStack[] worn;
    /**
     * Owner's name at death; not saved, so grabAll falls back to the offline player name after a
     * restart.
     */
    String ownerName;

    /** True if the block is this chest or, for a double chest, its second half. */
    boolean contains(Block block) {
      if (!block.getWorld().getName().equals(world)) return false;
      if (block.getX() == x && block.getY() == y && block.getZ() == z) return true;
      // The second half is only compared when twin is set, so the zero defaults of x2, y2 and z2
      // never match a block.
      return twin && block.getX() == x2 && block.getY() == y2 && block.getZ() == z2;
    }
  }

  /**
   * Immutable copy of one chest for the archive; the owner is kept as text, and worn and ownerName
   * are not part of it.
   */
  record CassaSalvata(String world, int x, int y, int z, boolean twin, int x2, int y2, int z2, String owner,
          long expires, boolean downed, String backup, boolean reso) {}

  /**
   * A full set of chest copies with the millis it was taken; testoCasse writes that time as the
   * heartbeat.
   */
  record CasseSalvate(List<CassaSalvata> casse, long battito) {}

    /**
     * Chunk state lookup used by scadute, portaVia and toccabile; statoChunk answers -1 for an
     * unknown world, 0 for an unloaded chunk and 1 for a loaded one.
     */
    interface Chunks { int stato(String world, int x, int z); }

    /**
     * Asks for a chunk to be loaded and answers later through the consumer, true when a chunk came
     * back.
     */
    interface Caricatore { void chiedi(String world, int x, int z, Consumer<Boolean> risposta); }

  /**
   * Keeps the death chests in a list, a block index covering both halves, and the set of downed
   * chests; every change goes through methods that call segna.
   */
  static final class Registro {
    /**
     * All chests in insertion order, including returned ones; this list is what gets saved.
     */
    private final List<DeathChest> casse = new ArrayList<>();

    private final java.util.function.Supplier<Archivio> archivio;

    /**
     * Archive entry that segna marks.
     */
    private final String chiave;

    private record Posto(String mondo, int x, int y, int z) {}

    /**
     * Block to chest for every indexed half; returned chests are never in it.
     */
    private final Map<Posto, DeathChest> indice = new HashMap<>();

    /**
     * Downed chests that are not returned; qualcunoATerra reads only its size.
     */
    private final Set<DeathChest> aTerra = new HashSet<>();

    /**
     * Number of marks so far, raised on every segna.
     */
    int segnature;

    /**
     * Set when a change came before the archive existed; onEnable then beats once so the first
     * save includes it.
     */
    boolean segnatoSenzaArchivio;

    Registro(java.util.function.Supplier<Archivio> archivio, String chiave) {
      this.archivio = archivio;
      this.chiave = chiave;
    }

    /** Sola lettura: si muta solo passando di qui. */
    Iterable<DeathChest> tutte() {
      // A view over the live list: callers can read but not remove, and the list must not change
      // while they iterate.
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
      // No duplicate check: adding the same chest twice stores it twice in the list.
      casse.add(chest);
      indicizza(chest);
      segna();
    }

    /** Toglie una cassa senza toccarne il contenuto. */
    boolean togli(DeathChest chest) {
      // DeathChest does not override equals, so removal matches this exact object; when it is not
      // in the list nothing else is touched and false comes back.
      if (!casse.remove(chest)) return false;
      disindicizza(chest);
      segna();
      return true;
    }

    /** The chest at that block, or null. */
    DeathChest trova(String mondo, int x, int y, int z) {
      // An empty index answers null without building a key.
      return indice.isEmpty() ? null : indice.get(new Posto(mondo, x, y, z));
    }

    /** Ce n'e' una ancora a terra. */
    boolean qualcunoATerra() {
      return !aTerra.isEmpty();
    }

    private void indicizza(DeathChest chest) {
      // A returned chest is never indexed: trova() cannot find it by block and it never counts as
      // downed, whatever its flags say.
      if (chest.reso) return;
      // A later chest at the same block replaces the earlier one in the index.
      indice.put(new Posto(chest.world, chest.x, chest.y, chest.z), chest);
      if (chest.twin) indice.put(new Posto(chest.world, chest.x2, chest.y2, chest.z2), chest);
      if (chest.downed) aTerra.add(chest);
    }

    private void disindicizza(DeathChest chest) {
      // The two-argument remove only drops the entry while it still points at this chest, so
      // removing one chest never unindexes another chest at the same block.
      indice.remove(new Posto(chest.world, chest.x, chest.y, chest.z), chest);
      if (chest.twin) indice.remove(new Posto(chest.world, chest.x2, chest.y2, chest.z2), chest);
      aTerra.remove(chest);
    }

    /**
     * Turns a registered chest into a returned one: unindexed, flagged downed and returned, with
     * the new backup, but still listed so it keeps being saved; false when the chest is not
     * registered.
     */
    boolean ricevuta(DeathChest chest, String backup) {
      if (!casse.contains(chest)) return false;
      disindicizza(chest);
      chest.downed = true;
      chest.reso = true;
      chest.backup = backup;
      segna();
      return true;
    }

    /**
     * Clears the backup of the owner's chests that are not downed; downed chests keep theirs. One
     * mark at the end, only when something changed.
     */
    int togliCopie(java.util.UUID owner) {
      int quante = 0;
      for (DeathChest chest : casse) {
        if (chest.downed || chest.backup == null) continue;
        if (!owner.equals(chest.owner)) continue;
        chest.backup = null;
        quante++;
      }
      if (quante > 0) segna();
      return quante;
    }

    /**
     * Walks a copy because togli removes from the list being read; returns how many returned
     * chests of the owner went.
     */
    int togliRicevute(java.util.UUID owner) {
      int quante = 0;
      for (DeathChest chest : copia()) {
        if (!chest.reso || !owner.equals(chest.owner)) continue;
        if (togli(chest)) quante++;
      }
      return quante;
    }

    /** Allunga la scadenza solo in avanti. */
    void rinvia(DeathChest chest, long expires) {
      // A later or equal expiry already set, or an unregistered chest, leaves everything as is;
      // example: expiry 100000 and request 90000 change nothing.
      if (chest.expires >= expires || !casse.contains(chest)) return;
      chest.expires = expires;
      segna();
    }

    void fissa(DeathChest chest, long expires) {
      // Unlike rinvia, the expiry may also move earlier; an unchanged value skips the mark.
      if (chest.expires == expires || !casse.contains(chest)) return;
      chest.expires = expires;
      segna();
    }

    /**
     * No membership check, so this also marks for a chest that is not registered.
     */
    void copiaRoba(DeathChest chest, String backup) {
      chest.backup = backup;
      segna();
    }

    /**
     * Ends the downed state; without conserva the chest also loses its backup and is removed, with
     * conserva it stays with the new expiry.
     */
    void nonPiuATerra(DeathChest chest, long expires, boolean conserva) {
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

    /**
     * shifted leaves zero, negative and overflowing expiries as they are, so downed chests stay at
     * Long.MAX_VALUE.
     */
    void slitta(long delta) {
      for (DeathChest chest : casse) chest.expires = Assedio.shifted(chest.expires, delta);
      segna();
    }

    /**
     * Marks without a change, so the next save writes a fresh heartbeat.
     */
    void battito() {
      segna();
    }

    /**
     * Throws once the archive exists: loading replaces the list without marking, which is right
     * only before the archive is built.
     */
    void carica(List<DeathChest> kept) {
      if (archivio.get() != null)
        throw new IllegalStateException("Registro.carica() e' solo per l'avvio: a plugin acceso si usano aggiungi/togli/copiaRoba/nonPiuATerra/slitta, che segnano");
      casse.clear();
      casse.addAll(kept);
      indice.clear();
      aTerra.clear();
      for (DeathChest chest : casse) indicizza(chest);
    }

    /**
     * Without an archive the mark is only remembered in segnatoSenzaArchivio.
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

  /**
   * Wraps the pending YAML; keys are player UUIDs as text with the children dead, chest and
   * health.
   */
  static final class Sospesi {
    private final YamlConfiguration dati;
    private final java.util.function.Supplier<Archivio> archivio;

    /**
     * Number of changes, raised by imposta.
     */
    int segnature;

    Sospesi(YamlConfiguration dati, java.util.function.Supplier<Archivio> archivio) {
      this.dati = dati;
      this.archivio = archivio;
    }

    boolean morto(String chiave) {
      // A missing entry reads as false.
      return dati.getBoolean(chiave + ".dead");
    }

    String cassa(String chiave) {
      return dati.getString(chiave + ".chest");
    }

    boolean haVita(String chiave) {
      // Checks presence, not value, so a stored health of 0 still counts.
      return dati.contains(chiave + ".health");
    }

    double vita(String chiave) {
      return dati.getDouble(chiave + ".health");
    }

    /**
     * A null value removes the path, as YamlConfiguration.set does; the archive entry is marked
     * when an archive exists.
     */
    void imposta(String percorso, Object valore) {
      dati.set(percorso, valore);
      segnature++;
      Archivio ora = archivio.get();
      if (ora != null) ora.segna(SOSPESI);
    }

    /**
     * Same change, then an immediate save instead of waiting for the interval.
     */
    void impostaSubito(String percorso, Object valore) {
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
     * Copies the values, header and footer so the archive can write them later without reading the
     * live YAML.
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
    // Keeps the section's key order.
    Map<String, Object> copia = new LinkedHashMap<>();
    for (Map.Entry<String, Object> voce : sez.getValues(false).entrySet()) {
      Object valore = voce.getValue();
      // Nested sections become maps through recursion; lists are copied but their elements are
      // shared.
      if (valore instanceof ConfigurationSection d) copia.put(voce.getKey(), copiaSezione(d));
      else if (valore instanceof List<?> lista) copia.put(voce.getKey(), new ArrayList<>(lista));
      else copia.put(voce.getKey(), valore);
    }
    return copia;
  }

  /**
   * Rebuilds a YAML document from a snapshot, header and footer included, and returns its text.
   */
  static String testoSospesi(SospesiSalvati salvati) {
    YamlConfiguration yaml = new YamlConfiguration();
    yaml.options().setHeader(salvati.testa());
    yaml.options().setFooter(salvati.piede());
    riempi(yaml, salvati.valori());
    return yaml.saveToString();
  }

  /**
   * Inverse of copiaSezione: every Map value becomes a section, whatever its origin.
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

  /**
   * The chest and the death flag are set first, then clearing the health asks for an immediate
   * save, taken after all three changes are in the data.
   */
  static void controfiguraUccisa(Sospesi sospesi, String npc, String chest) {
    if (chest != null) sospesi.imposta(npc + ".chest", chest);
    sospesi.imposta(npc + ".dead", true);
    sospesi.impostaSubito(npc + ".health", null);
  }

  /**
   * Removes the player's whole entry and runs dopo after the save, or at once without an archive.
   */
  static void contoScontato(Sospesi sospesi, String npc, Runnable dopo) {
    sospesi.impostaPoi(npc, null, dopo);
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
    public Object istantanea(String voce) {
      // The chest snapshot carries the current time from the supplied clock, which becomes the
      // saved heartbeat.
      if (CASSE.equals(voce)) return Assedio.istantanea(casse.tutte(), orologio.getAsLong());
      if (SOSPESI.equals(voce)) return sospesi.istantanea();
      // Any other entry name has no snapshot.
      return null;
    }

    @Override
    public String testo(Object preso) {
      // Each snapshot type has its own writer; the order of the two checks does not matter since a
      // value can be only one of them.
      if (preso instanceof CasseSalvate c) return Assedio.testoCasse(c);
      if (preso instanceof SospesiSalvati s) return Assedio.testoSospesi(s);
      // Anything that is neither snapshot type must already be a String, or the cast throws
      // ClassCastException.
      // Data that is neither snapshot type must be a String, or the cast throws
      // ClassCastException.
      return (String) preso;
    }
  }

  /**
   * Il cestino: l'InventoryHolder serve a riconoscerlo alla chiusura,
   * quando viene svuotato.
   */
  private static final class Trash implements org.bukkit.inventory.InventoryHolder {

    /**
     * Set right after construction in onCommand; the holder is what onInventoryClose recognises.
     */
    Inventory inventory;

    @Override
    public Inventory getInventory() {
      return inventory;
    }
  }

  // --- punizioni: secchiello e rancore --------------------------------------------
  /**
   * Che tipo di fluido c'e' in una cella.
   */
  interface Cells {
    /**
     * Answers CELL_OTHER, CELL_SOURCE or CELL_FLOW for the cell; dryUp supplies one backed by the
     * world.
     */
    int kind(int x, int y, int z);
  }

    /** Registers the WorldGuard flag; on failure logs a warning in the configured language. */
    @Override
    public void onLoad() {
        // Without the WorldGuard plugin there is no flag to register.
        if (getServer().getPluginManager().getPlugin("WorldGuard") == null) {
            return;
        }
        try {
            Wg.registra("assedio");
        } catch (RuntimeException | LinkageError e) {
            // The configuration is not loaded yet at this stage, so the language is read straight
            // from config.yml to log the warning in it; any failure leaves the default language.
            try {
                File config = new File(getDataFolder(), "config.yml");
                if (config.isFile()) {
                    Lang.imposta(Config.linguaDi(Files.readString(config.toPath())));
                }
            } catch (IOException | RuntimeException ignored) {}
            getLogger().warning(Lang.t(null, "log.wg-flag-failed", "error", e));
        }
    }

    /** Whether the location sits in a WorldGuard region; false without WorldGuard. */
    boolean protetta(Location blocco) {
        // Without WorldGuard nothing is protected.
        if (!wg) return false;
        try {
            // Protected means a region answered; the first failure turns the checks off, so later
            // calls return false at once.
            return Wg.regione(blocco) != null;
        } catch (RuntimeException | LinkageError e) {
            getLogger().warning(Lang.t(null, "log.wg-error", "error", e));
            wg = false;
            return false;
        }
    }

    /** Whether no death chest may be placed at {@code posto}: protected, or inside a WorldGuard region. */
    boolean senzaCassa(Location posto) {
        // A chest is refused in protected places and also in any WorldGuard region.
        if (protetta(posto)) return true;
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
        // Examples: flag set to allow (true) gives false, flag set to deny (false) gives true, no
        // flag with 2 regions gives true, no flag with 0 regions gives false.
        return dentro != null ? !dentro : regioni > 0;
    }

    /* === system === */

    @Override
    public void onEnable() {
        // tempi must exist first: loadSettings configures it and every timer is wrapped by it.
        tempi = Tempi.di(this, "/assedio timings");
        saveDefaultConfig();
        // Config.valori is set before Config.aggiorna so the update can use it, and the file is
        // updated before loadSettings reads it.
        Config.valori = VALORI_CAMBIATI;
        Config.aggiorna(this, List.of(), TRADUZIONE);
        loadSettings();
        org.bukkit.plugin.Plugin wgPlugin =
                getServer().getPluginManager().getPlugin("WorldGuard");
        // WorldGuard counts only when present and enabled at this point.
        wg = wgPlugin != null && wgPlugin.isEnabled();
        Bedrock.prepara(this);

        // Keys must exist before loading chests and before any event can reach the handlers that
        // read them.
        placedKey = new NamespacedKey(this, "terra-posata");
        rangeKey = new NamespacedKey(this, "raggio-ingresso");
        standInKey = new NamespacedKey(this, "controfigura");
        pendingFile = new File(getDataFolder(), "pending.yml");
        // The supplier reads archivio lazily, so Sospesi works before the archive exists and marks
        // it once it does.
        pending = new Sospesi(YamlConfiguration.loadConfiguration(pendingFile),
                () -> archivio);
        chestKey = new NamespacedKey(this, "cassa-morte");
        grabKey = new NamespacedKey(this, "prendi-tutto");

        chestsFile = new File(getDataFolder(), "chests.yml");
        // Chests load before the archive is built, since Registro.carica throws once an archive
        // exists.
        loadChests();
        archivio = new Archivio(this, getDataFolder(),
                new Fonte(chests, pending, System::currentTimeMillis),
                datiSecondi, tempi, VOCE_ARCHIVIO);
        budget = new Budget(this, budgetMs, budgetElementi, tempi, VOCE_BUDGET);
        // Loading shifts expiries and marks while there is no archive; one beat now makes the
        // first save include that.
        if (chests.segnatoSenzaArchivio) {
            chests.battito();
        }
        Ascolto.registra(this, tempi, this);
        aTerra = new ATerra(this);
        aTerra.load(getConfig());
        Ascolto.registra(this, tempi, aTerra);
        for (String comando : List.of("aterra", "rialza", "roulette"))
            getCommand(comando).setExecutor(aTerra);
        // The downed-player timer runs every 2 ticks.
        getServer().getScheduler().runTaskTimer(this, tempi.misura("a terra", aTerra::tick), 2L, 2L);

        ritorno = new Ritorno(this);
        ritorno.load(getConfig());
        bussola = new Bussola(this);
        bussola.load(getConfig());
        Ascolto.registra(this, tempi, bussola);
        getServer().getScheduler().runTaskTimer(this, tempi.misura("bussola", bussola::giro), 40L, 40L);
        Ascolto.registra(this, tempi, ritorno);
        getCommand("ctrova").setExecutor(ritorno);
        // Ritorno's sampling timer exists only when the feature is on at startup.
        if (ritorno.enabled) {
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
        // The siege timer is scheduled only when at least one of breaking, placing or doors is on;
        // periodoCiclo takes its value here.
        if (breakEnabled || placeEnabled || doorsEnabled) {
            // Mobs are spread over breakInterval slices, one slice handled per tick.
            periodoCiclo = breakInterval;
            fettaCorrente = 0;
            fetteCiclo.clear();
            // Both slice lists need one list per slice, since fettaDi indexes them directly.
            for (int i = 0; i < periodoCiclo; i++) fetteCiclo.add(new ArrayList<>());
            prossimeFette.clear();
            for (int i = 0; i < periodoCiclo; i++) prossimeFette.add(new ArrayList<>());
            prossimiVisti.clear();
            // First run after breakInterval ticks, then every tick, each handling one slice.
            getServer().getScheduler().runTaskTimer(this, tempi.misura("assedio", this::siegeTick),
                    breakInterval, 1L);
        }
        if (doorsEnabled && laddersEnabled) {
            // Ladder climbing needs its push every tick, so this timer runs each tick.
            getServer().getScheduler().runTaskTimer(this, tempi.misura("scale", this::climbTick), 1L, 1L);
        }
        getServer().getScheduler().runTaskTimer(this, tempi.misura("rancore", this::angerTick), ANGER_INTERVAL, ANGER_INTERVAL);
        if (chestEnabled && chestExpireMillis > 0) {
            // Expiry check every 600 ticks.
            getServer().getScheduler().runTaskTimer(this, tempi.misura("scadenza casse", this::expireChests),
                    600L, 600L);
        }
        if (cleanupEnabled) {
            // The warning fires cleanupWarnTicks before each run: with an interval of 1200 and a
            // warning of 200, warnings come at 1000, 2200 and so on, runs at 1200, 2400 and so on.
            long primo = Math.max(1, cleanupIntervalTicks - cleanupWarnTicks);
            getServer().getScheduler().runTaskTimer(this, tempi.misura("pulizia avviso", this::cleanupWarn),
                    primo, cleanupIntervalTicks);
            getServer().getScheduler().runTaskTimer(this, tempi.misura("pulizia", this::cleanupRun),
                    cleanupIntervalTicks, cleanupIntervalTicks);
        }
        // One log line summing up the active settings in the configured language.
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
        // Each step is optional: failures are ignored and an empty server skips the entity part.
        org.bukkit.plugin.Plugin we = Bukkit.getPluginManager().getPlugin("WorldEdit");
        if (we != null) {
            // Loads the WorldEdit classes off the main thread.
            Bukkit.getScheduler().runTaskLaterAsynchronously(this, () -> {
                // Each class is loaded with WorldEdit's own class loader, and errors are swallowed
                // one by one.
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
            // One round trip of a single stone stack through byte serialization.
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
        // Without worlds or loaded chunks there is nowhere to create the entities.
        if (mondi.isEmpty()) return;
        World mondo = mondi.get(0);
        Chunk[] caricati = mondo.getLoadedChunks();
        if (caricati.length == 0) return;
        Chunk pezzo = caricati[0];
        // Centre of the first loaded chunk, at height 64 or the world's minimum if that is higher.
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
        // False when the downed handler is missing or the player is null.
        return aTerra != null && target != null && aTerra.rialzaDio(target);
    }

    /** Whether the player is downed. */
    boolean aTerra(Player target) {
        return aTerra != null && aTerra.isDowned(target);
    }

    /** When the player's combat tag ends, in millis; 0 when untagged or combat tagging is off. */
    public long fineCombattimento(UUID player) {
        // Example: tagged at millis 1000 with a 30-second tag gives 31000.
        Long ultimo = combatEnabled ? inCombat.get(player) : null;
        return ultimo == null ? 0 : ultimo + combatTagMillis;
    }

    /** Whether the player is in limbo. */
    public boolean inLimbo(UUID player) {
        return limbo != null && limbo.dentro(player);
    }

    /** Whether the player has begged; always true without limbo. */
    public boolean implorato(UUID player) {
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
        // Iterates a copy because retire removes from standIns.
        for (StandIn standIn : new ArrayList<>(standIns.values())) retire(standIn, true);
        spegni(budget, archivio, chests);
    }

    /**
     * Shutdown sequence: empties and stops the budget, then records the chests
     * and closes the archive.
     */
    static void spegni(Budget budget, Archivio archivio,
                       Registro chests) {
        // The budget is emptied with the key prefix used by chiaveScaduta, then stopped, before
        // the last registry beat.
        if (budget != null) { // null if onEnable was interrupted early
            budget.svuota("cassa scaduta ");
            budget.ferma();
        }
        // The beat marks the chests so closing the archive writes them with a fresh heartbeat.
        if (archivio == null) return; // null if onEnable was interrupted early
        if (chests != null)
            chests.battito();
        archivio.chiudi();
    }

    private static boolean percorsoSicuro(Pathfinder.PathResult path) {
        // Pairs are checked from the mob's next point onward; the start at 1 keeps i-1 a valid
        // index.
        List<Location> punti = path.getPoints();
        for (int i = Math.max(1, path.getNextPointIndex()); i < punti.size(); i++) {
            Location da = punti.get(i - 1);
            Location a = punti.get(i);
            // Niente cadute di oltre 3 blocchi tra due punti.
            if (da.getBlockY() - a.getBlockY() > 3) return false;
            // Niente liquido sopra altro liquido (acqua profonda o a mezz'aria).
            // Un guado con un blocco solido sotto resta possibile.
            Block stop = a.getBlock();
            // A liquid with more liquid under it fails; a liquid over solid ground passes.
            if (stop.isLiquid() && stop.getRelative(BlockFace.DOWN).isLiquid()) return false;
        }
        return true;
    }

    private void loadSettings() {
        // Rereads the file, then sets language and timings before any other value.
        reloadConfig();
        Lang.carica(this, getConfig().getString("language"));
        tempi.imposta(
                getConfig().getBoolean("timings.enabled", true),
                getConfig().getDouble("timings.warn-ms", 20));
        tempiCsvSecondi = Math.max(0, getConfig().getInt("timings.csv-seconds", 0));
        tempi.csv(this, tempiCsvSecondi);

        FileConfiguration cfg = getConfig();
        // A changed save interval is handed to an existing archive; at startup the archive does
        // not exist yet and reads datiSecondi when built.
        int salva = Math.max(1, cfg.getInt("data.save-interval-seconds", 30));
        if (salva != datiSecondi) {
            datiSecondi = salva;
            if (archivio != null) archivio.imposta(datiSecondi);
        }

        budgetMs = cfg.getDouble("budget.ms-per-tick", 2.0);
        budgetElementi = cfg.getInt("budget.items-per-tick", 20);
        // The budget exists only after onEnable built it; at startup it reads these fields
        // instead.
        if (budget != null) budget.imposta(budgetMs, budgetElementi);

        breakEnabled = cfg.getBoolean("mob-break.enabled", true);
        breakInterval = Math.max(1, cfg.getInt("mob-break.check-interval-ticks", 10));
        // Example: interval 10 and a configured 5 give 10.
        ticksToBreak = Math.max(breakInterval, cfg.getInt("mob-break.ticks-to-break", 30));
        digDown = cfg.getBoolean("mob-break.dig-down", true);
        breakDrops = cfg.getBoolean("mob-break.drop-items", false);
        maxBreakDistance = Math.max(1, cfg.getInt("mob-break.max-distance", 32));
        // Example: a configured 1 becomes 3 seconds, 3000 millis.
        memoryMillis = Math.max(3, cfg.getLong("mob-break.memory-seconds", 30)) * 1000L;
        // Sets are cleared before refilling so a reload drops removed entries.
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
        // Names are trimmed and upper-cased before matching.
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
        // The floor applies after conversion: 0 seconds still gives 20 ticks.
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
        // Example: 0 seconds becomes the minimum of 20 ticks.
        bucketDryTicks = Math.max(20, cfg.getLong("buckets.seconds-before-drying", 5) * 20);
        bucketMaxBlocks = Math.max(1, cfg.getInt("buckets.max-blocks", 64));

        cleanupEnabled = cfg.getBoolean("cleanup.enabled", true);
        // Example: 5 seconds would be 100 ticks and becomes the minimum of 200.
        cleanupIntervalTicks = Math.max(200, cfg.getLong("cleanup.interval-seconds", 60) * 20);
        // Example: interval 200 and warning 10 seconds (200 ticks) give a warning of 180, so the
        // warning always precedes the run.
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
        // Inventory sizes must be whole rows between 1 and 6, so the value is clamped.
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
            // Trimmed and upper-cased so configuration entries in any case match.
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
                // valueOf throws IllegalArgumentException for unknown names, which are logged and
                // skipped.
                out.add(EntityType.valueOf(raw.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                getLogger().warning(Lang.t(null, "log.bad-entity", "path", path, "name", raw));
            }
        }
    }

    // --- THE SIEGE ------------------------------------------------------------------------

    private void siegeTick() {
        long now = System.currentTimeMillis();
        // Fetta di questo tick; il contatore passa subito alla prossima.
        int fetta = fettaCorrente;
        // The counter moves on before any work, so an exception still lets the next tick take the
        // next slice.
        fettaCorrente = (fettaCorrente + 1) % periodoCiclo;
        // Both per-tick caches are cleared at the start and again in finally, so they never
        // outlive one tick.
        protettiCiclo.clear();
        visteCiclo.clear();
        try {
            // Searches advance every tick, whatever slice is running.
            pianifica(now);
            // Slice 0 opens a cycle, so the swap happens before scansiona fills the lists for the
            // next cycle and before this cycle's mobs are visited. With a cycle of 3: slice 0
            // swaps, scans and visits; slice 1 scans and visits; slice 2 scans, visits and closes.
            if (fetta == 0) inizioCiclo();
            scansiona(fetta);
            List<Mob> assedianti = fetteCiclo.get(fetta);
            // Mobs were gathered a cycle earlier, so ones removed since then are skipped.
            for (Mob mob : assedianti) { if (mob.isValid()) visita(mob, now); }
            // The list is emptied after use so the swap hands back an empty one.
            assedianti.clear();
            // The last slice closes the cycle.
            if (fetta == periodoCiclo - 1) fineCiclo(now);
        } finally {
            protettiCiclo.clear();
            visteCiclo.clear();
        }
    }

    /** A che fetta va un id: stabile tra un ciclo e l'altro. */
    static int fettaDi(UUID id, int periodo) {
        // floorMod keeps the result non-negative: a hash of -7 with a period of 3 gives 2.
        return Math.floorMod(id.hashCode(), periodo);
    }

    /** Apertura di un ciclo: pulizie, rigenerazione del budget di posa e scambio delle fette. */
    private void inizioCiclo() {
        // Pruning about every 6000 ticks: with a cycle of 10 that is every 600 cycles.
        if (++sinceCleanup * periodoCiclo >= 6000) { sinceCleanup = 0; pruneDeadEntries(); }
        if (budgetRegenTicks > 0) {
            sinceRegen += periodoCiclo;
            // Each regeneration lowers every mob's used credits by one, never below zero.
            if (sinceRegen >= budgetRegenTicks) {
                sinceRegen = 0;
                placedBy.replaceAll((id, crediti) -> Math.max(0, crediti - 1));
            }
        }
        siegeCycle++;
        // Only one widened entrance search is allowed per cycle across all mobs.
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
                // A mob near several players in different slices is added only once per cycle, and
                // goes into the slice of its own UUID, not the player's.
                if (prossimiVisti.add(mob.getUniqueId())) {
                    prossimeFette.get(fettaDi(mob.getUniqueId(), periodoCiclo)).add(mob);
                }
            }
        } finally {
            tempi.fine("assedio cerca", t);
        }
    }

    private void visita(Mob mob, long now) {
        // Breakers chew and place; openers open doors and use ladders; a mob may be both.
        boolean abbatte = breakers.contains(mob.getType());
        boolean apreLeVie = opener(mob);
        Player player = huntTarget(mob, now);
        // No hunted player in range means nothing to do this visit.
        if (player == null) return;
        Location loc = mob.getLocation();
        // huntTarget returned a player, so a Hunt for this mob exists here.
        Hunt hunt = hunts.get(mob.getUniqueId());
        hunt.cycle = siegeCycle;

        // Si è spostato di più di un blocco in orizzontale? Altrimenti conta il tempo da fermo.
        double dx = loc.getX() - hunt.x;
        double dz = loc.getZ() - hunt.z;
        // Comparing squared distance with 1.0 means more than one block of horizontal movement
        // resets the stuck count.
        if (dx * dx + dz * dz > 1.0) {
            hunt.x = loc.getX();
            hunt.z = loc.getZ();
            hunt.still = 0;
        } else {
            // Each visit is one cycle apart, so the count grows by the cycle length.
            hunt.still += periodoCiclo;
        }
        boolean fermo = hunt.still >= STUCK_TICKS;

        double dy = player.getLocation().getY() - loc.getY();
        // Già addosso al giocatore e con la vista libera.
        boolean addosso = Math.hypot(player.getLocation().getX() - loc.getX(),
                player.getLocation().getZ() - loc.getZ()) < 2.0
                && Math.abs(dy) < 1.5 && mob.hasLineOfSight(player);
        // Taken before findEntrance and later steps, which may change the plan.
        boolean conPiano = hunt.piano != null;

        // The entrance search runs only without a plan and when not already close; while it holds
        // a detour, doors are still opened and nothing else happens.
        if (!addosso && !conPiano && findEntrance(mob, player, hunt, fermo, now)) {
            if (apreLeVie) openDoorsAhead(mob, player, dy, fermo);
            return;
        }

        if (apreLeVie) {
            openDoorsAhead(mob, player, dy, fermo);
            // Ladders are tried only with a vertical gap of at least 2, no plan, and either stuck
            // or without a path that reaches the player.
            if (laddersEnabled && !conPiano && Math.abs(dy) >= 2.0
                    && (fermo || !pathReaches(mob, player)) && useLadder(mob, dy)) return;
        }

        // Mobs that are not breakers stop after doors and ladders.
        if (!abbatte) return;
        if (!addosso && !pathReaches(mob, player)) {
            // Without a reaching path, a breaker follows or requests a plan when breaking or
            // placing is on.
            if (breakEnabled || placeEnabled) eseguiPiano(mob, hunt, player, now);
            return;
        }
        // La strada c'è: si lascia il piano e si rende il mob all'AI.
        if (hunt.piano != null || hunt.chew != null) {
            // A reaching path ends any plan or chewing and lifts the freeze.
            lasciaPiano(hunt);
            unfreeze(mob);
        }
    }

    /** Chiusura di un ciclo: cacce scadute, porte, tarlature ferme e rifiuti scaduti. */
    private void fineCiclo(long now) {
        // Via le cacce non viste in questo ciclo e più vecchie di memoryMillis.
        hunts.entrySet().removeIf(e -> {
            // Kept when seen this cycle or within memory; a hunt that was widening or detouring
            // also loses its follow-range modifier.
            Hunt h = e.getValue();
            if (h.cycle == siegeCycle || now - h.seen <= memoryMillis) return false;
            if ((h.detour || h.widening) && Bukkit.getEntity(e.getKey()) instanceof Mob mob) widen(mob, false);
            return true;
        });
        if (doorsEnabled) {
            long t = tempi.inizio();
            // Doors are closed once per cycle, timed under their own label.
            try { closeDoors(); } finally { tempi.fine("assedio porte", t); }
        }
        // Tarlature ferme da oltre 200 tick: si toglie la crepa e si dimentica il blocco.
        chewing.entrySet().removeIf(e -> {
            // Entries bitten within the last 200 ticks stay.
            if ((siegeCycle - e.getValue().cycle) * periodoCiclo <= CHEW_FORGET_TICKS) return false;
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
        // A set, so a mob near two players of this slice appears once.
        Set<Mob> out = new HashSet<>();
        double raggio = maxBreakDistance;
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Only players whose UUID falls in this slice are scanned this tick.
            if (fettaDi(p.getUniqueId(), periodoCiclo) != fettaCorrente) continue;
            if (p.isDead() || p.getGameMode() == GameMode.CREATIVE
                    || p.getGameMode() == GameMode.SPECTATOR
                    || aTerra.isDowned(p) || protettaCiclo(p)
                    || LimboRegole.mondoBackrooms(p.getWorld().getName())) continue;
            // The search is a box with the same half-size on every axis, not a sphere.
            for (Mob mob : p.getWorld().getNearbyEntitiesByType(Mob.class,
                    p.getLocation(), raggio, raggio, raggio)) {
                // Mobs that can neither break nor open are of no use to the siege.
                if (!breakers.contains(mob.getType()) && !opener(mob)) continue;
                // The && binds tighter: a mob is skipped when it has the SCENA_DIO key, or when it
                // has a string under NO_LEVEL equal to "mms".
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
        // The first lookup in a tick asks WorldGuard and stores the answer; siegeTick clears the
        // cache.
        Boolean cached = protettiCiclo.get(p.getUniqueId());
        if (cached == null) {
            cached = protetta(p.getLocation());
            protettiCiclo.put(p.getUniqueId(), cached);
        }
        return cached;
    }

    private boolean opener(Mob mob) {
        // Only Monster instances open doors, and only when the type is not excluded.
        return doorsEnabled && mob instanceof Monster && !doorExcluded.contains(mob.getType());
    }

    private void endHunt(Mob mob) {
        // Also drops the ladder misses; the follow-range modifier goes only when a hunt existed.
        ladderMisses.remove(mob.getUniqueId());
        if (hunts.remove(mob.getUniqueId()) != null) widen(mob, false);
    }

    /**
     * Il percorso attuale del pathfinder arriva entro 2,5 blocchi dal giocatore, e senza
     * tratti pericolosi?
     */
    private static boolean pathReaches(Mob mob, Player player) {
        // Only the path the mob is already following is examined; no new search starts here.
        Pathfinder.PathResult path = mob.getPathfinder().getCurrentPath();
        if (path == null || !path.canReachFinalPoint()) return false;
        Location end = path.getFinalPoint();
        if (end == null || !end.getWorld().equals(player.getWorld())) return false;
        // The end point is moved to its block's centre, then must lie within 2.5 blocks of the
        // player (6.25 squared).
        if (end.add(0.5, 0, 0.5).distanceSquared(player.getLocation()) > 2.5 * 2.5) return false;
        // Ci arriva, ma il percorso non deve passare per acqua profonda o grandi salti.
        return percorsoSicuro(path);
    }

  /**
   * Se il mob non arriva al giocatore, allarga per un po' il raggio di ricerca
   * e prova a trovare un percorso: se lo trova lo segue finché regge.
   */
  private boolean findEntrance(Mob mob, Player player, Hunt hunt, boolean searchAllowed, long now) {
    // A hunt is in one of three states: detour, widening for a single visit, or idle.
    if (hunt.detour) {
      // The detour holds while the path still reaches and the mob has been still for under 60
      // ticks.
      if (pathReaches(mob, player) && hunt.still < 60) return true;
      hunt.detour = false;
      // A failed detour waits 9 seconds before another search and gives the follow range back.
      hunt.nextSearch = now + 9000;
      widen(mob, false);
      return false;
    }
    if (hunt.widening) {
      // Widening lasts one visit: this visit decides whether a path was found.
      hunt.widening = false;
      Pathfinder pf = mob.getPathfinder();
      boolean reaches = pathReaches(mob, player);
      if (!reaches) {
        long t = tempi.inizio();
        // With the wider follow range the pathfinder searches straight to the player.
        Pathfinder.PathResult path = pf.findPath(player);
        reaches = path != null && path.canReachFinalPoint() && pf.moveTo(path);
        tempi.fine("assedio ingresso", t);
      }
      // No path: the range goes back and the hunt returns to idle.
      if (!reaches) {
        widen(mob, false);
        return false;
      }
      // A path was found: chewing stops, the stuck count resets and the mob is freed to walk it.
      hunt.detour = true;
      hunt.chew = null;
      hunt.still = 0;
      unfreeze(mob);
      return true;
    }
    // A search needs a positive range, a stuck mob, its own wait over, a search left this cycle
    // and no reaching path.
    if (pathRange > 0 && searchAllowed && now >= hunt.nextSearch
        && searchesLeft > 0 && !pathReaches(mob, player)) {
      searchesLeft--;
      hunt.nextSearch = now + SEARCH_MILLIS;
      hunt.widening = true;
      // The next visit will check the result through the widening branch.
      widen(mob, true);
    }
    return false;
  }

  private void widen(org.bukkit.entity.Mob mob, boolean grow) {
    org.bukkit.attribute.AttributeInstance range = mob.getAttribute(org.bukkit.attribute.Attribute.FOLLOW_RANGE);
    // Mobs without a follow range are left alone.
    if (range == null) return;
    // The old modifier is always removed first, so at most one is ever applied.
    range.removeModifier(rangeKey);
    // The modifier adds the difference, so the total equals pathRange: a range of 35 and a
    // pathRange of 100 add 65; a range already at or above pathRange gets nothing.
    if (grow && range.getValue() < pathRange) {
      range.addTransientModifier(new org.bukkit.attribute.AttributeModifier(
          rangeKey, pathRange - range.getValue(),
          org.bukkit.attribute.AttributeModifier.Operation.ADD_NUMBER));
    }
  }



  private Player huntTarget(org.bukkit.entity.Mob mob, long now) {
    UUID mobId = mob.getUniqueId();
    org.bukkit.entity.LivingEntity current = mob.getTarget();
    // A mob targeting something other than a player ends its hunt.
    if (current != null && !(current instanceof Player)) {
      endHunt(mob);
      return null;
    }
    Hunt hunt = hunts.get(mobId);
    if (current instanceof Player p) {
      // A new target, or a different player, starts a fresh hunt at the mob's current position.
      if (hunt == null || !hunt.player.equals(p.getUniqueId())) {
        if (hunt != null) endHunt(mob);
        hunt = new Hunt();
        hunt.player = p.getUniqueId();
        hunt.seen = now;
        hunt.x = mob.getLocation().getX();
        hunt.z = mob.getLocation().getZ();
        hunts.put(mobId, hunt);
      } else if (mob.hasLineOfSight(p)) {
        // Il ricordo si rinnova finché il mob vede il giocatore.
        hunt.seen = now;
      }
    }
    // A mob with no target and no hunt is not hunting.
    if (hunt == null) return null;
    // An expired memory ends the hunt and clears the target only if the mob had one.
    if (now - hunt.seen > memoryMillis) {
      endHunt(mob);
      if (current != null) mob.setTarget(null);
      return null;
    }
    Player target = Bukkit.getPlayer(hunt.player);
    // A downed player ends the hunt; the target is cleared only if it was that player.
    if (target != null && aTerra.isDowned(target)) {
      endHunt(mob);
      if (target.equals(current)) mob.setTarget(null);
      return null;
    }
    // Un giocatore protetto chiude la caccia anche se è già in corso.
    if (target != null && protettaCiclo(target)) {
      // The target is left as it is here.
      endHunt(mob);
      return null;
    }
    // Out of range, gone, dead, in creative or spectator, or in another world: nothing this visit,
    // but the hunt stays until its memory runs out.
    if (target == null || target.isDead()
        || target.getGameMode() == org.bukkit.GameMode.CREATIVE
        || target.getGameMode() == org.bukkit.GameMode.SPECTATOR
        || !target.getWorld().equals(mob.getWorld())
        || target.getLocation().distanceSquared(mob.getLocation())
        > (double) maxBreakDistance * maxBreakDistance) {
      return null;
    }
    // A mob that lost its target is pointed back at the remembered player.
    if (current == null) mob.setTarget(target);
    // Vale solo se il mob ha davvero questo giocatore come bersaglio.
    if (!target.equals(mob.getTarget())) return null;
    // Returned only when the mob's target really is this player.
    return target;
  }

  /** Porte, botole e cancelli che non sono di ferro: quelli che un mob può aprire. */
  static boolean mobDoor(String type) {
    // Examples: OAK_DOOR and SPRUCE_FENCE_GATE pass, IRON_DOOR and IRON_TRAPDOOR do not.
    if (type.startsWith("IRON_")) return false;
    return type.endsWith("_DOOR") || type.endsWith("_TRAPDOOR")
        || type.endsWith("_FENCE_GATE");
  }

  /**
   * Salendo serve una scala che continui sopra; scendendo, la cima di una scala
   * che continui sotto.
   */
  static boolean usefulLadder(boolean up, boolean ladderAbove, boolean ladderBelow) {
    // Going up, the ladder must continue above; going down, it must be the top of a ladder going
    // further down.
    return up ? ladderAbove : !ladderAbove && ladderBelow;
  }

  /** Una porta a due blocchi si identifica dalla metà inferiore. */
  private static Block doorKey(Block block) {
    // Both halves of a door map to the lower one, so a door is tracked once in mobOpened.
    if (block.getBlockData() instanceof Door door && door.getHalf() == Bisected.Half.TOP) {
      return block.getRelative(BlockFace.DOWN);
    }
    return block;
  }

  /**
   * Apre le porte ai piedi del mob, sul prossimo punto del percorso e intorno o
   * davanti a lui verso il giocatore; sopra o sotto una scala anche quelle in
   * verticale.
   */
  private void openDoorsAhead(org.bukkit.entity.Mob mob, Player target, double dy,
      boolean omnidirectional) {
    Pathfinder pathfinder = mob.getPathfinder();
    // Door flags are turned on so the pathfinder plans through doors.
    if (!pathfinder.canOpenDoors() || !pathfinder.canPassDoors()) {
      pathfinder.setCanOpenDoors(true);
      pathfinder.setCanPassDoors(true);
    }

    Block feet = feetOf(mob);
    // Room for feet and head, two path cells and two layers of eight neighbours.
    List<Block> candidates = new ArrayList<>(18);
    candidates.add(feet);
    candidates.add(feet.getRelative(BlockFace.UP));
    // Il prossimo punto del percorso, se è vicino.
    Pathfinder.PathResult path = pathfinder.getCurrentPath();
    org.bukkit.Location next = path != null ? path.getNextPoint() : null;
    // The next path point counts only within 2 blocks (4 squared) and in the same world.
    if (next != null && next.getWorld().equals(mob.getWorld())
        && next.distanceSquared(mob.getLocation()) <= 4) {
      candidates.add(next.getBlock());
      candidates.add(next.getBlock().getRelative(BlockFace.UP));
    }
    // Horizontal direction to the player, used to choose cells ahead.
    org.bukkit.util.Vector toPlayer = target.getLocation().toVector()
        .subtract(mob.getLocation().toVector()).setY(0);
    // Two layers: the feet level and the level above.
    for (int dy2 = 0; dy2 <= 1; dy2++) {
      // A stuck mob checks all eight neighbours; otherwise only the cells toward the player.
      if (omnidirectional) {
        for (int dx = -1; dx <= 1; dx++) {
          for (int dz = -1; dz <= 1; dz++) {
            if (dx != 0 || dz != 0) candidates.add(feet.getRelative(dx, dy2, dz));
          }
        }
      } else if (toPlayer.lengthSquared() > 1.0E-6) {
        for (int[] offset : aheadOffsets(toPlayer.getX(), toPlayer.getZ())) {
          candidates.add(feet.getRelative(offset[0], dy2, offset[1]));
        }
      }
    }

    long closeAt = System.currentTimeMillis() + doorCloseMillis;
    for (Block candidate : candidates) {
      // Trapdoors are skipped here and opened only by the vertical checks below.
      if (candidate.getType().name().endsWith("_TRAPDOOR")) continue;
      openIfClosed(candidate, closeAt);
    }

    // Going up: a door or trapdoor one or two blocks above the feet opens when a ladder sits one
    // or two blocks under it; feet at 64 with a ladder at 64 open cells 65 and 66.
    if (dy > 1) {
      for (int h = 1; h <= 2; h++) {
        Block opening = feet.getRelative(0, h, 0);
        if (opening.getRelative(0, -1, 0).getType() == Material.LADDER
            || opening.getRelative(0, -2, 0).getType() == Material.LADDER) {
          openIfClosed(opening, closeAt);
        }
      }
    } else if (dy < -1) {
      // Going down: the feet cell and the one under it open when a ladder lies right beneath them.
      for (int h = -1; h <= 0; h++) {
        Block below = feet.getRelative(0, h, 0);
        if (below.getRelative(BlockFace.DOWN).getType() == Material.LADDER) {
          openIfClosed(below, closeAt);
        }
      }
    }
  }

  private void openIfClosed(Block block, long closeAt) {
    // Type first, then state, then protection, so the WorldGuard lookup only runs for real closed
    // doors.
    if (!mobDoor(block.getType().name())) return;
    if (!(block.getBlockData() instanceof Openable openable) || openable.isOpen()) return;
    if (protetta(block.getLocation())) return;
    setOpen(block, openable, true);
    // The close time is stored under the lower half of a door.
    mobOpened.put(doorKey(block), closeAt);
  }

  /** Apre o chiude il blocco con il suono adatto. */
  private static void setOpen(Block block, Openable openable, boolean open) {
    // The new data is set with physics, so the other half of a door follows.
    openable.setOpen(open);
    block.setBlockData(openable, true);
    String name = block.getType().name();
    Sound sound;
    // Only wooden sounds: iron doors never reach here because mobDoor rejects them.
    if (name.endsWith("_TRAPDOOR")) {
      sound = open ? Sound.BLOCK_WOODEN_TRAPDOOR_OPEN : Sound.BLOCK_WOODEN_TRAPDOOR_CLOSE;
    } else if (name.endsWith("_FENCE_GATE")) {
      sound = open ? Sound.BLOCK_FENCE_GATE_OPEN : Sound.BLOCK_FENCE_GATE_CLOSE;
    } else {
      sound = open ? Sound.BLOCK_WOODEN_DOOR_OPEN : Sound.BLOCK_WOODEN_DOOR_CLOSE;
    }
    block.getWorld().playSound(block.getLocation().add(0.5, 0.5, 0.5), sound, 1f, 1f);
  }

  /** Richiude le porte dopo il timeout; se un mostro è lì davanti, riprova dopo. */
  private void closeDoors() {
    long now = System.currentTimeMillis();
    Iterator<Map.Entry<Block, Long>> it = mobOpened.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<Block, Long> entry = it.next();
      Block block = entry.getKey();
      // A door in an unloaded chunk is forgotten and left as it is.
      if (!block.getWorld().isChunkLoaded(block.getX() >> 4, block.getZ() >> 4)) {
        it.remove();
        continue;
      }
      // A door replaced by something else is forgotten.
      if (!mobDoor(block.getType().name())) {
        it.remove();
        continue;
      }
      if (!(block.getBlockData() instanceof Openable openable)) {
        it.remove();
        continue;
      }
      // Monsters within 2 blocks of the door's centre keep it open.
      var around = block.getWorld().getNearbyEntities(
          block.getLocation().add(0.5, 0.5, 0.5), 2, 2, 2,
          entity -> entity instanceof org.bukkit.entity.Monster);
      if (!around.isEmpty()) {
        // Con un mostro vicino la porta resta aperta ancora.
        entry.setValue(now + doorCloseMillis);
        continue;
      }
      // Past its time and no monster near: forgotten, and closed only if still open.
      if (entry.getValue() <= now) {
        it.remove();
        if (openable.isOpen()) setOpen(block, openable, false);
      }
    }
  }

  /** Un mob che sfonda una porta la apre invece di romperla. */
  @EventHandler(priority = EventPriority.HIGHEST)
  public void onBreakDoor(org.bukkit.event.entity.EntityBreakDoorEvent event) {
    if (!doorsEnabled) return;
    // With doors on, every door break by a mob is cancelled, including iron and protected doors,
    // which then stay shut.
    event.setCancelled(true);
    Block block = event.getBlock();
    if (!mobDoor(block.getType().name())) return;
    if (!(block.getBlockData() instanceof Openable openable) || openable.isOpen()) return;
    if (protetta(block.getLocation())) return;
    setOpen(block, openable, true);
    // The door joins the same close timer as doors opened by openDoorsAhead.
    mobOpened.put(doorKey(block), System.currentTimeMillis() + doorCloseMillis);
  }

  /**
   * Sulla scala il mob la usa (salendo con una spinta verso l'alto); altrimenti
   * va verso la scala utile più vicina, finché i tentativi non sono troppi.
   */
  private boolean useLadder(org.bukkit.entity.Mob mob, double dy) {
    boolean needUp = dy > 0;
    UUID mobId = mob.getUniqueId();
    // The block at the mob's position, not feetOf, so standing in the ladder cell counts.
    Block underFeet = mob.getLocation().getBlock();
    if (underFeet.getType() == Material.LADDER
        || underFeet.getRelative(BlockFace.UP).getType() == Material.LADDER) {
      // On a ladder the misses reset; only going up registers a one-second boost for climbTick.
      ladderMisses.remove(mobId);
      if (needUp) climbing.put(mobId, System.currentTimeMillis() + 1000L);
      return true;
    }

    int misses = ladderMisses.getOrDefault(mobId, 0);
    // Past the limit the mob stops looking for ladders until its misses are cleared.
    if (misses > LADDER_GIVE_UP) return false;
    Block ladder = nearestLadder(underFeet, needUp);
    if (ladder == null) return false;
    // The try is counted before moving.
    ladderMisses.put(mobId, misses + 1);

    Location base = ladder.getLocation();
    // Going up the mob aims at the ladder block; going down at the cell above the ladder's top.
    Location aim = base.add(0.5, needUp ? 0.0 : 1.0, 0.5);
    Location atMob = mob.getLocation();
    double dx = aim.getX() - atMob.getX();
    double dz = aim.getZ() - atMob.getZ();

    // Within 1.5 blocks horizontally a push replaces pathfinding.
    if (Math.hypot(dx, dz) < 1.5) {
      // Già vicino: nessun pathfinding, una spinta orizzontale verso la scala.
      org.bukkit.util.Vector push = new org.bukkit.util.Vector(dx, 0.0, dz);
      // The push is normalised only when not near zero, since a zero vector cannot be normalised;
      // its speed is 0.2, vertical speed kept.
      if (push.lengthSquared() > 1.0E-4) push.normalize().multiply(0.20);
      push.setY(mob.getVelocity().getY());
      mob.setVelocity(push);
    } else {
      long t = tempi.inizio();
      Pathfinder.PathResult path = mob.getPathfinder().findPath(aim);
      boolean ok = path != null && path.canReachFinalPoint() && mob.getPathfinder().moveTo(path);
      tempi.fine("assedio scala", t);
      if (!ok) {
        // Un percorso mancato conta come più tentativi.
        ladderMisses.put(mobId, misses + 4);
        return false;
      }
    }
    return true;
  }

  /** Mantiene la spinta verso l'alto finché il mob è sulla scala e la scalata non è scaduta. */
  private void climbTick() {
    // Nothing to do for most ticks, when no mob is climbing.
    if (climbing.isEmpty()) return;
    long now = System.currentTimeMillis();
    Iterator<Map.Entry<UUID, Long>> climbs = climbing.entrySet().iterator();
    while (climbs.hasNext()) {
      Map.Entry<UUID, Long> entry = climbs.next();
      Entity entity = Bukkit.getEntity(entry.getKey());
      // Entries whose boost expired, or whose mob is gone or dead, are dropped.
      if (entry.getValue() < now || !(entity instanceof org.bukkit.entity.Mob mob)
          || mob.isDead()) {
        climbs.remove();
        continue;
      }
      Block feet = mob.getLocation().getBlock();
      // A mob no longer in or under a ladder loses its boost.
      if (feet.getType() != Material.LADDER
          && feet.getRelative(BlockFace.UP).getType() != Material.LADDER) {
        climbs.remove();
        continue;
      }
      org.bukkit.util.Vector climb = mob.getVelocity();
      // Vertical speed is forced to 0.2 each tick, horizontal speed kept.
      climb.setY(0.20);
      mob.setVelocity(climb);
    }
  }

  /** Scala utile più vicina in orizzontale: si usa solo ciò che è già costruito. */
  private Block nearestLadder(Block feet, boolean needUp) {
    Block best = null;
    int bestDistance = Integer.MAX_VALUE;
    // Salendo si cerca intorno ai piedi, scendendo da uno a tre blocchi più in basso.
    int yMin = needUp ? -1 : -3;
    int yMax = needUp ? 1 : -1;
    for (int dx = -ladderRadius; dx <= ladderRadius; dx++) {
      for (int dz = -ladderRadius; dz <= ladderRadius; dz++) {
        int d2 = dx * dx + dz * dz;
        // A column no closer than the best so far is skipped, so among equal distances the first
        // found in scan order wins.
        if (d2 >= bestDistance) continue;
        for (int dy = yMin; dy <= yMax; dy++) {
          Block block = feet.getRelative(dx, dy, dz);
          if (block.getType() != Material.LADDER) continue;
          boolean above = block.getRelative(BlockFace.UP).getType() == Material.LADDER;
          boolean below = block.getRelative(BlockFace.DOWN).getType() == Material.LADDER;
          if (usefulLadder(needUp, above, below)) {
            best = block;
            bestDistance = d2;
            // The first useful ladder in a column is enough.
            break;
          }
        }
      }
    }
    return best;
  }

  /** Un morso: avanza la rottura del blocco e, alla fine, lo rompe se nessun plugin lo vieta. */
  private void chew(org.bukkit.entity.Mob mob, Hunt hunt, Block block) {
    hunt.chew = block;
    // The mob is held still while it bites.
    freeze(mob);
    mob.swingMainHand();
    // Progress is per block, so several mobs biting the same block add up: with a cycle of 10 and
    // 30 to break, one mob needs three visits, two mobs about two.
    Chew state = chewing.computeIfAbsent(block, b -> new Chew());
    state.ticks += periodoCiclo;
    state.cycle = siegeCycle;
    // The break effect plays on every bite.
    block.getWorld().playEffect(block.getLocation(), ROTTURA, block.getBlockData());
    if (state.ticks < ticksToBreak) {
      // The shown crack is the fraction done: 10 of 30 gives about 0.33.
      crack(block, (float) state.ticks / ticksToBreak);
      return;
    }

    // The block leaves the chewing map and loses its crack before the outcome is known.
    chewing.remove(block);
    crack(block, 0f);
    hunt.chew = null;
    // Si chiede agli altri plugin se il blocco si può togliere.
    org.bukkit.event.entity.EntityChangeBlockEvent change =
        new org.bukkit.event.entity.EntityChangeBlockEvent(mob, block, Material.AIR.createBlockData());
    // Other plugins can veto the removal through the cancel flag of the event.
    Bukkit.getPluginManager().callEvent(change);
    if (change.isCancelled()) {
      // Rifiutato: non si riprova per un minuto.
      refused.put(block, System.currentTimeMillis() + REFUSED_MILLIS);
      return;
    }
    // Lo si smarca prima di toglierlo.
    if (gravityEnabled && gravityMaterials.contains(block.getType())) {
      // The mark is cleared while the block still has its material, so the air left behind is not
      // counted as placed.
      mark(block, false);
    }
    if (breakDrops) {
      block.breakNaturally();
    } else {
      block.setType(Material.AIR);
    }
    // The block above may now lack support.
    fallIfUnsupported(block.getRelative(BlockFace.UP));
  }

  /**
   * Mostra le crepe del blocco ai giocatori entro 48 blocchi, con un id
   * negativo fisso ricavato dal blocco.
   */
  private void crack(Block block, float progress) {
    Location where = block.getLocation();
    // The same block always yields the same id, so each call replaces the stage shown before.
    long key = blockKey(block);
    int id = 0x80000000 | (int) (key ^ (key >>> 32));
    // Players whose bounding box meets a 48-block box around the block see the crack.
    BoundingBox blockBox = BoundingBox.of(where, 48, 48, 48);
    for (Vista vis : visteDi(block.getWorld())) {
      if (vis.box().overlaps(blockBox)) {
        // Progress is capped at 1.
        vis.player().sendBlockDamage(where, Math.min(1f, progress), id);
      }
    }
  }

  /** Viste dei giocatori del mondo, prese una volta e poi riusate. */
  private List<Vista> visteDi(World world) {
    // The list is built once per world per tick; siegeTick clears it.
    List<Vista> vis = visteCiclo.get(world);
    if (vis == null) {
      vis = new ArrayList<>();
      for (Player player : world.getPlayers()) {
        vis.add(new Vista(player, player.getBoundingBox()));
      }
      visteCiclo.put(world, vis);
    }
    return vis;
  }

  /** Toglie la lentezza del freeze se sta per scadere. */
  private void unfreeze(org.bukkit.entity.Mob mob) {
    org.bukkit.potion.PotionEffect slow = mob.getPotionEffect(org.bukkit.potion.PotionEffectType.SLOWNESS);
    // The amplifier and a duration no longer than what freeze gives tell this freeze apart from
    // other slowness effects, which are kept.
    if (slow != null && slow.getAmplifier() == FREEZE_AMPLIFIER && slow.getDuration() <= periodoCiclo + 5) {
      mob.removePotionEffect(org.bukkit.potion.PotionEffectType.SLOWNESS);
    }
  }

  /** Il materiale del blocco è tra quelli che i mob possono rompere. */
  boolean rompibile(Block block) {
    return breakable.contains(block.getType());
  }

  /** Nessun rifiuto in corso per questo blocco. */
  boolean nonRifiutato(Block block) {
    Long until = refused.get(block);
    // A refusal whose time has passed counts as none.
    return until == null || until <= System.currentTimeMillis();
  }

  void rifiuta(Block block) {
    refused.put(block, System.currentTimeMillis() + REFUSED_MILLIS);
  }

  ATerra aTerra() {
    return aTerra;
  }

  void dopoRottura(Block block) {
    // The mark is cleared only when gravity is on, but the block above is checked either way;
    // fallIfUnsupported itself returns when gravity is off.
    if (gravityEnabled) mark(block, false);
    fallIfUnsupported(block.getRelative(BlockFace.UP));
  }

  /**
   * Un animale o un abitante colpito si arrabbia con il giocatore, salvo le
   * esclusioni configurate.
   */
  boolean rabbiaDiNuovo(org.bukkit.entity.Mob mob, Player player) {
    // Same filters as retaliate, but no call for help; returns whether the mob was angered.
    if (!retaliationEnabled || diDio(mob)) return false;
    boolean villager = mob instanceof org.bukkit.entity.AbstractVillager;
    if (!(mob instanceof org.bukkit.entity.Animals) && !villager) return false;
    // Villagers are also skipped while limbo reports activity for the player.
    if (villager && (!retaliationVillagers
        || (limbo != null && !limbo.dioAttivita(player.getUniqueId()).isEmpty()))) return false;
    if (skipTamed && mob instanceof org.bukkit.entity.Tameable tamed && tamed.isTamed()) return false;
    if (skipBabies && mob instanceof org.bukkit.entity.Ageable baby && !baby.isAdult()) return false;
    anger(mob, player);
    return true;
  }

  /** Marchio persistente delle entità escluse dalla ritorsione; null se la chiave non è valida. */
  private static final org.bukkit.NamespacedKey EPURAZIONE =
      org.bukkit.NamespacedKey.fromString("dio:epurazione");

  /** L'entità porta il marchio di epurazione. */
  static boolean diDio(org.bukkit.entity.Entity entity) {
    // A key that failed to parse makes every entity count as unmarked.
    return EPURAZIONE != null
        && entity.getPersistentDataContainer().has(EPURAZIONE);
  }

  /** Un animale domestico non attacca un abitante arrabbiato che ha colpito il padrone. */
  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onLupoDifende(org.bukkit.event.entity.EntityTargetLivingEntityEvent event) {
    // Only targeting caused by an attack on the owner is examined.
    if (event.getReason() != org.bukkit.event.entity.EntityTargetEvent.TargetReason.TARGET_ATTACKED_OWNER) return;
    // No angry mobs means nothing to check.
    if (angry.isEmpty()) return;
    if (event.getTarget() instanceof org.bukkit.entity.AbstractVillager villager
        && angry.containsKey(villager.getUniqueId())) {
      event.setCancelled(true);
    }
  }

  private boolean isChewable(Block block) {
    if (block == null) return false;
    // Il fondo del mondo non si rompe.
    if (block.getY() <= block.getWorld().getMinHeight()) return false;
    // Un plugin ha già detto di no su questo blocco di recente.
    Long until = refused.get(block);
    // A recent refusal by another plugin keeps the block off limits.
    if (until != null && until > System.currentTimeMillis()) return false;
    Material type = block.getType();
    // Air, liquids, materials outside the list and protected blocks are not chewable.
    return !type.isAir() && !block.isLiquid()
        && breakable.contains(type) && !protetta(block.getLocation());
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
                // Out of height or in an unloaded chunk counts as unbreakable, so plans never pass
                // through unloaded chunks.
                if (y < min || y >= max || !mondo.isChunkLoaded(x >> 4, z >> 4)) return 2;
                Block b = mondo.getBlockAt(x, y, z);
                Material m = b.getType();
                if (m.isAir()) return 0;
                if (m == Material.LAVA) return 4;
                if (b.isLiquid()) return 3;        // Prima di isPassable(): l'acqua lo è ma bagna.
                if (b.isPassable()) {
                    // A passable block holding water counts as water.
                    return b.getBlockData() instanceof Waterlogged w && w.isWaterlogged()
                            ? 3 : 0;
                }
                if (m == Material.LADDER || porta(opener, m)) return 0; // ci si sale / si apre al passaggio
                return isChewable(b) ? 1 : 2;
            }

            @Override
            public boolean posabile(int x, int y, int z) {
                // Placement needs a loaded chunk within height, no live refusal, a replaceable
                // block and no protection.
                if (y < min || y >= max || !mondo.isChunkLoaded(x >> 4, z >> 4)) return false;
                Block b = mondo.getBlockAt(x, y, z);
                Long rifiuto = refused.get(b);
                if (rifiuto != null && rifiuto > System.currentTimeMillis()) return false;
                return b.isReplaceable() && !protetta(b.getLocation());
            }
        };
    }

    /**
     * @param opener vero se questo {@link Mob} apre e richiude le porte invece di romperle.
     */
    private boolean attraversabile(Block b, boolean opener) {
        // Liquids count as passable here, unlike in cella, which marks them as water or lava.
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
        // Credits already used by this mob.
        int usate = placedBy.getOrDefault(id, 0);
        // Il limite è cresciuto: si torna a poter posare.
        if (hunt.senzaPosa && usate < hunt.usatiAlRifiuto) hunt.senzaPosa = false;
        // Placing is allowed only when on, not suspended for this hunt and under the cap.
        boolean posa = placeEnabled && !hunt.senzaPosa && usate < maxPlacePerZombie;
        Piano.Regole regole = new Piano.Regole(planRaggio, planMaxNodi, planCostoScavo, planCostoPosa,
                breakEnabled, posa, digDown);
        Block dest = feetOf(player);
        // Start and goal are stored so later checks can tell if mob or player moved.
        hunt.pianoX = dove.getX(); hunt.pianoY = dove.getY(); hunt.pianoZ = dove.getZ();
        hunt.metaX = dest.getX(); hunt.metaY = dest.getY(); hunt.metaZ = dest.getZ();
        // The search is only created here; pianifica advances it later within the node budget.
        hunt.ricerca = new Piano.Ricerca(mondo(mob.getWorld(), opener(mob)), regole,
                hunt.pianoX, hunt.pianoY, hunt.pianoZ, hunt.metaX, hunt.metaY, hunt.metaZ);
        hunt.prossimoPiano = tempoTick + planRifaiMillis;
        // Queued at the back; the queue holds mob UUIDs.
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
            // One node budget per tick, shared by every queued search.
            int budget = planNodiTick;
            while (budget > 0 && !daPianificare.isEmpty()) {
                UUID id = daPianificare.peekFirst();
                Hunt hunt = hunts.get(id);
                // Entries whose hunt or search is gone are dropped without spending budget.
                if (hunt == null || hunt.ricerca == null) { daPianificare.pollFirst(); continue; }
                int prima = hunt.ricerca.espansi();
                boolean pronto = hunt.ricerca.avanza(budget);
                // The budget drops by the nodes actually expanded: with 300 and a search that
                // expands 120 and finishes, 180 remain for the next.
                budget -= hunt.ricerca.espansi() - prima;
                if (!pronto) break; // Il budget è finito a metà: riparte da qui il prossimo ciclo.
                daPianificare.pollFirst();
                List<Piano.Passo> piano = hunt.ricerca.piano();
                if (piano != null && !piano.isEmpty()
                        && Bukkit.getEntity(id) instanceof Mob mob) {
                    Block ora = feetOf(mob);
                    // A finished plan from a mob that moved more than one block on any axis is
                    // restarted from its current cell and sent to the back.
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
                // No plan: the hunt waits three times the replan time, 6 seconds with the default
                // 2.
                if (piano == null) {
                    hunt.ricerca = null;
                    hunt.prossimoPiano = tempoTick + 3L * planRifaiMillis;
                    continue;
                }
                // Placements in the plan are counted against the credits left.
                int posati = 0;
                for (Piano.Passo p : piano) if (p.posa() != null) posati++;
                int usate = placedBy.getOrDefault(id, 0);
                // Example: cap 24, used 20, plan with 6 placements: 6 is more than 4, so the
                // search restarts without placing and the hunt remembers 20 as the count at
                // refusal.
                if (posati > maxPlacePerZombie - usate) {
                    hunt.senzaPosa = true;
                    hunt.usatiAlRifiuto = usate;
                    hunt.ricerca = hunt.ricerca.senzaPosa();
                    daPianificare.addLast(id);
                    continue;
                }
                // The plan is accepted and followed from its first step.
                hunt.ricerca = null;
                hunt.piano = piano;
                hunt.passo = 0;
            }
        } finally {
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
            // Without a plan one is requested only when no search is running and the wait is over.
            if (hunt.ricerca == null && tempoTick >= hunt.prossimoPiano) chiediPiano(mob, hunt, player, ora, tempoTick);
            return;
        }
        // Mentre rosicchia, il piano resta valido.
        boolean aRosicchiare = hunt.chew != null && chewing.containsKey(hunt.chew);
        Block dove = feetOf(player);
        // A player who moved too far from the planned goal makes the plan useless; example:
        // threshold 3 and a move of 4 blocks along x.
        if (!aRosicchiare && lontano(dove, hunt.metaX, hunt.metaY, hunt.metaZ, planMetaSpostata)) {
            rifaiPiano(mob, hunt); return;
        }
        while (hunt.passo < hunt.piano.size() && stessaCella(ora, hunt.piano.get(hunt.passo))) hunt.passo++;
        // Past the last step the plan is done and the mob is freed.
        if (hunt.passo >= hunt.piano.size()) { lasciaPiano(hunt); unfreeze(mob); return; }
        if (!mob.isOnGround() && !ora.isLiquid()) return; // sta cadendo o saltando
        // A new step starts its attempt count from zero.
        if (hunt.passoTentato != hunt.passo) { hunt.passoTentato = hunt.passo; hunt.tentativi = 0; }
        int daX = hunt.pianoX, daY = hunt.pianoY, daZ = hunt.pianoZ;
        if (hunt.passo > 0) { Piano.Passo prima = hunt.piano.get(hunt.passo - 1); daX = prima.x(); daY = prima.y(); daZ = prima.z(); }
        // The mob must be within one block of the previous step's cell, or of the start for the
        // first step; otherwise the plan is dropped.
        if (lontano(ora, daX, daY, daZ, 1)) { rifaiPiano(mob, hunt); return; }
        Piano.Passo p = hunt.piano.get(hunt.passo);
        World mondo = mob.getWorld();
        boolean opener = opener(mob);
        // Prima si libera la strada, un blocco alla volta.
        int[] scavi = p.scava();
        // The dig list holds x, y, z triples, three entries per block.
        for (int i = 0; i < scavi.length; i += 3) {
            Block s = mondo.getBlockAt(scavi[i], scavi[i + 1], scavi[i + 2]);
            // Blocks already open are skipped.
            if (attraversabile(s, opener)) continue;
            // A block that can no longer be chewed drops the plan.
            if (!isChewable(s)) { rifaiPiano(mob, hunt); return; }
            // One bite per visit; the rest of the step waits for the block to break.
            chew(mob, hunt, s); return;
        }
        // Nothing left to dig on this step.
        hunt.chew = null;
        if (p.posa() != null) {
            Block posa = mondo.getBlockAt(p.posa()[0], p.posa()[1], p.posa()[2]);
            // The cell is filled only if still open; a cell already solid counts as done.
            if (posa.isPassable() || posa.isLiquid()) {
                // Qualcuno occupa la cella da riempire: si aspetta.
                if (!mondo.getNearbyEntities(BoundingBox.of(posa), e -> e instanceof LivingEntity && !e.equals(mob)).isEmpty()) {
                    freeze(mob); return;
                }
                // Out of credits suspends placing for this hunt; any other failure refuses the
                // cell for a minute. Either way the plan is dropped.
                if (!placeBlock(mob, posa)) {
                    int usate = placedBy.getOrDefault(mob.getUniqueId(), 0);
                    if (usate >= maxPlacePerZombie) { hunt.senzaPosa = true; hunt.usatiAlRifiuto = usate; }
                    else
                        refused.put(posa, System.currentTimeMillis() + REFUSED_MILLIS);
                    rifaiPiano(mob, hunt); return;
                }
            }
        }
        // The step's cell and the one above must both be passable for the mob to move in.
        Block dest = mondo.getBlockAt(p.x(), p.y(), p.z());
        Block sopra = dest.getRelative(BlockFace.UP);
        // Openers open doors in those two cells first.
        if (opener) {
            long richiusa = System.currentTimeMillis() + doorCloseMillis;
            openIfClosed(dest, richiusa);
            openIfClosed(sopra, richiusa);
        }
        if (attraversabile(dest, opener) && attraversabile(sopra, opener)) {
            Location arrivo = mob.getLocation();
            // Target at the centre of the cell, keeping the mob's facing.
            arrivo.setX(p.x() + 0.5); arrivo.setY(p.y()); arrivo.setZ(p.z() + 0.5);
            // Posa o salita nella stessa colonna: teletrasporto. Altrimenti cammina, e dopo tre tentativi
            // sullo stesso passo si teletrasporta comunque.
            boolean salta = p.posa() != null || (p.x() == ora.getX() && p.z() == ora.getZ() && p.y() > ora.getY());
            // Three walking attempts on the same step switch to teleporting.
            if (!salta && ++hunt.tentativi >= 3) salta = true;
            if (salta) {
                freeze(mob);
                // A failed teleport drops the plan.
                if (!mob.teleport(arrivo)) rifaiPiano(mob, hunt);
                return;
            }
            unfreeze(mob);
            // A failed path order falls back to a teleport; both failing drops the plan.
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
        // Example: the mob at (10, 64, 10), the cell (12, 64, 10), a threshold of 1: the x gap of
        // 2 exceeds it.
        return Math.abs(ora.getX() - x) > soglia || Math.abs(ora.getY() - y) > soglia || Math.abs(ora.getZ() - z) > soglia;
    }

    /**
     * @param mob il {@link Mob} di questo {@link Hunt}.
     * @param hunt il {@link Hunt} di questo {@link Mob}.
     */
    private void rifaiPiano(Mob mob, Hunt hunt) {
        // The search is not touched, and prossimoPiano still gates the next request.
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
        // The effect lasts one cycle plus 5 ticks, so it covers the gap to the next visit; it is
        // not ambient and shows no particles or icon.
        mob.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, periodoCiclo + 5, FREEZE_AMPLIFIER, false, false, false));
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
        // A passable block is itself the feet cell.
        if (sotto.isPassable()) return sotto;
        // Example: soul sand at y 64 has a collision top of 0.875; a mob at y 64.875 stands on it,
        // so the cell above, 65, is returned.
        return standsOn(sotto.getY() + collisionTop(sotto), dove.getY()) ? sotto.getRelative(BlockFace.UP) : sotto;
    }

    /**
     * @param cima altezza della cima del blocco.
     * @param piedi altezza dei piedi.
     * @return vero se i piedi stanno sopra la cima.
     */
    static boolean standsOn(double cima, double piedi) {
        // The tolerance of 0.001 absorbs rounding in the two heights.
        return cima <= piedi + 0.001;
    }

    /**
     * Le celle davanti nella direzione data: in diagonale prima l'asse maggiore, poi l'altro, poi la diagonale.
     *
     * @return le mosse, nell'ordine in cui riprovarle.
     */
    static int[][] aheadOffsets(double versoX, double versoZ) {
        double lunghezza = Math.hypot(versoX, versoZ);
        // The unit direction is rounded with a dead zone of 0.3: direction (3, -1) gives (1, -1),
        // direction (5, 1) gives (1, 0).
        int avantiX = sign(versoX / lunghezza);
        int avantiZ = sign(versoZ / lunghezza);
        // Straight directions give a single cell.
        if (avantiX == 0 || avantiZ == 0) return new int[][] { { avantiX, avantiZ } };
        int[] conX = { avantiX, 0 };
        int[] conZ = { 0, avantiZ };
        // Diagonals: the larger axis first, then the other, then the diagonal; (3, -1) gives (1,
        // 0), (0, -1), (1, -1).
        return Math.abs(versoX) >= Math.abs(versoZ)
                ? new int[][] { conX, conZ, { avantiX, avantiZ } }
                : new int[][] { conZ, conX, { avantiX, avantiZ } };
    }

    /**
     * @param mob il {@link Mob} che posa.
     * @param blocco il blocco da mettere.
     * @return vero se riesce.
     */
    private boolean placeBlock(Mob mob, Block blocco) {
        // No placing while in water, none into non-replaceable blocks and none past the cap.
        if (mob.isInWater()) return false;
        if (!blocco.isReplaceable()) return false;
        UUID mostro = mob.getUniqueId();
        int usate = placedBy.getOrDefault(mostro, 0);
        if (usate >= maxPlacePerZombie) return false;
        if (protetta(blocco.getLocation())) return false;
        // Lascia decidere ai plugin di protezione.
        EntityChangeBlockEvent event = new EntityChangeBlockEvent(mob, blocco, placeMaterial.createBlockData());
        Bukkit.getPluginManager().callEvent(event);
        // A veto refuses the cell for a minute.
        if (event.isCancelled()) { refused.put(blocco, System.currentTimeMillis() + REFUSED_MILLIS); return false; }
        blocco.setType(placeMaterial);
        // Credit spent only after the block is set.
        placedBy.put(mostro, usate + 1);
        blocco.getWorld().playEffect(blocco.getLocation(), ROTTURA, blocco.getBlockData());
        return true;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamageByEntity(EntityDamageByEntityEvent event) {
        // MONITOR with ignoreCancelled means all three run only for damage that went through.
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
        // The player must be hit by an arrow whose shooter is an entity of a configured type.
        if (!(event.getEntity() instanceof Player player) || !(event.getDamager() instanceof AbstractArrow freccia)
                || !(freccia.getShooter() instanceof Entity mostro) || !arrowShooters.contains(mostro.getType())) return;
        int fuoco = arrowFireTicksFor(player);
        // Fire is only raised, never shortened.
        if (fuoco > 0 && player.getFireTicks() < fuoco) player.setFireTicks(fuoco);
    }

    private int arrowFireTicksFor(Player player) {
        // Without true weyland-superficie metadata the normal time applies; with it, a positive
        // weyland-tregua gives 0 and otherwise the surface time.
        if (!metaTrue(player, "weyland-superficie")) return arrowFireTicks;
        return metaInt(player, "weyland-tregua") > 0 ? 0 : arrowFireSurfaceTicks;
    }

    private static boolean metaTrue(Player player, String chiave) {
        for (MetadataValue valore : player.getMetadata(chiave)) {
            // Any plugin's true value is enough.
            if (valore.asBoolean()) return true;
        }
        return false;
    }

    private static int metaInt(Player player, String chiave) {
        int massimo = 0;
        // The largest value among all plugins' entries; 0 when none.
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
        // Villagers are skipped when turned off or while limbo reports activity for the attacker.
        if (villico && (!retaliationVillagers || limbo != null && !limbo.dioAttivita(player.getUniqueId()).isEmpty())) return;
        if (!(event.getEntity() instanceof Animals) && !villico) return;
        if (diDio(event.getEntity())) return;
        // Both Animals and AbstractVillager are Mob subtypes, so the cast holds after the check
        // above.
        Mob colpito = (Mob) event.getEntity();
        if (skipTamed && colpito instanceof Tameable tameable && tameable.isTamed()) return;
        if (skipBabies && colpito instanceof Ageable ageable && !ageable.isAdult()) return;
        anger(colpito, player);
        callForHelp(colpito, player);
    }

    private void anger(Mob mob, Player player) {
        // Animals may lack an attack damage attribute, so setBase registers it when missing.
        setBase(mob, Attribute.ATTACK_DAMAGE, retaliationDamage);
        if (ignoreWater) acqua(mob, true);
        mob.setTarget(player);
        // A repeated hit refreshes the player and the time but keeps the cooldown.
        Anger anger = angry.computeIfAbsent(mob.getUniqueId(), id -> new Anger());
        anger.player = player.getUniqueId();
        anger.ticksLeft = angerTicks;
    }

    /**
     * Key of the water modifiers, so acqua removes only its own.
     */
    private static final NamespacedKey RANCORE_ACQUA = NamespacedKey.fromString("assedio:rancore-acqua");

    /**
     * Porta al massimo (o toglie) l'efficienza in acqua e il respiro del {@link Mob}.
     */
    private static void acqua(Mob mob, boolean attiva) {
        // Both attributes are handled alike: old modifier removed, new one added only when turning
        // on.
        for (Attribute attributo : new Attribute[]{Attribute.WATER_MOVEMENT_EFFICIENCY, Attribute.OXYGEN_BONUS}) {
            AttributeInstance istanza = mob.getAttribute(attributo);
            if (istanza == null) continue;
            istanza.removeModifier(RANCORE_ACQUA);
            // The target is 100 for oxygen bonus and 1.0 for water movement; the modifier adds
            // what is missing, so a water movement of 0 gets 1.0.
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
        // Registering and reading again gives an instance for entities that lacked the attribute.
        if (istanza == null) {
            mob.registerAttribute(attributo);
            istanza = mob.getAttribute(attributo);
        }
        // The base is only raised, never lowered.
        if (istanza != null && istanza.getBaseValue() < valore) istanza.setBaseValue(valore);
    }

    private void callForHelp(Mob mob, Player player) {
        if (maxHelpers <= 0 || helpRadius <= 0.0) return;
        int chiamati = 0;
        boolean villico = mob instanceof AbstractVillager;
        // Nearby entities in a box of helpRadius on every axis.
        for (Entity vicino : mob.getNearbyEntities(helpRadius, helpRadius, helpRadius)) {
            if (chiamati >= maxHelpers) break;
            // Villagers call villagers, animals call animals, and every helper passes the same
            // exclusions as the victim.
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
        // Alive means present, time left and still against this player.
        return anger != null && anger.ticksLeft > 0 && anger.player.equals(giocatore);
    }

    /**
     * Esegue {@code azione} solo finché il rancore verso {@code giocatore} è vivo.
     */
    static Runnable inseguimento(Supplier<Anger> rancore, UUID giocatore, Runnable azione) {
        return () -> {
            // Checked when the job runs, so a queued chase for a grudge that ended or changed
            // player does nothing.
            if (!rancoreVivo(rancore.get(), giocatore)) return;
            azione.run();
        };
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
            // Both counters drop by the timer's period.
            value.ticksLeft -= ANGER_INTERVAL;
            if (value.cooldown > 0) value.cooldown -= ANGER_INTERVAL;

            Entity selfEntity = Bukkit.getEntity(entry.getKey());
            // Ended, gone or dead: removed from the map.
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
                // 1024 is 32 blocks squared; a player beyond that is waited for, not chased.
                continue;
            }
            boolean villager = self instanceof AbstractVillager;
            // Villagers drop the grudge while limbo reports activity for the player.
            if (villager && limbo != null && !limbo.dioAttivita(target.getUniqueId()).isEmpty()) {
                self.setTarget(null);
                it.remove();
                continue;
            }

            boolean inWater = ignoreWater && self.isInWater();
            // il villager non insegue chi e' oltre 16 blocchi o almeno due blocchi piu' in alto
            boolean troppoLontano = villager && (target.getLocation().distanceSquared(self.getLocation()) > 256.0
                    || target.getLocation().getY() - self.getLocation().getY() >= 2.0);
            // Chase orders are queued on every twentieth tick left, or at once for a non-villager
            // out of water with no path; from 400 the count goes 396, 392 and so on, hitting 380,
            // 360 and every multiple of 20.
            if (!troppoLontano && (value.ticksLeft % 20 == 0
                    || !villager && !inWater && !self.getPathfinder().hasPath())) {
                self.setTarget(target);
                // The order goes through the budget under a per-mob key, and runs only if both
                // entities are still valid.
                budget.accoda("rancore:" + self.getUniqueId(),
                        inseguimento(() -> angry.get(self.getUniqueId()), target.getUniqueId(), () -> {
                            if (self.isValid() && target.isValid()) {
                                self.getPathfinder().moveTo(target, retaliationSpeed);
                            }
                        }));
            }

            // in acqua lo si spinge verso il bersaglio e non annega
            if (inWater) {
                // In water the mob is pushed straight at the player at waterSpeed.
                Vector spinta = target.getLocation().toVector().subtract(self.getLocation().toVector());
                if (spinta.lengthSquared() > 0.01) {
                    spinta.normalize().multiply(waterSpeed);
                    // A small upward floor keeps the push from pointing down.
                    if (spinta.getY() < 0.05) spinta.setY(0.05);
                    self.setVelocity(spinta);
                }
                // Air is refilled each run so the mob does not drown.
                self.setRemainingAir(self.getMaximumAir());
            }

            // a 2,5 blocchi colpisce
            if (value.cooldown <= 0 && self.getLocation().distanceSquared(target.getLocation()) <= 6.25) {
                // The damage names the mob as source.
                target.damage(retaliationDamage, self);
                value.cooldown = attackCooldownTicks;
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        // Milk and powder snow buckets are skipped below; creative is skipped only when
        // configured.
        if (!noInfiniteBuckets || bucketsIgnoreCreative && event.getPlayer().getGameMode() == GameMode.CREATIVE) return;
        // latte e neve polverosa non lasciano fluidi da asciugare
        if (event.getBucket() == Material.MILK_BUCKET || event.getBucket() == Material.POWDER_SNOW_BUCKET) return;
        Block spot = event.getBlock();
        // The block is checked again after the delay, whatever happened to it meanwhile.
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
        // Unloaded chunks, protected places and free-build worlds are left alone.
        if (!spot.getWorld().isChunkLoaded(spot.getX() >> 4, spot.getZ() >> 4)) return;
        if (protetta(spot.getLocation())) return;
        if (limbo != null && limbo.costruzioneLibera(spot.getWorld())) return;

        if (spot.getBlockData() instanceof Waterlogged logged && logged.isWaterlogged()) {
            // un blocco allagato si svuota solo se accanto scorre acqua
            if (!scorreAccanto(spot)) return;
            // The water goes, the block stays.
            logged.setWaterlogged(false);
            spot.setBlockData(logged, true);
            return;
        }
        Material fluid = spot.getType();
        // Only water and lava pools are dried.
        if (fluid != Material.WATER && fluid != Material.LAVA) return;
        World world = spot.getWorld();
        // Cells in unloaded chunks read as other, so the search never crosses into them.
        List<int[]> cells = poolToDry(spot.getX(), spot.getY(), spot.getZ(),
                (x, y, z) -> world.isChunkLoaded(x >> 4, z >> 4) ? cellKind(world.getBlockAt(x, y, z), fluid) : CELL_OTHER,
                bucketMaxBlocks);
        // Null means too many sources or nothing flowing; the pool stays.
        if (cells == null) return;
        // Only collected cells go: sources and the origin, never the flows.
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
            // Only loaded neighbours are examined.
            if (relative.getWorld().isChunkLoaded(relative.getX() >> 4, relative.getZ() >> 4)
                    && cellKind(relative, Material.WATER) == CELL_FLOW) {
                return true;
            }
        }
        return false;
    }

    private static int cellKind(Block block, Material material) {
        if (block.getType() != material) return CELL_OTHER;
        // Level 0 is a source; any other level is flowing.
        return block.getBlockData() instanceof Levelled levelled && levelled.getLevel() == 0 ? CELL_SOURCE : CELL_FLOW;
    }

    /**
     * Raccoglie la cella d'origine e le sorgenti collegate: null se le sorgenti sono piu' di
     * {@code limit} o se nessuna cella vicina scorre.
     */
    static List<int[]> poolToDry(int originX, int originY, int originZ, Cells cells, int limit) {
        int start = cells.kind(originX, originY, originZ);
        // An origin that is neither source nor flow gives nothing to dry.
        if (start == CELL_OTHER) return null;
        boolean anyFlow = start == CELL_FLOW;
        List<int[]> out = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        Deque<int[]> todo = new ArrayDeque<>();
        seen.add(cellKey(originX, originY, originZ));
        todo.add(new int[]{originX, originY, originZ});
        int sources = 0;
        while (!todo.isEmpty()) {
            int[] cell = todo.poll();
            out.add(cell);
            // Each collected source counts toward the limit; with a limit of 2 the third source
            // returns null.
            if (cells.kind(cell[0], cell[1], cell[2]) == CELL_SOURCE && ++sources > limit) return null;
            // The six faces of each cell are examined.
            for (int[] s : SIDE_STEPS) {
                int nx = cell[0] + s[0], ny = cell[1] + s[1], nz = cell[2] + s[2];
                int kind = cells.kind(nx, ny, nz);
                if (kind == CELL_OTHER) continue;
                // il flusso si nota ma non si segue: si esplorano solo le sorgenti
                if (kind == CELL_FLOW) anyFlow = true;
                else if (seen.add(cellKey(nx, ny, nz))) todo.add(new int[]{nx, ny, nz});
            }
        }
        // Example: an origin source joined to two more sources and touching one flowing cell
        // returns the three sources; with no flowing cell anywhere it returns null.
        return anyFlow ? out : null;
    }

    // --- pulizia --------------------------------------------------------------------

    private void cleanupWarn() {
        if (!cleanupEnabled || !cleanupAnnounce) return;
        // Ticks to whole seconds for the message.
        int seconds = (int) (cleanupWarnTicks / 20);
        broadcast(cleanupArrows ? "cleanup.warn-arrows" : "cleanup.warn", "seconds", seconds,
                "age", cleanupMinAgeTicks / 20);
    }

    /**
     * Vero per una freccia conficcata, non tridente, abbastanza vecchia e, se richiesto, senza nome.
     */
    static boolean frecciaDaPulire(boolean inTerra, boolean tridente, boolean battezzato,
                                   int eta, int etaMinima, boolean risparmiaBattezzati) {
        // Examples: a stuck arrow of 2400 ticks against a minimum of 2400 is removed; a trident or
        // an arrow in flight never is.
        if (!inTerra || tridente) return false;
        if (eta < etaMinima) return false;
        return !risparmiaBattezzati || !battezzato;
    }

    private void cleanupRun() {
        if (!cleanupEnabled) return;
        long giro = ++cleanupGiro;
        // Two counters shared by every job of this run: items at index 0, arrows at 1.
        int[] totali = new int[2];
        List<World> mondi = new ArrayList<>();
        for (World mondo : Bukkit.getWorlds())
            if (!LimboRegole.mondoBackrooms(mondo.getName())) mondi.add(mondo);
        // mondi ancora da finire: l'annuncio aspetta che arrivi a zero
        int[] finiti = {mondi.size()};
        for (World mondo : mondi) {
            String indirizzo = chiavePulizia(giro, mondo.getName());
            // Each world gets its own queue key built from the run number.
            budget.accoda(indirizzo, () -> cleanupWorld(mondo, indirizzo, totali, finiti));
        }
        // The announcement is queued after all world jobs.
        budget.accoda(chiaveConto(giro), annuncioPulizia(giro, totali, finiti));
    }

    private Runnable annuncioPulizia(long giro, int[] totali, int[] finiti) {
        return () -> {
            // Not all worlds done: the announcement queues itself again.
            if (finiti[0] > 0) { // qualche mondo non ha finito: si riprova dopo
                budget.accoda(chiaveConto(giro), annuncioPulizia(giro, totali, finiti));
                return;
            }
            // A run that removed nothing stays silent.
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
            // The entity list is copied once, and slices walk the copy.
            cose = new ArrayList<>(cleanupArrows
                    ? mondo.getEntitiesByClasses(Item.class, AbstractArrow.class)
                    : mondo.getEntitiesByClass(Item.class));
        } catch (RuntimeException dead) {
            // A failed lookup still counts the world as finished before the exception goes on, so
            // the announcement does not wait forever.
            finiti[0]--;
            throw dead;
        }
        cleanupFetta(indirizzo, cose, 0, totali, finiti);
    }

    /**
     * Pulisce una fetta di {@link #FETTA_PULIZIA} entita' e accoda la successiva.
     */
    private void cleanupFetta(String indirizzo, List<Entity> cose, int da, int[] totali, int[] finiti) {
        // Slices of 512: 1300 entities take three jobs, 0 to 511, 512 to 1023 and 1024 to 1299.
        int fino = Math.min(cose.size(), da + FETTA_PULIZIA);
        boolean continua = false;
        try {
            for (int i = da; i < fino; i++) {
                Entity cosa = cose.get(i);
                // Entities removed since the copy are skipped.
                if (!cosa.isValid()) continue;
                if (cosa instanceof Item oggetto) {
                    // Old enough, not flagged for unlimited life, with a pickup delay below
                    // Short.MAX_VALUE, and not named when named items are kept.
                    if (oggetto.getTicksLived() >= cleanupMinAgeTicks
                            && !oggetto.isUnlimitedLifetime()
                            && oggetto.getPickupDelay() < Short.MAX_VALUE
                            && !(cleanupSkipNamed
                            && oggetto.getItemStack().hasData(DataComponentTypes.CUSTOM_NAME))) {
                        oggetto.remove();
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
            // More left: the next slice is queued under the same key.
            if (fino < cose.size()) {
                budget.accoda(indirizzo, () -> cleanupFetta(indirizzo, cose, fino, totali, finiti));
                continua = true;
            }
        } finally {
            // The world counts as finished only after its last slice, even when a slice throws.
            if (!continua) finiti[0]--;
        }
    }

    private void broadcast(String key, Object... args) {
        for (Player p : Bukkit.getOnlinePlayers()) p.sendMessage(Lang.c(p, key, args));
    }

    private static String contoPulizia(CommandSender chi, int[] totali) {
        // Arrows are named in the message only when some were removed.
        return totali[1] > 0
                ? Lang.t(chi, "cleanup.items-arrows", "items", totali[0], "arrows", totali[1])
                : Lang.t(chi, "cleanup.items", "items", totali[0]);
    }

    // --- combattimento --------------------------------------------------------------

    private void combatTag(EntityDamageByEntityEvent e) {
        if (!combatEnabled) return;
        // The causing entity, so a shot tags the shooter rather than the arrow.
        Entity attacker = e.getDamageSource().getCausingEntity();
        // The victim is tagged when hit by a player, or by anything when mobs count.
        if (e.getEntity() instanceof Player p && (combatIncludeMobs || attacker instanceof Player))
            tag(p);
        if (attacker instanceof Player p) tag(p);
    }

    private void tag(Player p) {
        // nelle backrooms non si entra in combattimento
        if (LimboRegole.mondoBackrooms(p.getWorld().getName())) return;
        long ora = System.currentTimeMillis();
        // The put returns the earlier tag time.
        Long prima = inCombat.put(p.getUniqueId(), ora);
        // The message goes out only for a new tag or when the earlier one had expired.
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
    /**
     * Found once by reflection and reused; a reload clears authMeCercato so they are looked up
     * again.
     */
    private Method authMeIstanza, authMeAutenticato, authMeLibero;
    private boolean authMeAvvisato;

    @EventHandler(priority = EventPriority.LOWEST)
    public void onQuitPrima(PlayerQuitEvent e) {
        // LOWEST priority, so this runs before onQuit at MONITOR and leaves the authentication
        // state for it.
        if (!combatEnabled) return;
        Player esce = e.getPlayer();
        if (!autenticato(esce)) nonAutenticati.add(esce.getUniqueId());
    }

    private boolean autenticato(Player esce) {
        if (!authMeCercato) {
            // Marked first so a failing lookup is not retried on every quit.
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
        // Without the API every player counts as authenticated.
        if (authMeAutenticato == null) return true;
        try {
            Object api = authMeIstanza.invoke(null);
            if (api == null) return true;
            // Authenticated or unrestricted both count.
            return Boolean.TRUE.equals(authMeAutenticato.invoke(api, esce))
                    || Boolean.TRUE.equals(authMeLibero.invoke(api, esce));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            avvisoAuthMe(e);
            return true;
        }
    }

    /**
     * Avvisa una sola volta che l'uso di AuthMe e' fallito.
     */
    private void avvisoAuthMe(Throwable colpevole) {
        // Logged at most once per run.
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
        // Only kicks from the restart command are recorded.
        if (e.getCause() == PlayerKickEvent.Cause.RESTART_COMMAND)
            riavvio.add(e.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        Player esce = e.getPlayer();
        // Per-player state is removed first, before any return below.
        Long attacco = inCombat.remove(esce.getUniqueId());
        towers.remove(esce.getUniqueId());
        placeWarned.remove(esce.getUniqueId());
        // le liste si svuotano sempre, anche quando poi non serve leggerle
        boolean nonAutenticato = nonAutenticati.remove(esce.getUniqueId());
        boolean ripreso = ripresi.remove(esce.getUniqueId());
        if (!combatEnabled) return;
        // A restart kick spares the player.
        if (riavvio.remove(esce.getUniqueId())) return;
        if (pending.morto(esce.getUniqueId().toString())) return;
        // chi non si era autenticato non e' un disertore, salvo se ripreso
        if (nonAutenticato && !ripreso) return;
        // Dead, creative or spectator players are not penalised.
        if (esce.isDead() || esce.getGameMode() == GameMode.CREATIVE || esce.getGameMode() == GameMode.SPECTATOR) return;
        if (protetta(esce.getLocation())) return;
        if (LimboRegole.mondoBackrooms(esce.getWorld().getName())) return;
        if (limbo != null && limbo.dentro(esce.getUniqueId())) return;

        if (lingerTicks > 0) { leaveStandIn(esce); return; }

        if (!combatKillOnQuit || attacco == null) return;
        // An expired tag spares the player.
        if (System.currentTimeMillis() - attacco > combatTagMillis) return;
        // Health 0 kills the player as he leaves.
        esce.setHealth(0);
        getLogger().info(Lang.t(null, "log.quit-killed", "player", esce.getName()));
        for (Player p : Bukkit.getOnlinePlayers())
            p.sendMessage(Lang.c(p, "combat.quit-killed", "player", esce.getName()));
    }

    private void leaveStandIn(Player player) {
        // Move cursor and crafting-grid items back into the inventory before it is copied.
        ItemStack free = player.getItemOnCursor();
        if (free != null && !free.getType().isAir()) {
            player.setItemOnCursor(null);
            // Items that do not fit are dropped at the player's feet.
            for (ItemStack left : player.getInventory().addItem(free).values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), left);
            }
        }
        // Any crafting grid open, the player's own or a workbench, is emptied into the inventory.
        if (player.getOpenInventory().getTopInventory() instanceof CraftingInventory crafting) {
            ItemStack[] matrix = crafting.getMatrix();
            for (ItemStack item : matrix) {
                if (item != null && !item.getType().isAir()) {
                    for (ItemStack left : player.getInventory().addItem(item).values()) {
                        player.getWorld().dropItemNaturally(player.getLocation(), left);
                    }
                }
            }
            // The grid is emptied so its items are not kept twice.
            crafting.setMatrix(new ItemStack[matrix.length]);
        }
        player.closeInventory();

        Location spot = player.getLocation();
        // Each stack is cloned so the stored inventory does not follow later changes to the
        // player's items.
        ItemStack[] gear = player.getInventory().getContents();
        for (int i = 0; i < gear.length; i++) {
            if (gear[i] != null) {
                gear[i] = gear[i].clone();
            }
        }
        double maxHealth = player.getAttribute(Attribute.MAX_HEALTH).getValue();
        double wounds = player.getHealth();
        int burning = player.getFireTicks();
        Collection<PotionEffect> buffs = player.getActivePotionEffects();
        List<Mob> attackers = new ArrayList<>();
        for (Entity near : player.getNearbyEntities(48, 48, 48)) {
            if (near instanceof Mob mob && player.equals(mob.getTarget())) {
                attackers.add(mob);
            }
        }

        // The consumer sets the villager up before it enters the world.
        Villager stand = spot.getWorld().spawn(spot, Villager.class, villager -> {
            // No AI, no sound, no pickup, not saved with its chunk and never despawned for
            // distance.
            villager.setAI(false);
            villager.setSilent(true);
            villager.setPersistent(false);
            villager.setRemoveWhenFarAway(false);
            villager.setCanPickupItems(false);
            villager.setCustomName(player.getName());
            villager.setCustomNameVisible(true);
            villager.getAttribute(Attribute.MAX_HEALTH).setBaseValue(maxHealth);
            EntityEquipment worn = villager.getEquipment();
            worn.setArmorContents(player.getInventory().getArmorContents());
            worn.setItemInMainHand(player.getInventory().getItemInMainHand());
            worn.setItemInOffHand(player.getInventory().getItemInOffHand());
            // Every drop chance is 0, so worn items never drop from the villager itself.
            worn.setHelmetDropChance(0);
            worn.setChestplateDropChance(0);
            worn.setLeggingsDropChance(0);
            worn.setBootsDropChance(0);
            worn.setItemInMainHandDropChance(0);
            worn.setItemInOffHandDropChance(0);
            villager.getPersistentDataContainer().set(standInKey, PersistentDataType.STRING,
                    player.getUniqueId().toString());
            // Marks the stand-in so LevelledMobs leaves it alone.
            villager.getPersistentDataContainer().set(NO_LEVEL, PersistentDataType.STRING, "assedio");
        });
        // Wounds carry over: same health, same fire, same potion effects.
        stand.setHealth(Math.min(wounds, stand.getAttribute(Attribute.MAX_HEALTH).getValue()));
        stand.setFireTicks(burning);
        stand.addPotionEffects(buffs);

        // Mobs that were chasing the player and lost their target turn on the stand-in.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            for (Mob mob : attackers) {
                if (mob.isValid() && mob.getTarget() == null && stand.isValid()) {
                    mob.setTarget(stand);
                }
            }
        }, 2);

        StandIn entry = new StandIn();
        entry.player = player.getUniqueId();
        entry.entity = stand.getUniqueId();
        entry.name = player.getName();
        entry.inventory = gear;
        standIns.put(entry.player, entry);
        entry.timeout = Bukkit.getScheduler().runTaskLater(this, () -> retire(entry, true), lingerTicks);
        getLogger().info(Lang.t(null, "log.standin", "player", player.getName(),
                "seconds", lingerTicks / 20));
    }

    private void retire(StandIn entry, boolean save) {
        standIns.remove(entry.player);
        // Cancelling from inside the timeout's own run does no harm.
        entry.timeout.cancel();
        if (Bukkit.getEntity(entry.entity) instanceof LivingEntity villager
                && villager.isValid() && !villager.isDead()) {
            if (save) {
                pending.imposta(entry.player + ".health", villager.getHealth());
            }
            villager.remove();
        }
    }

    private StandIn standInOf(Entity entity) {
        // Linear scan, one entry per quitting player.
        for (StandIn entry : standIns.values()) {
            if (entry.entity.equals(entity.getUniqueId())) {
                return entry;
            }
        }
        return null;
    }

    /** A stand-in follows the world's PvP rule for damage caused by players. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onStandInHit(EntityDamageByEntityEvent event) {
        if (standIns.isEmpty() || !event.getEntity().getPersistentDataContainer()
                .has(standInKey, PersistentDataType.STRING)) {
            return;
        }
        // Player-caused damage is cancelled in worlds without PvP.
        if (event.getDamageSource().getCausingEntity() instanceof Player && !event.getEntity().getWorld().getPVP()) {
            event.setCancelled(true);
        }
    }

    /** A totem never saves a stand-in. */
    @EventHandler(ignoreCancelled = true)
    public void onStandInTotem(EntityResurrectEvent event) {
        if (standIns.isEmpty() || !event.getEntity().getPersistentDataContainer()
                .has(standInKey, PersistentDataType.STRING)) {
            return;
        }
        event.setCancelled(true);
    }

    /**
     * A killed stand-in counts as the player's death: his inventory goes into a chest or onto
     * the ground, and the death is recorded for his next join.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onStandInDeath(EntityDeathEvent event) {
        StandIn entry = standInOf(event.getEntity());
        if (entry == null) {
            return;
        }
        standIns.remove(entry.player);
        entry.timeout.cancel();
        // The villager's own drops and experience are cleared; the player's stored inventory
        // replaces them.
        event.getDrops().clear();
        event.setDroppedExp(0);
        Location spot = event.getEntity().getLocation();
        List<ItemStack> stored = new ArrayList<>();
        for (ItemStack item : entry.inventory) {
            // Items recognised by the compass feature are left out.
            if (item != null && !item.getType().isAir() && !bussola.eBussola(item)) {
                stored.add(item);
            }
        }
        // Into a chest when possible, otherwise on the ground.
        DeathChest chest = chestEnabled && !stored.isEmpty()
                ? storeInChest(spot, entry.player, entry.name, stored, Set.of(), false, null)
                : null;
        // The chest remembers what he wore.
        if (chest != null) {
            chest.worn = worn(entry.inventory);
        }
        if (chest == null) {
            for (ItemStack item : stored) {
                spot.getWorld().dropItemNaturally(spot, item);
            }
        }
        // The chest location is stored as world,x,y,z text, which onJoin splits again.
        controfiguraUccisa(pending, entry.player.toString(),
                chest == null ? null : chest.world + "," + chest.x + "," + chest.y + "," + chest.z);
        getLogger().info(Lang.t(null, "log.standin-killed", "player", entry.name));
        broadcast("combat.standin-killed", "player", entry.name);
    }

    @EventHandler(ignoreCancelled = true)
    public void onStandInTransform(EntityTransformEvent event) {
        if (event.getEntity().getPersistentDataContainer().has(standInKey, PersistentDataType.STRING)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        StandIn entry = standIns.get(player.getUniqueId());
        if (entry != null) {
            double health = Bukkit.getEntity(entry.entity) instanceof LivingEntity villager
                    && !villager.isDead() ? villager.getHealth() : player.getHealth();
            // The player takes over the stand-in's health.
            retire(entry, false);
            // Recorded so the next quit is handled even if the player has not authenticated.
            ripresi.add(player.getUniqueId());
            // Health is set one tick later.
            Bukkit.getScheduler().runTask(this, () -> setHealthClamped(player, health));
            return;
        }
        String key = player.getUniqueId().toString();
        if (pending.morto(key)) {
            // His stand-in was killed while he was away: the death is applied now.
            String chestInfo = pending.cassa(key);
            // The inventory is emptied at once, since its items already went into the chest or
            // onto the ground.
            player.getInventory().clear();
            Bukkit.getScheduler().runTask(this, () -> {
                // Checked again next tick: the player may have left or the record been settled.
                if (!player.isOnline() || !pending.morto(key)) {
                    return;
                }
                // The death is applied and saved before the record is cleared.
                player.setHealth(0);
                player.saveData();
                contoScontato(pending, key, null);
                if (chestInfo != null) {
                    // Parts are world, x, y and z in that order.
                    String[] parts = chestInfo.split(",");
                    player.sendMessage(chestMessage(player, parts[0], Integer.parseInt(parts[1]),
                            Integer.parseInt(parts[2]), Integer.parseInt(parts[3])));
                }
            });
            return;
        }
        // Nothing pending for this player.
        if (!pending.haVita(key)) {
            return;
        }
        // Health saved from a retired stand-in is restored.
        double saved = pending.vita(key);
        UUID uuid = player.getUniqueId();
        // The record is removed first; after the save, the health is applied if the player is
        // online, or written back if he left and nothing else is pending.
        pending.impostaPoi(key, null, () -> {
            // Online: apply it now. Offline with no stand-in and nothing else pending: save it again.
            Player again = Bukkit.getPlayer(uuid);
            if (again != null) {
                setHealthClamped(again, saved);
            }
            else if (!standIns.containsKey(uuid) && !pending.haVita(key) && !pending.morto(key)) {
                pending.imposta(key + ".health", saved);
            }
        }, true);
    }

    private static void setHealthClamped(Player player, double health) {
        if (player.isDead()) {
            return;
        }
        // Clamped between 0.5 and the maximum: 25 with a maximum of 20 gives 20, 0.2 gives 0.5.
        player.setHealth(Math.max(0.5, Math.min(health, player.getAttribute(Attribute.MAX_HEALTH).getValue())));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDeathChest(PlayerDeathEvent event) {
        // Nothing to store when chests are off or the drops are empty.
        if (!chestEnabled || event.getDrops().isEmpty()) {
            return;
        }
        Player player = event.getEntity();
        // No death chests in backrooms worlds.
        if (LimboRegole.mondoBackrooms(player.getWorld().getName())) {
            return;
        }
        // A copy of the drops, so clearing the event's list below does not touch what was stored.
        DeathChest chest = storeInChest(player.getLocation(), player.getUniqueId(), player.getName(),
                new ArrayList<>(event.getDrops()), Set.of(), false, null);
        if (chest == null) {
            // The message tells whether a protected area or lack of room stopped the chest.
            player.sendMessage(Lang.c(player,
                    senzaCassa(player.getLocation()) ? "chest.protected-area" : "chest.no-room"));
            return;
        }
        // Remember what he was wearing.
        chest.worn = worn(player.getInventory().getContents());
        // The drops are cleared only once the chest holds them.
        event.getDrops().clear();
        player.sendMessage(chestMessage(player, chest.world, chest.x, chest.y, chest.z));
    }

    /** What a body wore: the armour slots and the off hand (inventory slots 36 to 40). */
    static ItemStack[] worn(ItemStack[] gear) {
        if (gear.length < 41) {
            // Shorter arrays have no armour and off-hand slots.
            return null;
        }
        ItemStack[] worn = new ItemStack[5];
        for (int slot = 0; slot < 5; slot++) {
            ItemStack item = gear[36 + slot];
            if (item != null && !item.getType().isAir()) {
                worn[slot] = item.clone();
            }
        }
        return worn;
    }

    /** Sides checked for the second half of a double chest. */
    private static final BlockFace[] AROUND =
            {BlockFace.EAST, BlockFace.WEST, BlockFace.SOUTH, BlockFace.NORTH};

    /** Places a chest, keeps what fits, collects the rest in the overflow list — or drops it. */
    DeathChest storeInChest(Location death, UUID owner, String ownerName, List<ItemStack> loot,
                            Set<Block> reserved, boolean downed, List<ItemStack> overflow) {
        Block base = null;
        // A downed player's chest goes beside him.
        if (downed) {
            // A downed player with more than 27 entries first looks for a spot that also fits a
            // second half.
            if (loot.size() > 27) {
                // More than a single chest holds: look for a spot with room for a double chest.
                base = besideSpot(death, reserved, true);
            }
            if (base == null) {
                base = besideSpot(death, reserved, false);
            }
        }
        // Not downed, or nothing free beside him: the column and square search.
        if (base == null) {
            base = chestSpot(death, reserved);
        }
        if (base == null) {
            return null;
        }
        // No chest where chests aren't allowed.
        if (senzaCassa(base.getLocation())) {
            return null;
        }
        Block mate = null;
        BlockFace side = null;
        // A second half is sought for more than 27 entries; the count includes empty entries too.
        if (loot.size() > 27) {
            for (BlockFace face : AROUND) {
                Block near = base.getRelative(face);
                if (near.isReplaceable() && !reserved.contains(near)
                        && !senzaCassa(near.getLocation())) {
                    mate = near;
                    side = face;
                    break;
                }
            }
        }
        if (mate == null) {
            setChest(base, BlockFace.NORTH, Chest.Type.SINGLE);
        }
        else {
            // Both halves face the same way; which one is LEFT depends on the side of the second half.
            BlockFace facing = (side == BlockFace.EAST || side == BlockFace.WEST)
                    ? BlockFace.NORTH : BlockFace.EAST;
            // Example: mate to the east makes the base LEFT and the mate RIGHT; mate to the north
            // makes the base RIGHT and the mate LEFT.
            boolean rightOfBase = side == BlockFace.EAST || side == BlockFace.SOUTH;
            setChest(base, facing, rightOfBase ? Chest.Type.LEFT : Chest.Type.RIGHT);
            setChest(mate, facing, rightOfBase ? Chest.Type.RIGHT : Chest.Type.LEFT);
        }

        // Name and mark are set on a state copy and written back with update(true).
        org.bukkit.block.Chest state = (org.bukkit.block.Chest) base.getState();
        state.setCustomName(Lang.t(null, "chest.name", "player", ownerName));
        state.getPersistentDataContainer().set(chestKey, PersistentDataType.STRING, owner.toString());
        state.update(true);
        if (mate != null) {
            org.bukkit.block.Chest other = (org.bukkit.block.Chest) mate.getState();
            other.getPersistentDataContainer().set(chestKey, PersistentDataType.STRING, owner.toString());
            other.update(true);
        }

        DeathChest record = new DeathChest();
        record.world = death.getWorld().getName();
        record.x = base.getX();
        record.y = base.getY();
        record.z = base.getZ();
        record.twin = mate != null;
        if (mate != null) {
            record.x2 = mate.getX();
            record.y2 = mate.getY();
            record.z2 = mate.getZ();
        }
        record.owner = owner;
        record.ownerName = ownerName;
        // Chests of downed players never expire.
        record.downed = downed;
        // Downed chests get Long.MAX_VALUE, so they never expire.
        record.expires = downed ? Long.MAX_VALUE : System.currentTimeMillis() + chestExpireMillis;
        // A chest that would never expire and is not downed is not registered, so grab-all and
        // expiry ignore it.
        if (downed || chestExpireMillis > 0) {
            chests.aggiungi(record);
        }

        // getState(false) reads the live inventory instead of a copy.
        Inventory inventory = ((org.bukkit.block.Chest) base.getState(false)).getInventory();
        for (ItemStack item : loot) {
            if (item == null || item.getType().isAir()) {
                continue;
            }
            // Items that do not fit go to the overflow list when given, otherwise drop above the
            // chest.
            for (ItemStack left : inventory.addItem(item).values()) {
                if (overflow != null) {
                    overflow.add(left);
                }
                else {
                    death.getWorld().dropItemNaturally(base.getLocation().add(0.5, 1, 0.5), left);
                }
            }
        }
        if (downed) {
            // Keep a serialized copy of what went into the chest.
            chests.copiaRoba(record, Base64.getEncoder()
                    .encodeToString(ItemStack.serializeItemsAsBytes(inventory.getContents())));
        }
        return record;
    }

    private static void setChest(Block block, BlockFace facing, Chest.Type type) {
        // Each half is written with physics, so neighbours update.
        Chest data = (Chest) Material.CHEST.createBlockData();
        data.setFacing(facing);
        data.setType(type);
        block.setBlockData(data, true);
    }

    /** Horizontal offsets around the death spot: the four sides first, then the diagonals. */
    private static final int[][] BESIDE = {{1, 0}, {-1, 0}, {0, 1}, {0, -1},
            {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

    /**
     * Finds a free block beside the death spot, on the same level, then one below, then one
     * above. When {@code large} is set the spot also needs a free neighbour for a double chest.
     */
    private static Block besideSpot(Location death, Set<Block> reserved, boolean large) {
        Block center = death.getBlock();
        // Same level first, then one below, then one above; sides before diagonals at each level.
        for (int dy : new int[]{0, -1, 1}) {
            for (int[] offset : BESIDE) {
                Block spot = center.getRelative(offset[0], dy, offset[1]);
                if (spot.isReplaceable() && !reserved.contains(spot)) {
                    if (!large) {
                        return spot;
                    }
                    // For a double chest one free replaceable neighbour is enough.
                    for (BlockFace side : AROUND) {
                        Block mate = spot.getRelative(side);
                        if (mate.isReplaceable() && !reserved.contains(mate)) {
                            return spot;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Searches the death column up and down, alternating, up to 8 blocks away, then a 5x5
     * square at the death height.
     */
    private static Block chestSpot(Location death, Set<Block> reserved) {
        World world = death.getWorld();
        int minY = world.getMinHeight();
        int maxY = world.getMaxHeight() - 1;
        int x = death.getBlockX();
        int z = death.getBlockZ();
        // The start height is clamped into the world.
        int y0 = Math.max(minY, Math.min(maxY, death.getBlockY()));
        for (int step = 0; step <= 8; step++) {
            // Step 0 is tried once; then up before down: from 64 the order is 64, 65, 63, 66, 62
            // and so on up to 72 and 56.
            for (int y : new int[]{y0 + step, y0 - step}) {
                if (y < minY || y > maxY) {
                    continue;
                }
                Block candidate = world.getBlockAt(x, y, z);
                if (candidate.isReplaceable() && !reserved.contains(candidate)) {
                    return candidate;
                }
                if (step == 0) {
                    break;
                }
            }
        }
        // Then a 5 by 5 square at the clamped height.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                Block candidate = world.getBlockAt(x + dx, y0, z + dz);
                if (candidate.isReplaceable() && !reserved.contains(candidate)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    Component chestMessage(CommandSender to, String world, int x, int y, int z) {
        String text = Lang.t(to, "chest.message", "x", x, "y", y, "z", z, "world", world);
        if (chestExpireMillis > 0) {
            // The expiry note is added only when chests expire.
            text += " " + Lang.t(to, "chest.expire", "minutes", chestExpireMillis / 60000);
        }
        return Lang.colori(text);
    }

    /** Queues expired chests for removal and requests the chunks of the chests returned. */
    private void expireChests() {
        long now = System.currentTimeMillis();
        // scadute queues chests ready to remove and returns at most four still in unloaded chunks;
        // those are sent to chunk loading. With six such chests, four are handled now and two on a
        // later run.
        for (DeathChest chest : scadute(chests, now, this::statoChunk, CASSE_PER_GIRO, inCoda(budget, this::scaduta))) {
            chiediChunk(chest);
        }
    }

    /** Postpones the chests, except those of downed players, whose owner passes the test. */
    static void trattieni(Registro chests, long expires, Predicate<UUID> reclama) {
        for (DeathChest chest : chests.copia()) {
            // Downed chests are skipped; the others of a matching owner are only pushed later.
            if (!chest.downed && reclama.test(chest.owner)) {
                chests.rinvia(chest, expires);
            }
        }
    }

    /** After the limbo the player's chests expire one full expiry time from now. */
    void dopoLimbo(UUID player) {
        if (chestExpireMillis <= 0 || player == null) {
            return;
        }
        // The player's chests expire one full expiry time from now.
        fissaCasse(player, System.currentTimeMillis() + chestExpireMillis);
    }

    /** Sets the expiry of the player's chests and, if any changed, saves the registry at once. */
    void casseNelLimbo(UUID player, long finisceNelLimbo) {
        if (chestExpireMillis <= 0 || player == null) {
            return;
        }
        // Saved at once only when a chest changed.
        if (fissaCasse(player, finisceNelLimbo)) {
            casseSubito(null);
        }
    }

    /** Same as above for a group of players, with a single save for all of them. */
    void casseNelLimbo(java.util.Collection<UUID> players, long finisceNelLimbo) {
        if (chestExpireMillis <= 0) {
            return;
        }
        boolean toccate = false;
        for (UUID player : players) {
            // Null players are skipped and any change triggers one save.
            if (player != null) toccate |= fissaCasse(player, finisceNelLimbo);
        }
        if (toccate) {
            casseSubito(null);
        }
    }

    /**
     * Brings the player's chests that expire later than one expiry time from now back to that
     * time. Returns whether any chest changed.
     */
    boolean casseFuoriLimbo(UUID player) {
        if (chestExpireMillis <= 0 || player == null) {
            return false;
        }
        long scade = System.currentTimeMillis() + chestExpireMillis;
        boolean trovate = false;
        for (DeathChest chest : chests.copia()) {
            // Only chests expiring later than the new time are brought back; example: expiry at
            // now plus 60 minutes with a 15-minute setting becomes now plus 15.
            if (!chest.downed && !chest.reso && player.equals(chest.owner) && chest.expires > scade) {
                chests.fissa(chest, scade);
                trovate = true;
            }
        }
        return trovate;
    }

    /** Touches only this player's chests, skipping downed and returned ones. */
    private boolean fissaCasse(UUID player, long scade) {
        boolean trovate = false;
        for (DeathChest chest : chests.copia()) {
            // Downed and returned chests keep their expiry.
            if (!chest.downed && !chest.reso && player.equals(chest.owner)) {
                chests.fissa(chest, scade);
                trovate = true;
            }
        }
        return trovate;
    }

    /** Saves the chest registry right away, then runs the callback. */
    void casseSubito(Runnable dopo) {
        if (archivio != null) {
            // Without an archive nothing happens, the callback included.
            archivio.salvaOraPoi(CASSE, dopo);
        }
    }

    /** Wraps an action so that it runs through the budget queue. */
    static Consumer<DeathChest> inCoda(Budget budget, Consumer<DeathChest> azione) {
        // The key of each chest gives the queued job its name.
        return chest -> budget.accoda(chiaveScaduta(chest), () -> azione.accept(chest));
    }

    /** Queue key for an expired chest. */
    static String chiaveScaduta(DeathChest chest) {
        return "cassa scaduta " + chest.world + " " + chest.x + "," + chest.y + "," + chest.z;
    }

    static java.util.List<DeathChest> scadute(Registro registro, long ora, Chunks chunks,
                                        int limite, Consumer<DeathChest> caricare) {
        java.util.List<DeathChest> pronte = new java.util.ArrayList<>();
        for (DeathChest chest : registro.copia()) {
            // Chests not yet expired are skipped.
            if (chest.expires > ora) continue;
            int stato = chunks.stato(chest.world, chest.x, chest.z);
            // A single chest reuses its one state for the twin check.
            int statoDoppia = chest.twin ? chunks.stato(chest.world, chest.x2, chest.z2) : stato;
            // world known but a chunk is not loaded: the chest still has to be loaded first
            if (stato >= 0 && statoDoppia >= 0
                    && (stato <= 0 || statoDoppia <= 0)) {
                if (pronte.size() < limite) pronte.add(chest);
            } else {
                // Loaded halves or an unknown world: unregistered and handed on at once.
                registro.togli(chest);
                caricare.accept(chest);
            }
        }
        // One beat per run, so the heartbeat stays current.
        registro.battito();
        return pronte;
    }

    static void portaVia(Registro registro, DeathChest chest, Chunks chunks,
                         Caricatore caricatore, int chunkPerVolta,
                         Consumer<DeathChest> caricata, Consumer<DeathChest> consegnata) {
        // Past the attempt limit the chest is dropped and handed to the give-up callback.
        if (++chest.tentativiChunk > chunkPerVolta) {
            registro.togli(chest);
            consegnata.accept(chest);
            return;
        }
        // A double chest whose first half is already loaded asks for the second half's chunk.
        boolean daDoppia = chest.twin && chunks.stato(chest.world, chest.x, chest.z) > 0;
        chiediMeta(registro, chest, chunks, caricatore, caricata, daDoppia);
    }

    private static void chiediMeta(Registro registro, DeathChest chest, Chunks chunks,
                                   Caricatore caricatore, Consumer<DeathChest> caricata,
                                   boolean vediDoppia) {
        int x = vediDoppia ? chest.x2 : chest.x;
        int z = vediDoppia ? chest.z2 : chest.z;
        caricatore.chiedi(chest.world, x, z, caricato -> {
            // Each check runs when the chunk answers: failed loads and chests removed meanwhile
            // stop here.
            if (!Boolean.TRUE.equals(caricato) || !registro.contiene(chest)) return;
            // A chest extended meanwhile is left.
            if (chest.expires > System.currentTimeMillis()) return;
            if (chunks.stato(chest.world, chest.x, chest.z) <= 0) return;
            // The second half still unloaded: it is requested once, and otherwise the next run
            // retries.
            if (chest.twin && chunks.stato(chest.world, chest.x2, chest.z2) <= 0) {
                if (!vediDoppia) {
                    chiediMeta(registro, chest, chunks, caricatore, caricata, true);
                }
                return;
            }
            // Both halves loaded: unregistered and handed to the callback.
            registro.togli(chest);
            caricata.accept(chest);
        });
    }

    // -1: unknown world, 0: chunk not loaded, 1: chunk loaded
    private int statoChunk(String mondo, int x, int z) {
        World w = Bukkit.getWorld(mondo);
        if (w == null) return -1;
        // Chunk coordinates are block coordinates shifted right by 4.
        return w.isChunkLoaded(x >> 4, z >> 4) ? 1 : 0;
    }

    private void scaduta(DeathChest chest) {
        World w = Bukkit.getWorld(chest.world);
        // Blocks are removed only in a known world with both halves loaded; the owner is told
        // either way.
        if (w != null && toccabile(chest, this::statoChunk)) {
            removeMarkedChest(chest, w.getBlockAt(chest.x, chest.y, chest.z));
            if (chest.twin) {
                removeMarkedChest(chest, w.getBlockAt(chest.x2, chest.y2, chest.z2));
            }
        }
        avvisaScadenza(chest);
    }

    static boolean toccabile(DeathChest chest, Chunks chunks) {
        return chunks.stato(chest.world, chest.x, chest.z) > 0
                && (!chest.twin || chunks.stato(chest.world, chest.x2, chest.z2) > 0);
    }

    private void avvisaScadenza(DeathChest chest) {
        Player p = Bukkit.getPlayer(chest.owner);
        if (p != null) {
            p.sendMessage(it.f66.assedio.Lang.c(p, "chest.expired", "x", chest.x, "y", chest.y,
                    "z", chest.z, "world", chest.world));
        }
    }


    private void chiediChunk(DeathChest chest) {
        if (Bukkit.getWorld(chest.world) == null) return;
        portaVia(chests, chest, this::statoChunk, this::caricaChunk, TENTATIVI_CHUNK, this::scaduta, this::arresa);
    }

    private void caricaChunk(String mondo, int x, int z, Consumer<Boolean> risposta) {
        World w = Bukkit.getWorld(mondo);
        if (w == null) { risposta.accept(false); return; }
        // Loading without generating: the callback gets true only when a chunk came back.
        w.getChunkAtAsync(x >> 4, z >> 4, false, c -> risposta.accept(c != null));
    }

    private void arresa(DeathChest chest) {
        avvisaScadenza(chest);
        getLogger().warning(Lang.t(null, "log.chest-unloaded", "world", chest.world,
                "x", chest.x, "y", chest.y, "z", chest.z));
    }

    private void removeMarkedChest(DeathChest chest, Block b) {
        // A block claimed by another registered chest is left in place.
        DeathChest altra = chests.trova(b.getWorld().getName(), b.getX(), b.getY(), b.getZ());
        if (altra == null || altra == chest) removeMarkedChest(b);
    }

    void removeMarkedChest(Block b) {
        // Anything that is not a marked death chest is left alone.
        if (!(b.getState(false) instanceof org.bukkit.block.Chest chest)) return;
        if (!chest.getPersistentDataContainer().has(chestKey, PersistentDataType.STRING)) return;
        // The inventory is handed to Zaino before being cleared, then the block becomes air so
        // nothing drops.
        zaini(chest.getBlockInventory());
        chest.getBlockInventory().clear();
        b.setType(Material.AIR);
    }

    private void zaini(Inventory inv) {
        // Without the Zaino plugin nothing is done.
        Plugin zaino = getServer().getPluginManager().getPlugin("Zaino");
        if (zaino == null) return;
        if (zaino.isEnabled()) {
            try {
                // The plugin's method is called by reflection when it is enabled.
                zaino.getClass().getMethod("scadutiInCassa", Inventory.class).invoke(zaino, inv);
                return;
            } catch (ReflectiveOperationException | RuntimeException e) {
                getLogger().warning("Zaino: scadutiInCassa " + e);
            }
        }
        // plugin disabled or call failed: append the backpack ids to its file instead
        org.bukkit.NamespacedKey chiave = org.bukkit.NamespacedKey.fromString("zaino:id");
        StringBuilder ids = new StringBuilder();
        // Fallback: ids found under the zaino:id key are appended to a text file in the plugin's
        // folder.
        for (ItemStack it : inv.getContents()) {
            String id = it == null ? null
                    : it.getPersistentDataContainer().get(chiave, PersistentDataType.STRING);
            if (id != null) ids.append(id).append(System.lineSeparator());
        }
        // Nothing to write when no item carried an id.
        if (ids.isEmpty()) return;
        try {
            File file = new File(zaino.getDataFolder(), "zaini-scaduti.txt");
            file.getParentFile().mkdirs();
            // The file is created if missing and appended to, never overwritten.
            Files.writeString(file.toPath(), ids, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            getLogger().warning("Zaino: zaini-scaduti.txt " + e);
        }
    }

    private void loadChests() {
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(chestsFile);
        chests.carica(leggiCasse(cfg));
        // Without a heartbeat the file's modification time is used, or 0 when there is no file.
        long battito = cfg.getLong(HEARTBEAT,
                chestsFile.exists() ? chestsFile.lastModified() : 0L);
        long durata = System.currentTimeMillis() - battito;
        // shift expiry times by the time the server was off
        if (battito > 0 && durata > 0 && !chests.vuoto()) {
            chests.slitta(durata);
            getLogger().info(Lang.t(null, "log.server-off", "minutes", durata / 60_000));
        }
    }

    static java.util.List<DeathChest> leggiCasse(YamlConfiguration cfg) {
        java.util.List<DeathChest> lette = new java.util.ArrayList<>();
        for (String key : cfg.getKeys(false)) {
            // The heartbeat key is not a chest.
            if (key.equals(HEARTBEAT)) continue;
            DeathChest c = new DeathChest();
            // A missing world reads as "world".
            c.world = cfg.getString(key + ".world", "world");
            c.x = cfg.getInt(key + ".x"); c.y = cfg.getInt(key + ".y"); c.z = cfg.getInt(key + ".z");
            // A chest counts as double when x2 is present.
            c.twin = cfg.contains(key + ".x2");
            c.x2 = cfg.getInt(key + ".x2"); c.y2 = cfg.getInt(key + ".y2"); c.z2 = cfg.getInt(key + ".z2");
            // A missing owner reads as the all-zero UUID.
            c.owner = UUID.fromString(cfg.getString(key + ".owner",
                    new UUID(0, 0).toString()));
            c.expires = cfg.getLong(key + ".expires");
            c.downed = cfg.getBoolean(key + ".downed");
            c.backup = cfg.getString(key + ".backup");
            // Only downed chests can be returned.
            c.reso = c.downed && cfg.getBoolean(key + ".reso");
            lette.add(c);
        }
        return lette;
    }

    static long shifted(long scadenza, long assenza) {
        // Zero or negative values, or a sum that would overflow, stay unchanged: Long.MAX_VALUE
        // plus any positive absence stays Long.MAX_VALUE.
        if (scadenza <= 0 || assenza <= 0 || scadenza > Long.MAX_VALUE - assenza) return scadenza;
        return scadenza + assenza;
    }

    static CasseSalvate istantanea(java.lang.Iterable<DeathChest> casse, long ora) {
        java.util.List<CassaSalvata> snap = new java.util.ArrayList<>();
        // One record per chest, in list order.
        for (DeathChest c : casse) {
            snap.add(new CassaSalvata(c.world, c.x, c.y, c.z, c.twin, c.x2, c.y2, c.z2,
                    c.owner.toString(), c.expires, c.downed, c.backup, c.reso));
        }
        return new CasseSalvate(snap, ora);
    }

    static String testoCasse(CasseSalvate dati) {
        YamlConfiguration cfg = new YamlConfiguration();
        int n = 0;
        for (CassaSalvata c : dati.casse()) {
            // Keys are c0, c1 and so on, renumbered on every save.
            String key = "c" + n++;
            cfg.set(key + ".world", c.world()); cfg.set(key + ".x", c.x()); cfg.set(key + ".y", c.y()); cfg.set(key + ".z", c.z());
            // Second-half coordinates are written only for double chests, matching how leggiCasse
            // detects them.
            if (c.twin()) { cfg.set(key + ".x2", c.x2()); cfg.set(key + ".y2", c.y2()); cfg.set(key + ".z2", c.z2()); }
            cfg.set(key + ".owner", c.owner()); cfg.set(key + ".expires", c.expires());
            // Downed, backup and returned are written only for downed chests.
            if (c.downed()) { cfg.set(key + ".downed", true); cfg.set(key + ".backup", c.backup());
                if (c.reso()) cfg.set(key + ".reso", true); }
        }
        // The snapshot time becomes the heartbeat.
        cfg.set(HEARTBEAT, dati.battito());
        return cfg.saveToString();
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChestOpen(InventoryOpenEvent e) {
        // Only registered death chests get the button.
        if (!chestEnabled || !grabAllEnabled) return;
        if (chestOf(e.getInventory()) == null) return;
        addGrab(e.getInventory());
    }

    private void addGrab(Inventory inv) {
        DeathChest chest = chestOf(inv);
        // A single death chest joined to another chest shows a double inventory; the button then
        // goes into its own half.
        if (chest != null && !chest.twin && inv.getHolder(false) instanceof DoubleChest dc) {
            for (InventoryHolder mezza : new InventoryHolder[]
                    { dc.getLeftSide(false), dc.getRightSide(false) }) {
                if (mezza instanceof org.bukkit.block.Chest mc && chestAt(mc.getBlock()) == chest) {
                    inv = mc.getBlockInventory();
                }
            }
        }
        // The button lives in the last slot; stray buttons elsewhere are removed.
        int grabSlot = inv.getSize() - 1;
        for (int i = 0; i < grabSlot; i++) {
            if (isGrab(inv.getItem(i))) inv.setItem(i, null);
        }
        if (isGrab(inv.getItem(grabSlot))) return;
        // An item in the last slot moves to the first empty slot; with no free slot no button is
        // added.
        ItemStack precedente = inv.getItem(grabSlot);
        if (precedente != null && !precedente.getType().isAir()) {
            int libero = inv.firstEmpty();
            if (libero < 0) return;
            inv.setItem(libero, precedente);
        }
        inv.setItem(grabSlot, grabItem());
    }

    private ItemStack grabItem() {
        ItemStack it = new ItemStack(Material.HOPPER);
        ItemMeta meta = it.getItemMeta();
        meta.displayName(Lang.c(null, "chest.grab-all-name")
                .decoration(net.kyori.adventure.text.format.TextDecoration.ITALIC, false));
        meta.lore(List.of(Lang.c(null, "chest.grab-all-lore")
                .decoration(net.kyori.adventure.text.format.TextDecoration.ITALIC, false)));
        // The byte flag is what isGrab checks, together with the hopper type.
        meta.getPersistentDataContainer().set(grabKey, PersistentDataType.BYTE, (byte) 1);
        it.setItemMeta(meta);
        return it;
    }

    boolean isGrab(ItemStack it) {
        return it != null && it.getType() == Material.HOPPER
                && it.getPersistentDataContainer().has(grabKey, PersistentDataType.BYTE);
    }

    DeathChest chestOf(Inventory inv) {
        // No registered chests or not a chest inventory: nothing to find.
        if (chests.vuoto() || inv.getType() != InventoryType.CHEST) return null;
        InventoryHolder holder = inv.getHolder(false);
        if (holder instanceof org.bukkit.block.Chest chest) return chestAt(chest.getBlock());
        // Left half first, then right.
        if (holder instanceof DoubleChest dc) {
            DeathChest trovata = dc.getLeftSide(false) instanceof org.bukkit.block.Chest l
                    ? chestAt(l.getBlock()) : null;
            if (trovata == null && dc.getRightSide(false) instanceof org.bukkit.block.Chest r) {
                trovata = chestAt(r.getBlock());
            }
            return trovata;
        }
        return null;
    }

    private DeathChest chestAt(Block b) {
        return chests.trova(b.getWorld().getName(), b.getX(), b.getY(), b.getZ());
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onGrabClick(InventoryClickEvent e) {
        // Clicks that touch a button anywhere, whether clicked, on the cursor or swapped from the
        // hotbar, are cancelled, even with the feature off.
        boolean era = isGrab(e.getCurrentItem());
        if (!era && !isGrab(e.getCursor()) && !isGrab(hotbarSwap(e))) return;
        e.setCancelled(true);
        if (!chestEnabled || !grabAllEnabled) return;
        // Grabbing happens only for a player clicking the button inside the chest, not in his own
        // inventory.
        if (!era || e.getClickedInventory() == null
                || e.getClickedInventory().equals(e.getWhoClicked().getInventory())
                || !(e.getWhoClicked() instanceof Player p)) return;
        Inventory chestInv = e.getClickedInventory();
        DeathChest chest = chestOf(chestInv);
        // The flag stops a second click from queuing a second grab.
        if (chest == null || chest.grabbing) return;
        chest.grabbing = true;
        // The grab runs next tick, outside the click handling.
        Bukkit.getScheduler().runTask(this, () -> grabAll(p, chestInv, chest));
    }

    private static ItemStack hotbarSwap(InventoryClickEvent e) {
        // A hotbar button of -1 means no number key was used.
        return e.getHotbarButton() < 0 ? null
                : e.getWhoClicked().getInventory().getItem(e.getHotbarButton());
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onGrabDrag(InventoryDragEvent e) {
        // Drags that carry or cover a button are cancelled.
        if (isGrab(e.getOldCursor())) { e.setCancelled(true); return; }
        for (int slot : e.getRawSlots()) {
            if (isGrab(e.getView().getItem(slot))) { e.setCancelled(true); return; }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onGrabHopper(InventoryMoveItemEvent e) {
        if (chests.vuoto() || e.getSource().getType() != InventoryType.CHEST) return;
        // Hoppers cannot pull the button out of a chest.
        if (isGrab(e.getItem())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChestBreak(BlockBreakEvent e) {
        Block b = e.getBlock();
        // Buttons are removed before the block breaks, so they never drop.
        if (b.getType() != Material.CHEST) return;
        if (!(b.getState(false) instanceof org.bukkit.block.Chest chest)) return;
        Inventory inv = chest.getInventory();
        for (int i = 0; i < inv.getSize(); i++) {
            if (isGrab(inv.getItem(i))) inv.setItem(i, null);
        }
    }

    private void grabAll(Player p, Inventory chestInv, DeathChest chest) {
        // A player gone by the time the task runs frees the chest for another try.
        if (!p.isOnline()) { chest.grabbing = false; return; }
        Inventory origine = chestInv;
        // For a single death chest inside a double inventory only its own half is emptied.
        if (!chest.twin && chestInv.getHolder(false) instanceof DoubleChest dc) {
            for (InventoryHolder mezza : new InventoryHolder[]
                    { dc.getLeftSide(false), dc.getRightSide(false) }) {
                if (mezza instanceof org.bukkit.block.Chest mc && chestAt(mc.getBlock()) == chest) {
                    origine = mc.getBlockInventory();
                }
            }
        }
        java.util.List<ItemStack> tolti = new java.util.ArrayList<>();
        for (ItemStack it : origine.getContents()) {
            if (it != null && !it.getType().isAir() && !isGrab(it)) tolti.add(it.clone());
        }
        // The whole inventory is cleared, or in a half only the non-button slots.
        if (origine == chestInv) {
            chestInv.clear();
        } else {
            for (int i = 0; i < origine.getSize(); i++) {
                if (!isGrab(origine.getItem(i))) origine.setItem(i, null);
            }
        }

        // A copy of the viewers, since closing changes the list.
        for (HumanEntity v : new java.util.ArrayList<>(chestInv.getViewers())) {
            v.closeInventory();
        }
        // The blocks go and the chest leaves the registry.
        removeChest(chest);
        // A chest with a backup is saved at once, so its removal reaches the file.
        if (chest.backup != null) casseSubito(null);

        // the owner gets the worn armour back into empty armour slots
        if (chest.worn != null && p.getUniqueId().equals(chest.owner)) {
            for (int i = 0; i < chest.worn.length; i++) {
                if (chest.worn[i] == null) continue;
                ItemStack r = p.getInventory().getItem(36 + i);
                if (r != null && !r.getType().isAir()) continue;
                java.util.Iterator<ItemStack> it = tolti.iterator();
                while (it.hasNext()) {
                    ItemStack t = it.next();
                    if (!t.isSimilar(chest.worn[i])) continue;
                    int quanti = Math.min(t.getAmount(), chest.worn[i].getAmount());
                    ItemStack metti = t.clone();
                    metti.setAmount(quanti);
                    p.getInventory().setItem(36 + i, metti);
                    if (quanti == t.getAmount()) it.remove();
                    else t.setAmount(t.getAmount() - quanti);
                    break;
                }
            }
        }
        // Counts leftover stacks dropped at the player's feet, for the message.
        int cadute = 0;
        for (ItemStack it : tolti) {
            for (ItemStack avanzo : p.getInventory().addItem(it).values()) {
                p.getWorld().dropItemNaturally(p.getLocation(), avanzo);
                cadute++;
            }
        }
        // The name at death, or the offline player name after a restart.
        String proprietario = chest.ownerName != null ? chest.ownerName
                : Bukkit.getOfflinePlayer(chest.owner).getName();
        // Someone else's chest names the owner in the message.
        String base = proprietario != null && !p.getUniqueId().equals(chest.owner)
                ? Lang.t(p, "chest.grabbed-from", "owner", proprietario)
                : Lang.t(p, "chest.grabbed");
        if (cadute > 0) base += Lang.t(p, "chest.dropped", "count", cadute);
        p.sendMessage(Lang.colori(base));
        p.playSound(p.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.8f, 1.2f);
    }

    private void removeChest(DeathChest chest) {
        World w = Bukkit.getWorld(chest.world);
        if (w != null) {
            removeMarkedChest(w.getBlockAt(chest.x, chest.y, chest.z));
            if (chest.twin) removeMarkedChest(w.getBlockAt(chest.x2, chest.y2, chest.z2));
        }
        chests.togli(chest);
    }

    /** `/assedio` passa a {@link #reloadCommand}; `/cestino` apre il cestino. */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("assedio"))
            return reloadCommand(sender, args);
        // Only the trash command is handled past this point.
        if (!command.getName().equalsIgnoreCase("cestino")) return false;
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Lang.c(sender, "command.trash-console"));
            return true;
        }
        if (!trashEnabled) {
            player.sendMessage(Lang.c(player, "command.trash-off"));
            return true;
        }
        // A new holder each time, so every open trash is separate.
        Trash trash = new Trash();
        // Size is rows times 9.
        trash.inventory = Bukkit.createInventory(trash,
                trashRows * 9, Lang.c(player, "trash.title"));
        player.openInventory(trash.inventory);
        return true;
    }

    /**
     * Sottocomandi di `/assedio`: prima quelli del Limbo, poi `timings`
     * (resoconto dei tempi con i conti del budget e dell'archivio, o
     * `timings reset`) e `reload`.
     */
    private boolean reloadCommand(CommandSender sender, String[] args) {
        // Limbo subcommands come first.
        if (args.length >= 1 && limbo != null && LimboComandi.eComando(args[0]))
            return limbo.comandi.esegui(sender, args);
        // Translated and Italian words map to the same subcommand.
        String sub = args.length >= 1 ? voce(args[0]) : null;
        if ("timings".equals(sub)) {
            // timings reset clears the figures.
            if (args.length >= 2 && "reset".equals(voce(args[1]))) {
                tempi.azzera();
                sender.sendMessage(Lang.c(sender, "command.timings-reset"));
                return true;
            }
            if (!tempi.acceso())
                sender.sendMessage(Lang.c(sender, "command.timings-off"));
            var resoconto = new java.util.ArrayList<String>(tempi.resoconto());
            if (budget != null) resoconto.add(Lang.t(sender,
                    "command.budget", "waiting", budget.inAttesa(),
                    "done", budget.smaltiti()));
            if (archivio != null) resoconto.add(Lang.t(sender,
                    "command.archive", "count", archivio.inAttesa()));
            for (String riga : resoconto)
                sender.sendMessage(Lang.colori("&6" + riga));
            return true;
        }
        if (args.length == 1 && "reload".equals(sub)) {
            // A reload rereads the settings, repeats the AuthMe lookup and reloads each helper.
            loadSettings();
            authMeCercato = false;
            aTerra.load(getConfig());
            ritorno.load(getConfig());
            bussola.load(getConfig());
            if (limbo != null) limbo.load(getConfig());
            if (golem != null) golem.load(getConfig());
            sender.sendMessage(Lang.c(sender, "command.reloaded"));
            getLogger().info(Lang.t(null, "log.reloaded",
                    "sender", sender.getName()));
            return true;
        }
        // Anything else shows the usage.
        sender.sendMessage(Lang.c(sender, "command.usage"));
        return true;
    }

    /** Le forme accettate per ogni sottocomando. */
    private static final Map<String, List<String>> PAROLE = Map.of(
            "reload", List.of("reload", "ricarica"),
            "timings", List.of("timings", "tempi"),
            "reset", List.of("reset", "azzera"));
    /**
     * Fall distance above which a pillar block is denied.
     */
    private static final float FALL_LIMIT = 2.0F;
    /**
     * Horizontal distance from the base within which a tower continues.
     */
    private static final int TOWER_RADIUS = 3;
    /**
     * Results of placeVerdict.
     */
    static final int PLACE_FREE = 0;
    static final int PLACE_PILLAR = 1;
    static final int PLACE_AIRBORNE = 2;
    static final int PLACE_EDGE = 3;
    /**
     * Cell kinds used by overVoid and voidColumn.
     */
    static final int EMPTY = 0;
    static final int SOLID = 1;
    static final int LIQUID = 2;

    /** Riporta una parola scritta al sottocomando, anche nella forma tradotta. */
    static String voce(String word) {
        // Example: "ricarica" and "RELOAD" both give "reload", as does the word configured in the
        // language file.
        String w = word.toLowerCase(java.util.Locale.ROOT);
        for (var e : PAROLE.entrySet())
            if (e.getValue().contains(w)
                    || w.equals(Lang.t(null, "words." + e.getKey())
                            .toLowerCase(java.util.Locale.ROOT)))
                return e.getKey();
        return null;
    }

    public List<String> onTabComplete(CommandSender sender, Command command,
                                      String label, String[] args) {
        // Other commands get no suggestions.
        if (!command.getName().equalsIgnoreCase("assedio")) return null;
        List<String> out = new java.util.ArrayList<>();
        if (args.length == 1) {
            // First word: the translated subcommands and br, filtered by what is typed.
            for (String w : List.of("reload", "timings"))
                if (Lang.t(sender, "words." + w).startsWith(
                        args[0].toLowerCase(java.util.Locale.ROOT)))
                    out.add(Lang.t(sender, "words." + w));
            if ("br".startsWith(args[0].toLowerCase(java.util.Locale.ROOT)))
                out.add("br");
        } else if (args.length == 2 && "timings".equals(voce(args[0])))
            out.add(Lang.t(sender, "words.reset"));
        else if (args.length >= 2 && limbo != null
                && LimboComandi.eComando(args[0]))
            return limbo.comandi.tab(sender, args);
        return out;
    }

    /**
     * Il cestino si svuota alla chiusura; da una cassa chiusa dall'ultimo
     * che la guardava si tolgono gli oggetti riconosciuti da {@link #isGrab}.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        var inventory = event.getInventory();
        // The trash is emptied on close, destroying its items.
        if (inventory.getHolder(false) instanceof Trash) {
            inventory.clear();
            return;
        }
        // Una cassa doppia conta chi guarda una qualsiasi delle due metà.
        int viewers = inventory.getViewers().size();
        if (inventory instanceof DoubleChestInventory chest) {
            viewers = Math.max(viewers,
                    Math.max(chest.getLeftSide().getViewers().size(),
                            chest.getRightSide().getViewers().size()));
        }
        // With at most one viewer, buttons are removed from any chest inventory, not only death
        // chests.
        if (inventory.getType() == InventoryType.CHEST && viewers <= 1) {
            ItemStack[] contents = inventory.getContents();
            for (int i = 0; i < contents.length; i++)
                if (isGrab(contents[i])) inventory.setItem(i, null);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTower(BlockPlaceEvent event) {
        if (!towerEnabled) return;
        Player player = event.getPlayer();
        // Creative players are skipped when configured.
        if (towerIgnoreCreative
                && player.getGameMode() == GameMode.CREATIVE) return;
        Block block = event.getBlockPlaced();
        // The End is skipped unless turned on.
        if (!towerInEnd && block.getWorld().getEnvironment()
                == World.Environment.THE_END) return;
        if (limbo != null && limbo.costruzioneLibera(block.getWorld()))
            return;
        // Sulla scala non costruiamo: si sale.
        if (Tag.CLIMBABLE.isTagged(block.getType()) || player.isClimbing()
                || player.isInWater()) return;
        // The verdict comes from the player's bounding box and the placed block.
        int verdict = placeVerdict(
                player.getBoundingBox(), block, towerVoidDepth);
        if (verdict == PLACE_FREE) return;
        // Protected places allow any placement.
        if (protetta(block.getLocation())) return;
        switch (verdict) {
            case PLACE_PILLAR -> pillar(event, player, block);
            case PLACE_AIRBORNE ->
                    deny(event, player, "tower.message", "log.why-airborne");
            case PLACE_EDGE ->
                    deny(event, player, "tower.edge-message", "log.why-edge");
            default -> { }
        }
    }

    /** Classifica un piazzamento rispetto ai piedi del giocatore (PLACE_*). */
    public static int placeVerdict(BoundingBox feet, Block block,
            int voidDepth) {
        // Un blocco senza collisione non conta.
        if (collisionTop(block) <= 0.0) return PLACE_FREE;
        // Feet height and horizontal centre of the player's box.
        double y = feet.getMinY();
        double px = feet.getCenterX(), pz = feet.getCenterZ();
        // Blocco sotto il giocatore, poggiato su qualcosa di solido, mentre
        // il giocatore non poggia o lo attraversa: è un pilastro.
        boolean unsettled = !resting(feet, block);
        boolean clipping = overlaps(block, feet);
        // Pillar: within 0.8 of the block centre horizontally, block top at most 1.01 above the
        // feet, block not more than 2.5 below them, and solid ground under it. Example: feet at
        // 65.0 over a full block placed at 64 on solid ground, while jumping, gives PLACE_PILLAR.
        boolean pillar = Math.abs(px - (block.getX() + 0.5)) <= 0.8
                && Math.abs(pz - (block.getZ() + 0.5)) <= 0.8
                && block.getY() + collisionTop(block) <= y + 1.01
                && block.getY() + 1 >= y - 1.5
                && !block.getRelative(BlockFace.DOWN).isPassable();
        // Only a pillar placed while airborne or clipping counts.
        if (pillar && (unsettled || clipping)) return PLACE_PILLAR;
        // Sopra il livello dei piedi: libero.
        if (block.getY() > Math.floor(y + 0.01)) return PLACE_FREE;
        // Giocatore appoggiato: si nega solo se sotto i piedi c'è il vuoto.
        if (!unsettled && !clipping)
            return overVoid(px, y, pz, block, voidDepth)
                    ? PLACE_EDGE : PLACE_FREE;
        // Airborne placement at or below the feet that is not a pillar.
        return PLACE_AIRBORNE;
    }

    /** Segue l'altezza della torre e la nega oltre il massimo o in caduta. */
    private void pillar(BlockPlaceEvent event, Player player, Block block) {
        UUID id = player.getUniqueId();
        long now = System.currentTimeMillis();
        Tower tower = towers.get(id);
        // Same tower: same world, recent, not lower than the base and within the radius.
        boolean same = tower != null
                && block.getWorld().getUID().equals(tower.world)
                && towerContinues(now - tower.time, towerResetMillis,
                        tower.x, tower.y, tower.z,
                        block.getX(), block.getY(), block.getZ());
        // Height counts from the base: base 64, block at 66 gives 3; with a maximum of 2 it is
        // denied.
        int height = same ? block.getY() - tower.y + 1 : 1;
        boolean falling = player.getFallDistance() > FALL_LIMIT;
        if (falling || height > towerMaxHeight) {
            // A denial still refreshes the tower's time, so it stays remembered.
            if (same) tower.time = now;
            String why = falling ? "log.why-falling" : "log.why-height";
            deny(event, player, "tower.message", why,
                    "height", height, "max", towerMaxHeight);
            return;
        }
        // A new tower starts at this block.
        if (!same) {
            tower = new Tower();
            tower.world = block.getWorld().getUID();
            tower.x = block.getX();
            tower.y = block.getY();
            tower.z = block.getZ();
            towers.put(id, tower);
        }
        tower.time = now;
        if (towerDebug)
            getLogger().info(Lang.t(null, "log.tower-pillar",
                    "player", player.getName(), "x", block.getX(),
                    "y", block.getY(), "z", block.getZ(),
                    "height", height, "max", towerMaxHeight));
    }

    /** Annulla il piazzamento e avvisa il giocatore al più ogni 2 secondi. */
    private void deny(BlockPlaceEvent event, Player player,
            String messageKey, String whyKey, Object... vars) {
        // The event is cancelled and the inventory resynced so the client shows the block back.
        event.setCancelled(true);
        player.updateInventory();
        Block block = event.getBlockPlaced();
        if (towerDebug)
            getLogger().info(Lang.t(null, "log.tower-blocked",
                    "player", player.getName(),
                    "why", Lang.t(null, whyKey, vars),
                    "x", block.getX(), "y", block.getY(), "z", block.getZ(),
                    "feet", String.format(java.util.Locale.ROOT,
                            "%.2f", player.getLocation().getY())));
        long now = System.currentTimeMillis();
        String message = Lang.t(player, messageKey);
        // An empty message stays silent; otherwise at most one warning every two seconds.
        if (!message.isEmpty() && now - placeWarned.getOrDefault(
                player.getUniqueId(), 0L) > WARN_COOLDOWN_MILLIS) {
            placeWarned.put(player.getUniqueId(), now);
            player.sendMessage(Lang.colori(message));
        }
    }

    /** La torre continua se è recente, non scende e resta vicina alla base. */
    static boolean towerContinues(long elapsed, long resetMillis,
            int baseX, int baseY, int baseZ, int x, int y, int z) {
        // Example: base (0, 64, 0), block (3, 66, -2) within 30 seconds continues; (4, 66, 0) or a
        // block at 63 does not.
        return elapsed <= resetMillis
                && y >= baseY
                && Math.abs(x - baseX) <= TOWER_RADIUS
                && Math.abs(z - baseZ) <= TOWER_RADIUS;
    }

    /** L'altezza massima della forma di collisione (0 se non ne ha). */
    static double collisionTop(Block block) {
        // Highest point of the collision boxes: 0.5 for a bottom slab, 1.0 for a full block, 0
        // without collision.
        double top = 0.0;
        for (BoundingBox c : block.getCollisionShape().getBoundingBoxes())
            top = Math.max(top, c.getMaxY());
        return top;
    }

    private static boolean overlaps(Block block, BoundingBox feet) {
        // Boxes are relative to the block and shifted to world coordinates before the test.
        for (BoundingBox c : block.getCollisionShape().getBoundingBoxes())
            if (c.clone().shift(block.getX(), block.getY(), block.getZ())
                    .overlaps(feet)) return true;
        return false;
    }

    /** Il giocatore poggia su un blocco diverso da quello piazzato? */
    private static boolean resting(BoundingBox feet, Block block) {
        double top = feet.getMinY();
        World world = block.getWorld();
        // The small offsets stop a box edge lying exactly on a block boundary from reaching into
        // the next block: maxX 11.0 gives column 10.
        int x0 = (int) Math.floor(feet.getMinX());
        int x1 = (int) Math.floor(feet.getMaxX() - 1.0e-7);
        int z0 = (int) Math.floor(feet.getMinZ());
        int z1 = (int) Math.floor(feet.getMaxZ() - 1.0e-7);
        // Layers from 0.6 below the feet up to the feet level.
        for (int y = (int) Math.floor(top - 0.6);
                y <= (int) Math.floor(top); ++y)
            for (int x = x0; x <= x1; ++x)
                for (int z = z0; z <= z1; ++z) {
                    Block under = world.getBlockAt(x, y, z);
                    // The block just placed never counts as support.
                    if (under.equals(block)) continue;
                    for (BoundingBox b : under.getCollisionShape().getBoundingBoxes())
                        if (restsOn(y + b.getMaxY(), top)
                                && x + b.getMinX() < feet.getMaxX()
                                && x + b.getMaxX() > feet.getMinX()
                                && z + b.getMinZ() < feet.getMaxZ()
                                && z + b.getMaxZ() > feet.getMinZ())
                            return true;
                }
        return false;
    }

    /** La cima del supporto coincide con i piedi, a meno di 0.06. */
    static boolean restsOn(double supportTop, double footY) {
        // Example: a top at 65.05 with feet at 65.0 counts; 65.1 does not.
        return Math.abs(supportTop - footY) <= 0.06;
    }

    /** Esamina la colonna sotto i piedi, escluso il blocco piazzato. */
    private static boolean overVoid(double x, double y, double z, Block block, int depth) {
        // Column under the centre of the feet, starting at the block just below them.
        Block below = block.getWorld().getBlockAt((int) Math.floor(x),
                (int) Math.floor(y - 0.001), (int) Math.floor(z));
        int[] column = new int[depth];
        for (int i = 0; i < depth; ++i) {
            Block b = below.getRelative(0, -i, 0);
            // The placed block and cells below the world count as empty.
            column[i] = b.equals(block) || b.getY() < b.getWorld().getMinHeight()
                    ? EMPTY
                    : b.isLiquid() ? LIQUID : b.isPassable() ? EMPTY : SOLID;
        }
        return voidColumn(column);
    }

    /** Vuoto se il primo blocco pieno è un liquido o se non ce n'è nessuno. */
    static boolean voidColumn(int[] column) {
        // Examples: empty then liquid gives true; empty then solid gives false; all empty gives
        // true.
        for (int cell : column) {
            if (cell == LIQUID) return true;
            if (cell == SOLID) return false;
        }
        return true;
    }

    /** Marca il blocco piazzato e, al tick dopo, lo fa cadere se non ha appoggio. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onGravityPlace(BlockPlaceEvent event) {
        // HIGHEST with ignoreCancelled, so only placements that stayed allowed are marked.
        if (!gravityEnabled) return;
        if (gravityIgnoreCreative
                && event.getPlayer().getGameMode() == GameMode.CREATIVE) return;
        Block block = event.getBlockPlaced();
        if (!gravityMaterials.contains(block.getType())) return;
        if (protetta(block.getLocation())) return;
        if (limbo != null && limbo.costruzioneLibera(block.getWorld()))
            return;
        // Marked now, checked next tick once the block is in the world.
        mark(block, true);
        Bukkit.getScheduler().runTask(this,
                () -> fallIfUnsupported(block));
    }

    /** Toglie la marca al blocco rotto e controlla quello sopra. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGravityBreak(BlockBreakEvent event) {
        if (!gravityEnabled) return;
        Block block = event.getBlock();
        // MONITOR still sees the block before it breaks, so its material can be checked.
        if (gravityMaterials.contains(block.getType()))
            mark(block, false);
        Block above = block.getRelative(BlockFace.UP);
        // The block above is checked next tick, after the break.
        if (gravityMaterials.contains(above.getType()))
            Bukkit.getScheduler().runTask(this,
                    () -> fallIfUnsupported(above));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGravityExplode(EntityExplodeEvent event) {
        afterExplosion(event.blockList());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGravityExplode(BlockExplodeEvent event) {
        afterExplosion(event.blockList());
    }

    private void afterExplosion(java.util.List<Block> blocks) {
        // Nothing to do when gravity is off or nothing exploded.
        if (!gravityEnabled || blocks.isEmpty()) return;
        // I blocchi sopra quelli esplosi si controllano al tick dopo.
        var above = new java.util.ArrayList<Block>();
        for (Block block : blocks) {
            Block up = block.getRelative(BlockFace.UP);
            if (gravityMaterials.contains(up.getType())) above.add(up);
        }
        if (above.isEmpty()) return;
        Bukkit.getScheduler().runTask(this, () -> {
            for (Block block : above) fallIfUnsupported(block);
        });
    }

    /** Un blocco caduto che atterra resta marcato. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGravityLand(EntityChangeBlockEvent event) {
        if (!gravityEnabled) return;
        if (!(event.getEntity() instanceof FallingBlock)) return;
        // A landing falling block keeps its mark, so it can fall again later.
        if (gravityMaterials.contains(event.getTo()))
            mark(event.getBlock(), true);
    }

    /** Fa cadere il blocco se sotto non ha appoggio, poi controlla quello sopra. */
    private void fallIfUnsupported(Block block) {
        if (!gravityEnabled) return;
        if (!gravityMaterials.contains(block.getType())) return;
        // Unless natural blocks count, only marked blocks fall.
        if (!gravityNatural && !marked(block)) return;
        Block below = block.getRelative(BlockFace.DOWN);
        // Any block below that is not air, liquid or replaceable holds it up.
        if (!below.getType().isAir() && !below.isLiquid()
                && !below.isReplaceable()) return;
        if (protetta(block.getLocation())) return;
        // The data is read before the block turns to air, so the falling block keeps its state.
        BlockData data = block.getBlockData();
        mark(block, false);
        block.setType(Material.AIR);
        block.getWorld().spawnFallingBlock(
                block.getLocation().add(0.5, 0.0, 0.5), data);
        // The check climbs the column, so a marked column falls block by block in one call.
        fallIfUnsupported(block.getRelative(BlockFace.UP));
    }

    /** Il blocco è registrato come piazzato nel suo chunk? */
    private boolean marked(Block block) {
        // Linear scan of the chunk's marks.
        int[] placed = block.getChunk().getPersistentDataContainer()
                .get(placedKey, PersistentDataType.INTEGER_ARRAY);
        if (placed == null) return false;
        int key = localKey(block.getX(), block.getY(), block.getZ());
        for (int k : placed) if (k == key) return true;
        return false;
    }

    /** Aggiunge o toglie la marca, scrivendo solo se cambia qualcosa. */
    private void mark(Block block, boolean placed) {
        var container = block.getChunk().getPersistentDataContainer();
        // A missing entry reads as an empty array.
        int[] marks = container.getOrDefault(placedKey,
                PersistentDataType.INTEGER_ARRAY, new int[0]);
        int[] updated = toggle(marks,
                localKey(block.getX(), block.getY(), block.getZ()), placed);
        // toggle returns the same array when nothing changes, so no write happens.
        if (updated == marks) return;
        // An empty list removes the key instead of storing an empty array.
        if (updated.length == 0)
            container.remove(placedKey);
        else
            container.set(placedKey, PersistentDataType.INTEGER_ARRAY, updated);
    }

    /** Aggiunge o toglie una chiave; se nulla cambia restituisce lo stesso array. */
    static int[] toggle(int[] marks, int local, boolean placed) {
        int at = -1;
        // Finds the first position of the key, or -1.
        for (int i = 0; i < marks.length && at < 0; ++i)
            if (marks[i] == local) at = i;
        // Already in the wanted state: same array back. Example: marks [5, 9], key 9, placed false
        // gives [5]; placed true gives the same array.
        if (placed == (at >= 0)) return marks;
        if (placed) {
            int[] grown = java.util.Arrays.copyOf(marks, marks.length + 1);
            grown[marks.length] = local;
            return grown;
        }
        int[] shrunk = new int[marks.length - 1];
        System.arraycopy(marks, 0, shrunk, 0, at);
        System.arraycopy(marks, at + 1, shrunk, at, marks.length - at - 1);
        return shrunk;
    }

    /** Chiave del blocco entro il chunk: y spostata di 2048, poi x e z locali. */
    static int localKey(int x, int y, int z) {
        // Example: x 17, y 64, z -3 give 2112 shifted 8, plus 1 shifted 4, plus 13, that is
        // 540701.
        return ((y + 2048) << 8) | ((x & 15) << 4) | (z & 15);
    }

    /** Toglie le voci delle entità che non esistono più. */
    private void pruneDeadEntries() {
        // Entries of mobs that are gone or dead are dropped from hunts, credits and ladder misses.
        pruneMap(hunts);
        pruneMap(placedBy);
        pruneMap(ladderMisses);
    }

    private void pruneMap(Map<UUID, ?> map) {
        map.keySet().removeIf(id -> {
            var entity = Bukkit.getEntity(id);
            // An entity that is missing or dead counts as gone.
            return entity == null || entity.isDead();
        });
    }

    /** Segno di una componente, con una zona morta di 0.3. */
    static int sign(double axis) {
        // Examples: 0.95 gives 1, -0.32 gives -1, 0.2 gives 0.
        return axis > 0.3 ? 1 : axis < -0.3 ? -1 : 0;
    }

    private static long blockKey(Block block) {
        return cellKey(block.getX(), block.getY(), block.getZ());
    }

    /** x e z in 26 bit ciascuna, y spostata di 2048 nei 12 bit bassi. */
    private static long cellKey(int x, int y, int z) {
        // Example: (1, 64, 2) gives 1 shifted 38, plus 2 shifted 12, plus 2112; negative x and z
        // keep only their low 26 bits.
        return (x & 0x3ffffffL) << 38
                | (z & 0x3ffffffL) << 12
                | (y + 2048) & 0xfffL;
    }
}
