/*
 * Manages who enters the limbo worlds, at which ladder level, and how and when they leave. Each
 * stay is a Visita keyed by player UUID and moves through three maps: inArrivo while a spawn is
 * being prepared, dentro while inside, and inUscita while the exit teleport runs. vuoleEntrare (a
 * dice roll at death) and manda (a staff order) create the pending visit and ask the
 * LimboBackrooms bridge for a spawn. A forced death and respawn, or a direct teleport for living
 * players, then hands the visit to entra. A one-second timer (ciclo) counts time, starts threats
 * and ends visits, and every exit goes through libera. Persistent-data keys carry the visit mark,
 * the stored inventory and the return destination across quits, restarts and crashes, so onJoin
 * and onQuit can resume or close visits.
 */
package it.f66.assedio;

import com.destroystokyo.paper.event.player.PlayerPostRespawnEvent;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.Consumable;
import io.papermc.paper.datacomponent.item.ItemLore;
import io.papermc.paper.datacomponent.item.PotionContents;
import io.papermc.paper.datacomponent.item.consumable.ItemUseAnimation;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Il limbo: decide chi entra nelle Backrooms, in quale livello, e quando e come ne esce.
 * Backrooms gestisce i mondi e i livelli, MMS e Dio si toccano tramite Ganci.
 */
final class Limbo implements Listener, CommandExecutor {

    /**
     * Radius in blocks for the "spat out" notice; ritorno compares squared distances, so players
     * within 24 blocks of the landing spot (576 squared) get it.
     */
    private final static double VICINI = 24.0;
    /**
     * Pending arrivals older than this (five minutes) are dropped by ciclo, which also releases
     * their chunk tickets so a stuck arrival does not keep chunks loaded.
     */
    private static final long ARRIVO_SCADE_MS = 300_000;

    /**
     * libera treats only SERVER as immediate by default. PENA and RIGETTO count as a served
     * sentence. ENIGMA, GRAZIA and FUGA count as "tried" whatever the movement. A SERVER exit
     * never moves the player's ladder position.
     */
    enum Uscita { ENIGMA, PENA, GRAZIA, FUGA, RIGETTO, STAFF, SERVER }

    /** Una permanenza nel limbo. */
    static final class Visita {
        UUID id;
        String livello;
        int indice = -1;                    // posizione nella scala, -1 se fuori scala
        /**
         * Active seconds counted toward the sentence; ciclo skips idle seconds, and rinascita
         * resets it on death when death-resets-time is on.
         */
        int secondi;
        /**
         * Active seconds over the whole visit, never reset by death; ciclo compares it with
         * maxSecondi to trigger rigetto.
         */
        int secondiTotali;
        /**
         * Incremented by onMorteDentro on each death inside the limbo.
         */
        int morti;
        /**
         * Horizontal distance walked, summed in Mosse.onMossa; compared with minBlocchi to decide
         * whether the player really tried, and used by the "walk" penance.
         */
        double blocchi;
        /**
         * Chunk keys the player stepped into; only its size is read, against minChunk.
         */
        final Set<Long> chunk = new HashSet<>();
        int progressi;                      // tutto cio' che fa avanzare un livello
        int libri;
        /**
         * Time of the last counted movement in ms; when it is older than afkMs, ciclo stops
         * counting seconds.
         */
        long fermoDa;
        /**
         * Makes the idle hint appear once per idle spell; a movement or a respawn clears it.
         */
        boolean avvisatoFermo;
        boolean implorato;
        String penitenza;                   // walk | unharmed | books
        int penitenzaN;                     // quanto, fissato al momento dell'implorazione
        /**
         * Snapshot taken when the penance is given, so progress is measured from that moment: with
         * 300 blocks walked and N = 100, the walk penance is done at 400 blocks.
         */
        double penitenzaBase;               // blocchi/libri al momento dell'implorazione
        /**
         * Seconds counted only for the "unharmed" penance; Mosse.onDanno sets it back to 0 on any
         * damage with a positive final amount.
         */
        int penitenzaSecondi;
        /**
         * Compared with secondi, not wall time, so idle seconds also delay the buried hunt.
         */
        int sepoltoAl;                       // secondo a cui tentare il sepolto, 0 = mai
        int sepoltoVolte;                    // quante volte e' stato sepolto
        int minacciaAl;                      // secondo a cui tentare una minaccia, 0 = mai
        boolean incontro;                    // ha gia' incontrato una minaccia
        /**
         * Failed threat attempts; ciclo stops rescheduling after the sixth.
         */
        int minacceProvate;
        /**
         * Set when the player dies on the way in or is sent alive; primoCandidato and
         * postoSicuroSincrono use it as an exit candidate.
         */
        Location ritorno;                    // dove stava prima di entrare
        UUID armatoDa;                       // lo staff che l'ha armato
        GameMode gamemode;
        BossBar bar;
        /**
         * Set by libera and rigetto; ciclo, uscitaTrovata, cacciaFinita, liberaEnigma and
         * penitenza all ignore a visit that has it.
         */
        boolean uscendo;
        /**
         * Keeps the "penance lost" notice in rinascita to a single showing per visit.
         */
        boolean persaDetta;
        long nonAncoraDetto;                 // l'ultima volta che si e' detto "non ancora" per collect_items
        /**
         * One of "dice", "armed", "sent" or "rejoin"; it selects the log key limbo.log-why-*, and
         * "rejoin" visits are freed rather than dropped when no limbo spawn is available.
         */
        String perche = "dice";
        boolean debug;
        /**
         * Creation time; ciclo expires pending visits ARRIVO_SCADE_MS after this.
         */
        final long creata = System.currentTimeMillis(); // per far scadere gli arrivi rimasti appesi
        /** Dove atterra: preparato in anticipo da Backrooms. */
        Location arrivo;
        /** Il posto provvisorio, finche' quello esatto non e' pronto. */
        Location arrivoCentro;
        /** Lo spawn esatto in preparazione. */
        CompletableFuture<Location> arrivoFuturo;
        /** I chunk tenuti caricati intorno all'arrivo. */
        final List<long[]> biglietti = new ArrayList<>();
        /**
         * Needed because togliBiglietti must find the same world, and build the same
         * reference-count key, even after the player has moved elsewhere.
         */
        String bigliettiMondo;               // il mondo di quei chunk
    }

    /**
     * The owning plugin; it also supplies the timing helper (tempi), the compass (bussola), the
     * return-point store (ritorno) and the chest deadlines used below.
     */
    private final Assedio plugin;
    private final Ganci ganci;                        // l'unico posto che tocca MMS e Dio
    /**
     * Built in the constructor and exposed as a field; this class does not call it directly.
     */
    final LimboComandi comandi;
    /**
     * Source of every roll here: entry dice, ladder repeat, threat timing and ordering, hunt
     * durations.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Its presence on a joining player means an unfinished visit; libera removes it, and onJoin
     * reads it back with LimboRegole.leggiMarchio.
     */
    private final NamespacedKey limboKey;             // il marchio: livello, avvio, indice
    private final NamespacedKey armatoKey;            // armato dallo staff
    private final NamespacedKey treguaKey;            // fino a quando e' salvo
    /**
     * Stores the ladder index where the next visit starts; prossimo(Player) falls back to 0 when
     * it is out of range.
     */
    private final NamespacedKey prossimoKey;          // dove riprende la scala
    /**
     * Marks the kit water so that onBevuta recognises it among ordinary potions.
     */
    private final NamespacedKey acquaKey;             // questa bottiglia e' del kit

    /**
     * Written when the exit cannot finish now (the player is dead, or quit mid-exit);
     * rinasceAlRitorno or onJoin consumes it.
     */
    private final NamespacedKey ritornoKey;           // dove deve tornare al prossimo respawn/join
    private final NamespacedKey visiteKey;            // integer: quante volte e' entrato
    private final NamespacedKey minutiKey;            // integer: quanto tempo ha passato la'
    private final NamespacedKey uscitoKey;            // long: a che ora e' uscito dal server (vedi rientro libero)
    private final NamespacedKey osservaKey;           // da dove osserva lo staff, per tornarci
    /**
     * Inventory saved as bytes by manda before the teleport in; restituisci puts it back only once
     * the player is alive and outside the limbo.
     */
    private final NamespacedKey robaKey;              // l'inventario serializzato, per non perderlo
    private final NamespacedKey mandatoKey;           // dove stava quando e' stato mandato
    private final NamespacedKey debugKey;             // visita in debug, anche dopo un rientro
    private final NamespacedKey aTerraKey;            // a terra

    private LimboBackrooms br;
    /** Quando e' partito il plugin: va nel marchio, per riconoscere le visite di prima di un crash. */
    private final long avvio = System.currentTimeMillis();
    /** L'ultimo spegnimento non e' stato pulito. */
    private boolean crash;
    /** Una scrittura alla volta sul file. */
    private final Object lucchetto = new Object();

    /**
     * Permission attachments created by senzaBack, kept so the same attachment can be removed
     * later.
     */
    private final Map<UUID, PermissionAttachment> attacchiBack = new HashMap<>();

    boolean enabled;
    private double chance;
    private int caduteServono;
    /**
     * Falls older than this window are pruned and do not count toward caduteServono.
     */
    private long finestraMs;
    /**
     * Time within which arreso can take back the latest fall.
     */
    private long resaMs;

    private boolean minacciaOn;
    /** La finestra delle minacce, in frazione della pena. */
    private double[] minacciaFra = {0.4, 0.7};
    /** I secondi di presagio prima del sepolto scelto come minaccia. */
    private int[] minacciaPresagi = {15, 30};
    /**
     * Entry chance used by LimboRegole.probabilita when there is activity from ganci.dioAttivita.
     */
    private double chanceDio;

    /**
     * Immunity after leaving, written by libera through tregua(Player, long).
     */
    private long treguaMs;
    /**
     * Stored in ticks (seconds × 20); armatoSecondi converts back.
     */
    private int armatoTicks;
    /**
     * Hard cap on secondiTotali, in seconds.
     */
    private int maxSecondi;
    private String dopoUltimo;
    private double ripetiChance;
    private int maxDentro;
    private boolean pvp;
    private boolean barra;

    /** Livello -> pena in minuti. LinkedHashMap: l'ordine del config e' la scala. */
    final Map<String, Integer> scala = new LinkedHashMap<>();
    /**
     * Immutable snapshot of the ladder order; every stored index (Visita.indice, prossimoKey)
     * refers to a position in this list.
     */
    private List<String> scalaOrdinata = List.of();
    private int minutiDefault;
    private double minBlocchi;
    private int minChunk;
    private long afkMs;
    private int kitAcqua;

    /**
     * Lower-case command prefixes players inside may run; onComando tests them through
     * LimboRegole.comandoPermesso.
     */
    private final Set<String> permessi = new HashSet<>();

    /**
     * Extra prefixes allowed to ops inside; it always contains the STAFF aliases.
     */
    private final Set<String> staffComandi = new HashSet<>();
    private boolean sepoltoOn;
    private double sepoltoChance;
    private int sepoltoNonPrima;
    /** Quanto dura il presagio prima del sepolto. */
    private int[] sepoltoPresagi = {60, 120};
    /** Quanto dura la caccia. */
    private int[] sepoltoCaccia = {45, 90};
    private int sepoltoSecondoDa;
    private double sepoltoSecondoChance;
    private int sepoltoSecondoDopo;
    private boolean avvisi;
    private boolean debug;
    private long rientroLiberoMs;
    private long casseLimboMs;
    private final Set<String> livelliLibri = new HashSet<>();
    private int imploraDopo;
    private double osservaDietro;
    /** Frazione della pena dopo cui le uscite si aprono. */
    private double aperturaUscita = 0.0;
    private boolean morteAzzera;
    private final Set<String> livelliSopravvivenza = new HashSet<>();

    private final Map<UUID, Visita> dentro = new HashMap<>();
    /**
     * Per player, the timestamps of recent falls recorded by caduta; arreso removes the newest
     * one, and libera drops the whole list.
     */
    private final Map<UUID, List<Long>> cadute = new HashMap<>();
    /**
     * Visits whose spawn is being prepared; the player is not inside yet, and ciclo expires
     * entries left here too long.
     */
    private final Map<UUID, Visita> inArrivo = new HashMap<>();
    /**
     * One-shot tokens: onTeletrasporto consumes a token to let one border-crossing teleport
     * through.
     */
    private final Set<UUID> autorizzati = new HashSet<>();
    /**
     * Exit destination while the asynchronous exit teleport runs; onQuit and spegni use it to
     * finish the exit.
     */
    private final Map<UUID, Location> inUscita = new HashMap<>();
    /**
     * Staff member who armed a player; vuoleEntrare moves it into the new visit, and annullaArrivo
     * puts it back if the arrival fails.
     */
    private final Map<UUID, UUID> armatoDa = new HashMap<>();
    /** Chi osserva chi, in spettatore. */
    private final Map<UUID, UUID> osservati = new HashMap<>();
    /** Livelli gia' segnalati come non pronti: il log una volta sola. */
    private final Set<String> nonPronti = new HashSet<>();
    /**
     * Last time the "limbo full" notice was sent; vuoleEntrare sends it again only after 60
     * seconds.
     */
    private long pienoAvvisato;

    /**
     * Incremented on each ciclo run, which is once a second, so giri % 300 == 0 fires every five
     * minutes.
     */
    private int giri;
    private final Mosse mosse = new Mosse();
    /**
     * Whether the Mosse listener is currently registered; mosseSuGiu keeps it in step with dentro.
     */
    private boolean mosseRegistrate;

    /**
     * The key names below are stored in players' persistent data and read back after restarts, so
     * renaming one leaves existing data unread.
     */
    Limbo(Assedio plugin) {
        this.plugin = plugin;
        ganci = new Ganci(plugin);
        comandi = new LimboComandi(plugin, this);
        limboKey = new NamespacedKey(plugin, "limbo");
        armatoKey = new NamespacedKey(plugin, "limbo-armato");
        treguaKey = new NamespacedKey(plugin, "limbo-tregua");
        prossimoKey = new NamespacedKey(plugin, "limbo-prossimo");
        acquaKey = new NamespacedKey(plugin, "acqua-di-mandorle");

        ritornoKey = new NamespacedKey(plugin, "limbo-ritorno");
        visiteKey = new NamespacedKey(plugin, "limbo-visite");
        minutiKey = new NamespacedKey(plugin, "limbo-minuti");
        uscitoKey = new NamespacedKey(plugin, "limbo-uscito");
        osservaKey = new NamespacedKey(plugin, "limbo-osserva");
        robaKey = new NamespacedKey(plugin, "limbo-roba");
        mandatoKey = new NamespacedKey(plugin, "limbo-mandato");
        debugKey = new NamespacedKey(plugin, "limbo-debug");
        aTerraKey = new NamespacedKey(plugin, "a-terra");
        file = new File(plugin.getDataFolder(), "limbo.yml");
    }

    /**
     * Reads the limbo section and clamps each value; for example, falls-window-minutes 20 becomes
     * 1,200,000 ms and armed-bleed-seconds 10 becomes 200 ticks.
     */
    void load(FileConfiguration c) {
        ganci.ricerca();
        enabled = c.getBoolean("limbo.enabled", true);
        chance = c.getDouble("limbo.chance", 0.08);
        caduteServono = Math.max(1, c.getInt("limbo.falls-needed", 4));
        finestraMs = Math.max(1, c.getLong("limbo.falls-window-minutes", 20)) * 60_000L;
        resaMs = Math.max(0, c.getLong("limbo.quick-give-up-seconds", 30)) * 1000L;

        minacciaOn = c.getBoolean("limbo.threat.enabled", true);
        List<Double> finestra = c.getDoubleList("limbo.threat.window");
        // With fewer than two values the defaults 0.4 and 0.7 apply; the end is raised to the
        // start, so a configured [0.8, 0.5] becomes 0.8–0.8.
        double inizio = finestra.size() >= 2 ? Math.max(0, Math.min(1, finestra.get(0))) : 0.4;
        minacciaFra = new double[]{inizio, finestra.size() >= 2 ? Math.max(inizio, Math.min(1, finestra.get(1))) : 0.7};
        minacciaPresagi = coppia(c.getIntegerList("limbo.threat.buried-foreboding-seconds"), 15, 30);
        chanceDio = c.getDouble("limbo.chance-during-god-activity", 0.05);
        // Hours to ms as a double before the cast, so fractional hours work: 1.5 becomes
        // 5,400,000.
        treguaMs = (long) (Math.max(0, c.getDouble("limbo.truce-hours", 24)) * 3_600_000);
        armatoTicks = Math.max(1, c.getInt("limbo.armed-bleed-seconds", 10)) * 20;
        maxSecondi = Math.max(1, c.getInt("limbo.max-minutes", 80)) * 60;
        dopoUltimo = c.getString("limbo.after-last", "random");
        ripetiChance = c.getDouble("limbo.repeat-chance", 0.20);
        maxDentro = Math.max(1, c.getInt("limbo.max-inside", 8));
        pvp = c.getBoolean("limbo.pvp", false);
        barra = c.getBoolean("limbo.bar", true);

        // The ladder is rebuilt on each load; levels whose value is not an integer get 8 minutes.
        scala.clear();
        ConfigurationSection s = c.getConfigurationSection("limbo.ladder");
        if (s != null) {
            for (String liv : s.getKeys(false)) {
                scala.put(liv, s.getInt(liv, 8));
            }
        }
        // Re-snapshotted here so that indices stay consistent with the just-loaded order.
        scalaOrdinata = List.copyOf(scala.keySet());
        minutiDefault = Math.max(1, c.getInt("limbo.default-minutes", 24));
        minBlocchi = c.getDouble("limbo.tried.min-blocks", 250);
        minChunk = c.getInt("limbo.tried.min-chunks", 10);
        afkMs = Math.max(1, c.getLong("limbo.tried.afk-seconds", 60)) * 1000L;
        kitAcqua = Math.max(0, c.getInt("limbo.kit.almond-water", 3));

        permessi.clear();
        for (String comando : c.getStringList("limbo.allowed-commands")) {
            String pulito = comando.toLowerCase(Locale.ROOT).trim();
            permessi.add(pulito);
            // backrooms vale anche con il suo alias bckr
            if (pulito.equals("backrooms") || pulito.startsWith("backrooms ")) {
                permessi.add("bckr" + pulito.substring("backrooms".length()));
            }
        }
        staffComandi.clear();
        staffComandi.addAll(STAFF);
        // Without a staff-commands list, ops inside get bckr and backrooms on top of the STAFF
        // aliases.
        for (String comando : c.isList("limbo.staff-commands")
                ? c.getStringList("limbo.staff-commands") : List.of("bckr", "backrooms")) {
            staffComandi.add(comando.toLowerCase(Locale.ROOT).trim());
        }
        // Added after the configured list, so it stays allowed even when the config omits it.
        permessi.add("bckr execute");

        sepoltoOn = c.getBoolean("limbo.buried.enabled", true);
        sepoltoChance = c.getDouble("limbo.buried.chance", 0.35);
        sepoltoNonPrima = Math.max(0, c.getInt("limbo.buried.not-before-seconds", 90));
        sepoltoPresagi = coppia(c.getIntegerList("limbo.buried.foreboding-seconds"), 60, 120);
        sepoltoCaccia = coppia(c.getIntegerList("limbo.buried.chase-seconds"), 45, 90);
        sepoltoSecondoDa = c.getInt("limbo.buried.second-from-ladder-index", 3);
        sepoltoSecondoChance = c.getDouble("limbo.buried.second-chance", 0.5);
        // Converted to seconds, because the buried timings are compared with Visita.secondi.
        sepoltoSecondoDopo = Math.max(0, c.getInt("limbo.buried.second-after-minutes", 3)) * 60;
        avvisi = c.getBoolean("limbo.notices", true);
        debug = c.getBoolean("limbo.debug", false);
        // Minutes to ms, floored at 0; onJoin passes it to LimboRegole.rientroLibero.
        rientroLiberoMs = Math.max(0, c.getLong("limbo.rejoin-free-after-minutes", 60)) * 60_000L;
        casseLimboMs = Math.max(1, c.getLong("limbo.chest-expire-minutes", 60)) * 60_000L;
        livelliLibri.clear();
        livelliLibri.addAll(c.isList("limbo.books-levels")
                ? c.getStringList("limbo.books-levels") : List.of("level_0", "level_64637"));
        imploraDopo = Math.max(0, c.getInt("limbo.implore-after-minutes", 3)) * 60;
        osservaDietro = Math.max(0, c.getDouble("limbo.watch-behind-blocks", 4));
        // Clamped to 0..1; uscitaTrovata passes it to LimboRegole.uscitaAperta with the sentence
        // length.
        aperturaUscita = Math.max(0, Math.min(1, c.getDouble("limbo.exit-opens-at", 0)));
        morteAzzera = c.getBoolean("limbo.death-resets-time", false);
        livelliSopravvivenza.clear();
        livelliSopravvivenza.addAll(c.isList("limbo.survival-levels")
                ? c.getStringList("limbo.survival-levels") : List.of("level_94"));
    }

    /**
     * Turns a two-element config list into an ordered range with a minimum of 1: [0, 5] gives {1,
     * 5}, [30, 10] gives {30, 30}, and a missing or short list gives {min, max}.
     */
    private static int[] coppia(List<Integer> v, int min, int max) {
        if (v == null || v.size() < 2) return new int[]{min, max};
        int a = Math.max(1, v.get(0));
        int b = Math.max(a, v.get(1));
        return new int[]{a, b};
    }

    /**
     * Startup: read the previous clean-stop flag, register listeners, connect the bridge and start
     * the timer. The flag is written as false right away and saved synchronously, so a crash
     * leaves it false for the next start.
     */
    void avvia() {
        // Se l'ultimo spegnimento non e' stato pulito, clean-stop e' rimasto false.
        if (file.exists()) {
            stat = YamlConfiguration.loadConfiguration(file);
            // A missing flag counts as clean; if the file is absent, crash stays false.
            crash = !stat.getBoolean("clean-stop", true);
            // Per-player entries are dropped from the loaded stats; only the global counters are
            // kept.
            stat.set("players", null);
        }
        stat.set("clean-stop", false);
        salva(true);

        Ascolto.registra(plugin, plugin.tempi, this);
        // Both items are built once here with no receiver; the results are discarded.
        acqua(null, 1);
        libro(null);
        if (Bukkit.getPluginManager().getPlugin("Backrooms") != null) {
            try {
                // LinkageError is caught because the bridge is linked against the Backrooms API,
                // and an incompatible version fails only when its classes are resolved.
                br = LimboBackrooms.cerca(this);
                if (br != null) Ascolto.registra(plugin, plugin.tempi, br);
            } catch (LinkageError e) {
                // Backrooms incompatibile: si va avanti senza.
                plugin.getLogger().warning("Backrooms: " + e);
                br = null;
            }
        }
        if (br == null) {
            plugin.getLogger().info(Lang.t(null, "limbo.log-no-backrooms"));
        }
        if (br != null) {
            try {
                // The raid listener is registered only when this event class exists; otherwise the
                // log notes that the installed Backrooms lacks the raid.
                Class.forName("com.f66.backrooms.api.event.BackroomsRaidEnterEvent");
                Ascolto.registra(plugin, plugin.tempi, new LimboRaid(this));
            } catch (ClassNotFoundException | LinkageError e) {
                plugin.getLogger().info("Backrooms without the raid (before 0.11.0)");
            }
        }
        // I kit di ogni livello si preparano subito.
        if (br != null) for (String liv : scalaOrdinata) {
            try { br.kit(liv); } catch (RuntimeException | LinkageError ignorato) { /* kit non disponibile: si salta */ }
        }
        ascoltaCaccia();
        // ciclo runs every 20 ticks (about once a second) after a 20-tick delay, wrapped by the
        // timing helper under the label "limbo ciclo".
        Bukkit.getScheduler().runTaskTimer(plugin, plugin.tempi.misura("limbo ciclo", this::ciclo), 20L, 20L);
        plugin.getLogger().info(Lang.t(null, "limbo.log-startup",
            "state", enabled && br != null ? "on" : "off", "chance", chance,
            "falls", caduteServono, "window", finestraMs / 60_000,
            "truce", treguaMs / 3_600_000.0, "max", maxSecondi / 60,
            "levels", scala.size(), "inside", maxDentro));
    }

    /** Ascolta per riflessione la fine della caccia di MMS, senza dipendere da MMS. */
    private void ascoltaCaccia() {
        // The event class is loaded through MMS's own class loader and read by reflection, so this
        // class has no compile-time dependency on MMS.
        if (!ganci.mmsPresente()) return;
        try {
            Class<?> classe = Class.forName("it.f66.mms.api.CacciaLimboFinitaEvent", true,
                Bukkit.getPluginManager().getPlugin("MMS").getClass().getClassLoader());
            Method getPlayer = classe.getMethod("getPlayer");
            Method getColpi = classe.getMethod("getColpi");
            // The Method handles are resolved once; each event then calls getPlayer and getColpi
            // and passes the results to cacciaFinita, and any reflection failure skips that event.
            Bukkit.getPluginManager().registerEvent(classe.asSubclass(Event.class), this, EventPriority.NORMAL, (l, e) -> {
                try {
                    cacciaFinita((Player) getPlayer.invoke(e), (Integer) getColpi.invoke(e));
                } catch (ReflectiveOperationException | RuntimeException ignorato) { /* evento illeggibile: niente */ }
            }, plugin);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // MMS troppo vecchio per l'evento: il limbo va avanti senza.
            plugin.getLogger().warning(Lang.t(null, "limbo.log-mms-old", "error", e.toString()));
        }
    }

    /** I listener di Mosse restano registrati solo mentre qualcuno e' dentro. */
    private void mosseSuGiu() {
        // Registration flips only on a change, so calling this after every change to dentro costs
        // nothing when the state is already right.
        boolean serve = !dentro.isEmpty();
        if (serve == mosseRegistrate) return;
        mosseRegistrate = serve;
        if (serve) Ascolto.registra(plugin, plugin.tempi, mosse);
        else HandlerList.unregisterAll(mosse);
    }

    boolean dentro(UUID uuid) { return dentro.containsKey(uuid); }

    boolean inUscita(UUID uuid) { return inUscita.containsKey(uuid); }
    Visita visita(UUID uuid) { return dentro.get(uuid); }
    List<Visita> visite() { return new ArrayList<>(dentro.values()); }
    boolean implorato(UUID uuid) { Visita v = dentro.get(uuid); return v != null && v.implorato; }
    boolean avvisi() { return avvisi; }
    boolean pronto() { return br != null; }
    LimboBackrooms backrooms() { return br; }
    int armatoSecondi() { return armatoTicks / 20; }
    /**
     * Sentence length in seconds for the visit's level, from the ladder minutes or minutiDefault.
     */
    int penaSecondi(Visita v) { return LimboRegole.penaSecondi(scala, v.livello, minutiDefault); }
    /**
     * Raid levels (prefix raid_) are never reported as known, even when the bridge lists them.
     */
    boolean livelloNoto(String liv) { return br != null && br.livelli().contains(liv) && !liv.startsWith("raid_"); }
    /**
     * Without the bridge, ops count as free staff.
     */
    boolean staffLibero(Player p) { return br != null ? br.staffLibero(p) : p.isOp(); }
    String dioAttivita(UUID uuid) { return ganci.dioAttivita(uuid); }

    /** Perche' il giocatore non puo' entrare in un raid: chiave del messaggio, null = puo'. */
    String motivoNoRaid(Player p) {
        // The checks run in a fixed order, so a downed player gets the downed message even if also
        // inside the limbo.
        UUID uuid = p.getUniqueId();
        if (plugin.aTerra(p)) return "limbo.raid-refused-downed";
        if (dentro.containsKey(uuid) || inArrivo.containsKey(uuid)) return "limbo.raid-refused-limbo";
        if (!ganci.dioAttivita(uuid).isEmpty()) return "limbo.raid-refused-god";
        if (ganci.mmsFase(uuid) > 0) return "limbo.raid-refused-buried";
        return null;
    }

    /** Mette in pausa (o riprende) Dio per il raid. */
    void raidPausa(UUID uuid, boolean pausa) {
        ganci.dioPausa(uuid, "raid", pausa);
    }

    List<String> livelliScala() { return scalaOrdinata; }
    void autorizza(UUID uuid) { autorizzati.add(uuid); }

    /** Teletrasporto autorizzato: passa il confine del limbo, e l'autorizzazione si toglie sempre. */
    boolean teletrasporta(Player p, Location to) {
        // The token is added before the teleport and removed in finally, so a teleport that fails,
        // or never fires the event, does not leave a token for a later unrelated teleport.
        autorizza(p.getUniqueId());
        try {
            return p.teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN);
        } finally {
            autorizzati.remove(p.getUniqueId());
        }
    }

    /** La regia: righe di bottoni che agiscono sul giocatore osservato. null = a capo. */
    private static final String[][] REGIA = {
        {"limbo.watch-row-apparitions", null},
        {"limbo.watch-crosser", "/bckr apparition crosser %p"},
        {"limbo.watch-peeker", "/bckr apparition peeker %p"},
        {"limbo.watch-runner", "/bckr apparition runner %p"},
        {"limbo.watch-bat", "/bckr apparition bat %p"},
        null,
        {"limbo.watch-row-scares", null},
        {"limbo.watch-door", "/bckr scare door %p"},
        {"limbo.watch-footsteps", "/bckr scare footsteps-behind %p"},
        {"limbo.watch-knock", "/bckr scare knock %p"},
        {"limbo.watch-lights", "/bckr scare lights-trail %p"},
        {"limbo.watch-breath", "/bckr scare breath %p"},
        null,
        {"limbo.watch-row-direction", null},
        {"limbo.watch-calm", "/bckr director calm %p"},
        {"limbo.watch-normal", "/bckr director normal %p"},
        {"limbo.watch-tense", "/bckr director tense %p"},
        {"limbo.watch-auto", "/bckr director auto %p"},
        {"limbo.watch-buried", "/assedio br sepolto %p"},
        {"limbo.watch-free", "/assedio br libera %p"},
        {"limbo.watch-leave", "/assedio br esci"},
    };

    /** Lo staff osserva un giocatore in spettatore. Posto e modalita' di prima vanno nel PDC, per tornarci. */
    void osserva(Player p, Player bersaglio) {
        // The first call saves position and game mode as text; later calls while already
        // spectating inside a limbo world only switch target and keep the original saved place.
        PersistentDataContainer pdc = p.getPersistentDataContainer();
        // Se sta gia' osservando si cambia solo bersaglio: il posto salvato resta quello di prima.
        boolean gia = pdc.has(osservaKey, PersistentDataType.STRING)
            && p.getGameMode() == GameMode.SPECTATOR
            && LimboRegole.mondoLimbo(p.getWorld().getName());
        if (!gia) {
            Location dov = p.getLocation();
            pdc.set(osservaKey, PersistentDataType.STRING, LimboRegole.osservaTesto(
                dov.getWorld().getName(), dov.getX(), dov.getY(), dov.getZ(), dov.getYaw(), dov.getPitch(),
                p.getGameMode().name()));
        }
        // Records who watches whom, so avvisaOsservatori can reach the watcher and onQuit or
        // libera can clear the link.
        osservati.put(p.getUniqueId(), bersaglio.getUniqueId());
        ganci.dioPausa(p.getUniqueId(), "osserva", true);
        p.setGameMode(GameMode.SPECTATOR);
        // Through teletrasporta, so the border check lets the watcher cross into the limbo.
        teletrasporta(p, dietro(bersaglio, osservaDietro));
    }

    /** Dentro, in arrivo o in uscita. */
    boolean nelLimbo(UUID uuid) {
        // True during any of the three phases: pending, inside, or exiting.
        return dentro.containsKey(uuid) || inArrivo.containsKey(uuid) || inUscita.containsKey(uuid);
    }

    /** Qualche blocco dietro le spalle del bersaglio, rivolto verso i suoi occhi. */
    private static Location dietro(Player p, double quanto) {
        // Builds a point quanto blocks behind the target, 1.2 blocks up, facing the target's eyes.
        Location dov = p.getLocation();
        Vector guarda = dov.getDirection().setY(0);
        // Looking straight up or down leaves no horizontal direction, so +Z is used instead, which
        // avoids normalising a zero vector.
        if (guarda.lengthSquared() < 1e-6) guarda = new Vector(0, 0, 1);
        guarda.normalize();
        Location posto = dov.clone().subtract(guarda.multiply(quanto)).add(0, 1.2, 0);
        posto.setDirection(p.getEyeLocation().toVector().subtract(posto.toVector()));
        return posto;
    }

    /** Il pannello di regia cliccabile per il giocatore osservato. */
    void pannello(Player p, Player bersaglio) {
        // Each null entry in REGIA sends the row built so far and starts a new one; entries
        // without a command are row headers.
        Component pannello = Component.empty();
        p.sendMessage(Component.empty());
        for (String[] voce : REGIA) {
            if (voce == null) {
                p.sendMessage(pannello);
                pannello = Component.empty();
            } else if (voce[1] == null) {
                pannello = pannello.append(Lang.c(p, voce[0], "player", bersaglio.getName()));
            } else {
                // %p becomes the target's name, so every button runs a command against the watched
                // player.
                String comando = voce[1].replace("%p", bersaglio.getName());
                pannello = pannello.append(Component.text(" ")).append(Lang.c(p, voce[0])
                    .clickEvent(ClickEvent.runCommand(comando))
                    .hoverEvent(HoverEvent.showText(Component.text(comando))));
            }
        }
        p.sendMessage(pannello);
    }

    /** Torna nel posto da cui osservava. false = non stava osservando nessuno. */
    boolean smettiDiOsservare(Player p) {
        // The mapping and the pause are always cleared, even when there is no saved place and the
        // method returns false.
        osservati.remove(p.getUniqueId());
        ganci.dioPausa(p.getUniqueId(), "osserva", false);
        String scritto = p.getPersistentDataContainer().get(osservaKey, PersistentDataType.STRING);
        if (scritto == null) return false;
        p.getPersistentDataContainer().remove(osservaKey);

        LimboRegole.Osserva dove = LimboRegole.leggiOsserva(scritto);
        World mondo = dove == null ? null : Bukkit.getWorld(dove.mondo());
        // Unreadable text or an unloaded world sends the watcher to the spawn of the first world.
        Location posto = mondo == null
            ? Bukkit.getWorlds().get(0).getSpawnLocation()
            : new Location(mondo, dove.x(), dove.y(), dove.z(), dove.yaw(), dove.pitch());
        GameMode gm = GameMode.SURVIVAL;
        // An unknown mode name leaves SURVIVAL.
        if (dove != null) try { gm = GameMode.valueOf(dove.modalita()); } catch (IllegalArgumentException ignorato) {}
        teletrasporta(p, posto);
        p.setGameMode(gm);
        return true;
    }

    /** Avvisa chi osserva il bersaglio. */
    private void avvisaOsservatori(Player bersaglio, String chiaveMessaggio, String exit) {
        avvisaOsservatori(bersaglio, chiaveMessaggio, exit, "limbo.watch-leave", "/assedio br esci");
    }

    private void avvisaOsservatori(Player bersaglio, String chiaveMessaggio, String exit,
                                   String chiaveBottone, String comando) {
        // Walks every watcher entry and messages the online ones watching this target, appending a
        // clickable button; watchers who are offline are skipped.
        if (osservati.isEmpty()) return;
        for (var e : osservati.entrySet()) {
            if (!e.getValue().equals(bersaglio.getUniqueId())) continue;
            Player spia = Bukkit.getPlayer(e.getKey());
            if (spia == null) continue;
            spia.sendMessage(Lang.c(spia, chiaveMessaggio, "player", bersaglio.getName(), "exit", exit)
                .append(Component.text(" ")).append(Lang.c(spia, chiaveBottone)
                    .clickEvent(ClickEvent.runCommand(comando))));
        }
    }

    /**
     * Records a fall and returns the bleed time in ticks when the player is armed, -1 otherwise.
     * In a raid world nothing is recorded.
     */
    int caduta(Player p) {
        // Nel raid le cadute non contano.
        if (LimboRegole.mondoRaid(p.getWorld().getName())) return -1;
        UUID id = p.getUniqueId();
        long adesso = System.currentTimeMillis();
        List<Long> lista = cadute.computeIfAbsent(id, k -> new ArrayList<>());
        // Old timestamps are pruned before the new one is added, so the list only ever holds falls
        // within the window.
        LimboRegole.pota(lista, adesso, finestraMs);
        lista.add(adesso);
        return armato(p) != null ? armatoTicks : -1;
    }

    String armato(Player p) {
        return p.getPersistentDataContainer().get(armatoKey, PersistentDataType.STRING);
    }

    /** livello null = il prossimo della scala; da = lo staff che lo arma, o null. */
    void arma(Player p, String livello, UUID da) {
        // A null level is stored as an empty string; vuoleEntrare reads an empty mark as "next
        // ladder level".
        p.getPersistentDataContainer().set(armatoKey, PersistentDataType.STRING, livello == null ? "" : livello);
        if (da != null) {
            armatoDa.put(p.getUniqueId(), da);
        } else {
            armatoDa.remove(p.getUniqueId());
        }
    }

    void disarma(Player p) {
        p.getPersistentDataContainer().remove(armatoKey);
        armatoDa.remove(p.getUniqueId());
    }

    long treguaFino(Player p) {
        Long t = p.getPersistentDataContainer().get(treguaKey, PersistentDataType.LONG);
        return t == null ? 0 : t;
    }

    void tregua(Player p, long fino) {
        // A time that has already passed removes the key instead of storing an expired truce.
        if (fino <= System.currentTimeMillis()) {
            p.getPersistentDataContainer().remove(treguaKey);
        } else {
            p.getPersistentDataContainer().set(treguaKey, PersistentDataType.LONG, fino);
        }
    }

    int prossimo(Player p) {
        Integer i = p.getPersistentDataContainer().get(prossimoKey, PersistentDataType.INTEGER);
        int v = i == null ? 0 : i;
        // A stored index outside the current ladder falls back to 0: after the ladder shrinks from
        // 5 to 3 levels, a stored 4 starts again from the first.
        return v >= 0 && v < scalaOrdinata.size() ? v : 0;
    }

    void prossimo(Player p, int indice) {
        p.getPersistentDataContainer().set(prossimoKey, PersistentDataType.INTEGER, indice);
    }

    /** Il marchio serve a riconoscere la visita al rientro o dopo un riavvio. */
    void marcaPdc(Player p, String livello, int indice) {
        // The mark records the level, this plugin start's timestamp and the ladder index; onJoin
        // compares the timestamp with avvio to spot visits from before a crash.
        p.getPersistentDataContainer().set(limboKey, PersistentDataType.STRING,
            LimboRegole.marchio(livello, avvio, indice));
    }

    /** Tira il dado alla morte: true = il giocatore e' in arrivo nel limbo. */
    boolean vuoleEntrare(Player p) {
        // Entry decision at death: the inputs are gathered, the probability comes from
        // LimboRegole.probabilita, and a SecureRandom roll decides.
        if (!enabled || br == null) return false;
        if (LimboRegole.mondoRaid(p.getWorld().getName())) return false;
        UUID uuid = p.getUniqueId();
        if (inArrivo.containsKey(uuid) || dentro.containsKey(uuid)) return false;

        String armato = armato(p);
        boolean tregua = treguaFino(p) > System.currentTimeMillis();
        List<Long> lista = cadute.get(uuid);
        // Pruning also trims the stored list in place, so the count is of falls within the window
        // only.
        int cadutePrese = lista == null ? 0 : LimboRegole.pota(lista, System.currentTimeMillis(), finestraMs).size();
        boolean keep = Boolean.TRUE.equals(p.getWorld().getGameRuleValue(GameRules.KEEP_INVENTORY));
        int fase = ganci.mmsFase(uuid);
        String dio = ganci.dioAttivita(uuid);
        // An armed player with a named level gets index -1 (off the ladder). Otherwise the ladder
        // is searched from the stored next index for a ready level, and -1 there means none is
        // ready.
        int indice = armato != null && !armato.isEmpty() ? -1 : livelloPronto(prossimo(p));
        String livello = armato != null && !armato.isEmpty() ? armato : indice < 0 ? null : scalaOrdinata.get(indice);
        boolean pronto = livello != null && br.livelloPronto(livello);
        // Logs each unready level once per run; with no level at all the set key is the string
        // "null".
        if (!pronto && nonPronti.add(String.valueOf(livello))) {
            plugin.getLogger().info(Lang.t(null, "limbo.log-not-ready", "level", livello == null ? "-" : livello,
                "player", p.getName()));
        }
        // Entrerebbe, ma il limbo e' pieno: lo si dice allo staff, al massimo una volta al minuto.
        boolean pieno = armato == null && !tregua && !keep && fase == 0 && cadutePrese >= caduteServono && pronto
            && dentro.size() >= maxDentro;
        if (pieno && System.currentTimeMillis() - pienoAvvisato > 60_000) {
            pienoAvvisato = System.currentTimeMillis();
            plugin.getLogger().info(Lang.t(null, "limbo.log-full", "player", p.getName(), "inside", dentro.size()));
            for (Player staff : Bukkit.getOnlinePlayers()) if (staff.hasPermission("assedio.op")) {
                staff.sendMessage(Lang.c(staff, "limbo.staff-full", "player", p.getName(), "inside", dentro.size()));
            }
        }

        double probabilita = LimboRegole.probabilita(armato != null, tregua, cadutePrese, caduteServono, keep, fase,
            dio, pronto, dentro.size(), maxDentro, chance, chanceDio);
        if (debug) {
            plugin.getLogger().info("[limbo] " + p.getName() + " dice " + probabilita + " (falls " + cadutePrese
                + ", truce " + tregua + ", keep " + keep + ", buried " + fase
                + ", god '" + dio + "', ready " + pronto + ", inside " + dentro.size() + ")");
        }
        // A probability of 0 or less never enters; with 0.08, the player enters when the roll is
        // below 0.08.
        if (probabilita <= 0 || random.nextDouble() >= probabilita) return false;

        // Any running activity from ganci.dioAttivita is closed before the visit starts.
        if (!dio.isEmpty()) ganci.dioChiudi(uuid);

        Visita v = new Visita();
        v.id = uuid;
        v.livello = livello;
        v.indice = indice;
        v.perche = armato != null ? "armed" : "dice";
        // The arming staff member moves from the map into the visit, so libera can tell them how
        // the visit ended.
        v.armatoDa = armatoDa.remove(uuid);
        if (armato != null) p.getPersistentDataContainer().remove(armatoKey);
        // The visit goes into inArrivo before arrivo runs, because arrivo's completion callback
        // keeps chunk tickets only for the visit currently in inArrivo or dentro.
        inArrivo.put(uuid, v);

        arrivo(v);
        return true;
    }

    /** Il primo livello della scala, da partenza in poi, che e' pronto. -1 = nessuno. */
    private int livelloPronto(int partenza) {
        // Wraps around the ladder: with 4 levels and partenza 2, it tests 2, 3, 0, 1 and returns
        // the first ready one.
        for (int i = 0; i < scalaOrdinata.size(); i++) {
            int indice = (partenza + i) % scalaOrdinata.size();
            if (br.livelloPronto(scalaOrdinata.get(indice))) {
                return indice;
            }
        }
        return -1;
    }

    /** Fa preparare a Backrooms lo spawn della visita. */
    private void arrivo(Visita v) {
        // Clears any earlier spawn data, so a second call (after a death inside, say) never reuses
        // an old location.
        v.arrivo = null;
        v.arrivoCentro = null;
        v.arrivoFuturo = null;
        if (br == null) return;
        // The callback stores a provisional centre while the exact spawn is still being prepared;
        // thenApply stores the exact one when the future completes.
        v.arrivoFuturo = br.spawnPreparato(v.livello, v.id, centro -> v.arrivoCentro = centro).thenApply(luogo -> {
            v.arrivo = luogo;
            // I chunk si tengono solo se la visita e' ancora quella attuale. The future can complete
            // off the main thread, so the visits and tickets are touched back on it with runTask.
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Tickets are kept only if this is still the visit in inArrivo or dentro; a
                // replaced or expired visit gets none.
                if (inArrivo.get(v.id) == v || dentro.get(v.id) == v) biglietti(v, luogo);
            });
            return luogo;
        });
    }

    /** Se lo spawn esatto non e' ancora pronto, ci sposta il giocatore quando lo sara'. */
    private boolean arrivoEsatto(Player p, Visita v) {
        // Returns true when the exact spawn is still pending and schedules a late move there; both
        // fields are cleared so no later respawn reuses them.
        CompletableFuture<Location> spawn = v.arrivoFuturo;
        v.arrivoFuturo = null;
        v.arrivoCentro = null;
        if (spawn == null || spawn.isDone()) return false;
        // As in quandoPronto, the late move is hopped back to the main thread with runTask.
        spawn.thenAccept(luogo -> Bukkit.getScheduler().runTask(plugin, () -> {
            // The late move runs only for the same visit, with the player online and still in the
            // spawn's world, so it does nothing after an exit or a level change.
            if (luogo == null || !p.isOnline() || dentro.get(p.getUniqueId()) != v
                    || !luogo.getWorld().equals(p.getWorld())) return;
            p.teleport(luogo, PlayerTeleportEvent.TeleportCause.PLUGIN);
        }));
        return true;
    }

    /** Chi rientra con il marchio del limbo mette subito in pausa Dio. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoinPausa(PlayerJoinEvent e) {
        // LOWEST priority, so the pause happens before other join handling; the full resume or
        // close of the visit happens later in onJoin.
        if (e.getPlayer().getPersistentDataContainer().has(limboKey, PersistentDataType.STRING)) {
            ganci.dioPausa(e.getPlayer().getUniqueId(), true);
        }
    }

    /** Chi esce per un riavvio del server: non conta come uscita dal server per il rientro libero. */
    private final Set<UUID> riavvio = new HashSet<>();

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onRiavvio(PlayerKickEvent e) {
        // A kick caused by the restart command marks the player, so that onQuit writes 0 instead
        // of the real quit time.
        if (e.getCause() == PlayerKickEvent.Cause.RESTART_COMMAND) riavvio.add(e.getPlayer().getUniqueId());
    }

    /** Tiene caricati i chunk gia' caricati intorno all'arrivo, finche' il giocatore non e' atterrato. */
    private void biglietti(Visita v, Location luogo) {
        // Holds the 3×3 chunks around the spawn that are already loaded. Returns early if the
        // visit already has tickets, so a visit never adds them twice.
        if (luogo == null || luogo.getWorld() == null || !v.biglietti.isEmpty()) return;
        World mondo = luogo.getWorld();
        int cx = luogo.getBlockX() >> 4, cz = luogo.getBlockZ() >> 4;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            if (!mondo.isChunkLoaded(cx + dx, cz + dz)) continue;
            // Il ticket si aggiunge solo al primo uso del chunk.
            if (usiBiglietti.merge(mondo.getName() + ":" + (cx + dx) + ":" + (cz + dz), 1, Integer::sum) == 1)
                mondo.addPluginChunkTicket(cx + dx, cz + dz, plugin);
            v.biglietti.add(new long[]{cx + dx, cz + dz});
        }
        v.bigliettiMondo = mondo.getName();
    }

    /** Quante visite tengono ogni chunk: si scarica solo quando non lo tiene piu' nessuna. */
    private final Map<String, Integer> usiBiglietti = new HashMap<>();

    private void togliBiglietti(Visita v) {
        // Decrements each chunk's count. When the count is 1, computeIfPresent returns null, which
        // removes the entry, and only then is the ticket removed.
        if (v.biglietti.isEmpty()) return;
        World w = v.bigliettiMondo == null ? null : Bukkit.getWorld(v.bigliettiMondo);
        for (long[] c : v.biglietti) {
            // Il ticket si toglie solo se nessun'altra visita tiene il chunk.
            var dopo = usiBiglietti.computeIfPresent(v.bigliettiMondo + ":" + c[0] + ":" + c[1],
                (s, n) -> n > 1 ? n - 1 : null);
            if (dopo == null && w != null) w.removePluginChunkTicket((int) c[0], (int) c[1], plugin);
        }
        v.biglietti.clear();
    }

    /** Esegue azione una volta sola: appena lo spawn e' pronto, o al piu' tardi dopo ticks. */
    private void quandoPronto(Visita v, long ticks, Runnable azione) {
        // The flag makes azione run once: future completion and the timeout both schedule it on
        // the main thread, and whichever runs first wins.
        boolean[] fatto = {false};
        Runnable unSolo = () -> { if (fatto[0]) return; fatto[0] = true; azione.run(); };
        // Without a pending future there is nothing to wait for, so the action runs on the next
        // tick.
        if (v.arrivoFuturo == null) { Bukkit.getScheduler().runTask(plugin, unSolo); return; }
        v.arrivoFuturo.whenComplete((ok, e) -> Bukkit.getScheduler().runTask(plugin, unSolo));
        Bukkit.getScheduler().runTaskLater(plugin, unSolo, ticks);
    }

    void annullaArrivo(UUID uuid) {
        // Removing a visit that is not pending does nothing; otherwise its tickets are released
        // and the arming staff member is restored.
        Visita v = inArrivo.remove(uuid);
        if (v == null) return;
        togliBiglietti(v);
        // Chi l'aveva armato resta quello.
        if (v.armatoDa != null) armatoDa.put(uuid, v.armatoDa);
    }

    /** Manda qualcuno nel limbo d'ufficio. */
    boolean manda(Player p, String livello, UUID da) {
        return manda(p, livello, da, false);
    }

    boolean manda(Player p, String livello, UUID da, boolean conDebug) {
        // Refuses players already in a phase, dead, holding a stored inventory, watching, or in a
        // raid world, and refuses a named level that is not ready.
        if (br == null) return false;
        UUID uuid = p.getUniqueId();
        PersistentDataContainer pdc = p.getPersistentDataContainer();
        boolean aTerra = pdc.has(aTerraKey);
        if (dentro.containsKey(uuid) || inArrivo.containsKey(uuid) || p.isDead()
                || pdc.has(robaKey) || pdc.has(osservaKey) || osservati.containsKey(uuid)) return false;
        if (LimboRegole.mondoRaid(p.getWorld().getName())) return false;
        // A terra si entra morendo: con keepInventory la morte non lo porterebbe dentro.
        if (aTerra && Boolean.TRUE.equals(p.getWorld().getGameRuleValue(GameRules.KEEP_INVENTORY))) return false;

        String liv = livello;
        int indice = -1;
        if (liv == null) {
            indice = livelloPronto(prossimo(p));
            if (indice < 0) return false;
            liv = scalaOrdinata.get(indice);
        } else if (!br.livelloPronto(liv)) {
            return false;
        }

        Visita v = new Visita();
        v.id = uuid;
        v.livello = liv;
        v.indice = indice;
        v.perche = "sent";
        v.armatoDa = da;
        v.debug = conDebug;
        inArrivo.put(uuid, v);
        arrivo(v);
        // Any armed mark is dropped, so the player is not also rolled into the limbo at a later
        // death.
        pdc.remove(armatoKey);
        // Lo si fa morire: entra dal respawn. Se non muore, l'arrivo si annulla.
        Runnable cade = () -> {
            p.setHealth(0);
            if (!p.isDead() && inArrivo.get(uuid) == v) annullaArrivo(uuid);
        };
        if (aTerra) {
            // Downed players wait up to 100 ticks (5 s) for the spawn, then die into the limbo.
            quandoPronto(v, 100L, () -> {
                if (!p.isOnline() || inArrivo.get(uuid) != v) return;
                cade.run();
            });
            return true;
        }
        // Vivo: si salva l'inventario e lo si porta dentro con un teletrasporto.
        quandoPronto(v, 100L, () -> {
            if (inArrivo.get(uuid) != v) return;
            if (!p.isOnline()) { annullaArrivo(uuid); return; }
            if (p.getPersistentDataContainer().has(aTerraKey)) { cade.run(); return; }
            // Exact spawn first, then the provisional centre, then a far spawn computed
            // synchronously by the bridge.
            Location dove = v.arrivo != null ? v.arrivo
                : v.arrivoCentro != null ? v.arrivoCentro : br.spawnLontano(v.livello, uuid);
            if (p.isDead() || p.getPersistentDataContainer().has(robaKey)
                    || dove == null || !dove.isWorldLoaded() || !br.livelloPronto(v.livello)) {
                annullaArrivo(uuid);
                return;
            }
            v.arrivo = null;
            v.ritorno = p.getLocation().clone();
            p.closeInventory();
            ItemStack[] contenuto = p.getInventory().getContents();
            // La serializzazione non accetta null: al loro posto un oggetto vuoto.
            for (int i = 0; i < contenuto.length; i++) if (contenuto[i] == null) contenuto[i] = ItemStack.empty();
            // The inventory goes into persistent data before the teleport, so it survives a quit
            // or crash inside and is restored by restituisci later.
            pdc.set(robaKey, PersistentDataType.BYTE_ARRAY, ItemStack.serializeItemsAsBytes(contenuto));
            // The origin is stored so that primoCandidato can return the player to where they were
            // sent from.
            pdc.set(mandatoKey, PersistentDataType.STRING,
                LimboRegole.postoTesto(v.ritorno.getWorld().getName(), v.ritorno.getX(), v.ritorno.getY(), v.ritorno.getZ()));
            p.leaveVehicle();
            // If the teleport is refused or the player did not land in a limbo world, the stored
            // inventory and origin are removed and the arrival is cancelled; the inventory was
            // never cleared, so the player keeps it.
            if (!teletrasporta(p, dove) || !LimboRegole.mondoLimbo(p.getWorld().getName())) {
                pdc.remove(robaKey);
                pdc.remove(mandatoKey);
                annullaArrivo(uuid);
                return;
            }
            inArrivo.remove(uuid);
            entra(p, v, dove);
        });
        return true;
    }

    /**
     * Restores the inventory only for a living player outside the limbo. If deserialising fails,
     * the bytes stay in persistent data and an error is logged.
     */
    private void restituisci(Player p) {
        PersistentDataContainer pdc = p.getPersistentDataContainer();
        byte[] roba = pdc.get(robaKey, PersistentDataType.BYTE_ARRAY);
        if (roba == null || p.isDead() || LimboRegole.mondoLimbo(p.getWorld().getName())) return;
        try {
            p.getInventory().setContents(ItemStack.deserializeItemsFromBytes(roba));
            pdc.remove(robaKey);
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "limbo: la roba di " + p.getName() + " non si rimette (resta nel PDC)", e);
        }
    }

    /** Libera tutti quelli dentro un livello, e gli osservatori che stanno li'. */
    void liberaLivello(String liv) {
        // Watchers standing in the level leave first, then every visit in it is freed at once;
        // offline visits are only dropped from dentro.
        for (UUID uuid : new ArrayList<>(osservati.keySet())) {
            Player spia = Bukkit.getPlayer(uuid);
            if (spia == null || br == null || !liv.equals(br.livelloDi(spia))) continue;
            if (smettiDiOsservare(spia)) spia.sendMessage(Lang.c(spia, "limbo.staff-leave"));
        }
        for (Visita v : new ArrayList<>(dentro.values())) {
            if (!liv.equals(v.livello)) continue;
            Player p = Bukkit.getPlayer(v.id);
            if (p != null) libera(p, v, Uscita.STAFF, true);
            else dentro.remove(v.id);
        }
        // Needed because the plain dentro.remove branch does not go through libera, which calls
        // mosseSuGiu itself.
        mosseSuGiu();
    }

    boolean liberaStaff(UUID uuid) {
        Visita v = dentro.get(uuid);
        Player p = Bukkit.getPlayer(uuid);
        if (v == null || p == null) return false;
        libera(p, v, Uscita.STAFF);
        return true;
    }

    /** La morte di chi e' in arrivo: si forza il respawn, che lo porta dentro. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onMorte(PlayerDeathEvent e) {
        // MONITOR priority, so it sees the final state. A cancelled death or keepInventory cancels
        // the arrival, since that death will not bring the player in.
        if (inArrivo.isEmpty()) return;
        Player p = e.getEntity();
        Visita v = inArrivo.get(p.getUniqueId());
        if (v == null) return;
        if (e.isCancelled() || e.getKeepInventory()) {
            plugin.getLogger().info(Lang.t(null, "limbo.log-arrival-cancelled", "player",
                p.getName(), "why", e.isCancelled() ? "cancelled" : "keepInventory"));
            annullaArrivo(p.getUniqueId());
            return;
        }
        v.ritorno = p.getLocation().clone();
        // The respawn is forced on the next tick, after the death has been processed; if the
        // player is already alive, the arrival is cancelled instead.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!p.isOnline()) return;
            // Gia' rinato senza passare dal limbo: l'arrivo si annulla.
            if (!p.isDead()) { annullaArrivo(p.getUniqueId()); return; }
            p.spigot().respawn();
        });
    }

    /** La morte dentro: niente drop, niente esperienza persa. */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onMorteDentro(PlayerDeathEvent e) {
        // NORMAL priority, so drops and experience are changed before MONITOR handlers, including
        // onMorteDentroFine.
        if (dentro.isEmpty()) return;
        Player p = e.getEntity();
        Visita v = dentro.get(p.getUniqueId());
        if (v == null) return;
        e.getDrops().clear();
        e.setDroppedExp(0);
        e.setKeepLevel(true);
        e.deathMessage(Lang.c(null, "limbo.death-message", "player", p.getName()));
        v.morti++;
        // Dying clears the penance, and rinascita then shows the "penance lost" notice once.
        v.penitenza = null; // morendo la penitenza si perde
    }

    /** Dopo la morte dentro: si prepara il nuovo spawn e si forza il respawn. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onMorteDentroFine(PlayerDeathEvent e) {
        // Leaves the bridge and stops MMS for the dead player, then prepares a fresh spawn and
        // forces the respawn within 60 ticks (3 s).
        if (dentro.isEmpty() || e.isCancelled()) return;
        Player p = e.getEntity();
        Visita v = dentro.get(p.getUniqueId());
        if (v == null) return;
        if (br != null) br.esci(p);
        ganci.mmsFerma(p);
        arrivo(v);
        quandoPronto(v, 60L, () -> {
            if (p.isOnline() && p.isDead()) p.spigot().respawn();
        });
    }

    /**
     * HIGHEST priority, so the chosen location overrides lower handlers. A pending return to the
     * world is served first, then limbo spawns.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onRespawn(PlayerRespawnEvent e) {
        Player p = e.getPlayer();
        UUID uuid = p.getUniqueId();
        if (rinasceAlRitorno(e, p)) return;
        if (inArrivo.isEmpty() && dentro.isEmpty()) return;
        Visita v = inArrivo.get(uuid);
        if (v == null) v = dentro.get(uuid);
        if (v == null) return;
        Location posto = v.arrivo != null ? v.arrivo
            : v.arrivoCentro != null ? v.arrivoCentro : br == null ? null : br.spawnLontano(v.livello, uuid);
        v.arrivo = null;
        // A spawn in an unloaded world or an unready level is dropped, so the player never
        // respawns into a dead level.
        if (posto != null && (!posto.isWorldLoaded() || br == null || !br.livelloPronto(v.livello))) posto = null;
        if (posto == null) {
            // Nessun posto nel limbo: chi e' dentro o rientra viene liberato, gli altri rinascono normalmente.
            plugin.getLogger().info(Lang.t(null, "limbo.log-not-ready", "level", v.livello, "player", p.getName()));
            // If the player was not pending, the visit is in dentro, so it is freed; a pending
            // "rejoin" is freed as well; any other pending visit only loses its tickets and the
            // player respawns normally.
            if (inArrivo.remove(uuid) == null) {
                liberaSenzaBackrooms(p, dentro.get(uuid));
                rinasceAlRitorno(e, p);
            } else if ("rejoin".equals(v.perche)) {
                liberaSenzaBackrooms(p, v);
                rinasceAlRitorno(e, p);
            } else togliBiglietti(v);
            return;
        }
        e.setRespawnLocation(posto);
    }

    /** Is this a respawn carrying a return-to-the-world destination? Then we are the ones who set it. */
    private boolean rinasceAlRitorno(PlayerRespawnEvent e, Player p) {
        // Consumes the return key: sets the respawn at a free spot near the saved place (or the
        // place itself), then restores the inventory one tick later, once the respawn has
        // happened.
        String scritto = p.getPersistentDataContainer().get(ritornoKey, PersistentDataType.STRING);
        if (scritto == null) return false;
        p.getPersistentDataContainer().remove(ritornoKey);
        Location posto = postoDaTesto(scritto);
        if (posto != null) {
            Location salvo = sicuro(posto);
            e.setRespawnLocation(salvo != null ? salvo : posto);
        }
        // Un tick dopo: l'inventario si rimette a respawn avvenuto.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!p.isOnline()) return;
            restituisci(p);
            plugin.bussola.dopoLimbo(p);
        });
        return true;
    }

    /** A respawn avvenuto: chi era in arrivo entra, chi era dentro rinasce. */
    @EventHandler
    public void onPostRespawn(PlayerPostRespawnEvent e) {
        // Pending visits enter only if the respawn actually landed in a limbo world; a visit
        // already inside gets rinascita.
        if (inArrivo.isEmpty() && dentro.isEmpty()) return;
        Player p = e.getPlayer();
        UUID uuid = p.getUniqueId();
        Visita v = inArrivo.remove(uuid);
        if (v != null) {
            if (!LimboRegole.mondoLimbo(p.getWorld().getName())) {
                // A rejoin visit that missed the limbo is freed, which closes it properly; other
                // pending visits just release their tickets.
                if ("rejoin".equals(v.perche)) liberaSenzaBackrooms(p, v);
                else togliBiglietti(v);
                return;
            }
            entra(p, v, e.getRespawnedLocation());
            return;
        }
        Visita dentro = this.dentro.get(uuid);
        if (dentro != null && LimboRegole.mondoLimbo(p.getWorld().getName())) {
            rinascita(p, dentro, e.getRespawnedLocation());
        }
    }

    /** L'ingresso: si azzerano i conti, si prende il kit e parte la regia. */
    private void entra(Player p, Visita v, Location posto) {
        // Starts a visit: resets the counters, records it in dentro, applies game mode and kit,
        // tells the bridge, and schedules threats and the arrival scene.
        UUID uuid = p.getUniqueId();
        v.fermoDa = System.currentTimeMillis();
        v.secondi = 0;
        v.secondiTotali = 0;
        v.blocchi = 0;
        v.chunk.clear();
        v.progressi = 0;
        v.libri = 0;
        v.sepoltoVolte = 0;
        v.penitenza = null;
        v.implorato = false;
        v.uscendo = false;
        dentro.put(uuid, v);
        // Passes the chest deadline (now plus chest-expire minutes) to the plugin; ciclo renews it
        // every five minutes while the visit lasts.
        plugin.casseNelLimbo(uuid, System.currentTimeMillis() + casseLimboMs);
        mosseSuGiu();
        boolean senzaTerra = arrivoEsatto(p, v);
        // Chunk tickets are released 200 ticks (10 s) after landing, whether or not the late exact
        // move happened.
        Bukkit.getScheduler().runTaskLater(plugin, () -> togliBiglietti(v), 200L);
        marcaPdc(p, v.livello, v.indice);
        // A rejoining player found in adventure mode is recorded as survival, so libera does not
        // give ops back the mode that the earlier visit had imposed.
        v.gamemode = "rejoin".equals(v.perche) && p.getGameMode() == GameMode.ADVENTURE
            ? GameMode.SURVIVAL : p.getGameMode();
        if (v.debug) p.getPersistentDataContainer().set(debugKey, PersistentDataType.BYTE, (byte) 1);
        long c = plugin.tempi.inizio();
        // Staff counted as free keep their mode; everyone else gets survival in survival levels
        // and adventure elsewhere.
        if (!staffLibero(p))
            p.setGameMode(livelliSopravvivenza.contains(v.livello) ? GameMode.SURVIVAL : GameMode.ADVENTURE);
        plugin.tempi.fine("limbo entra gamemode", c);
        long m = plugin.tempi.inizio();
        // Denies the back-on-death permission for the whole visit; libera lifts it with
        // senzaBack(p, false).
        senzaBack(p, true);
        plugin.tempi.fine("limbo entra permesso", m);
        long k = plugin.tempi.inizio();
        // Clears the inventory as well, but the real items are either already in robaKey or were
        // dropped or lost at death.
        pulisci(p);
        kit(p, v.livello);
        // Lo spawn esatto arriva dopo: niente danni nel frattempo.
        if (senzaTerra) senzaDannoUnAttimo(p);
        plugin.tempi.fine("limbo entra kit", k);

        long pl = plugin.tempi.inizio();
        if (br != null) br.entra(p, v.livello, posto);
        if (v.debug && br != null) br.pausa(p, true);
        plugin.tempi.fine("limbo entra plugin", pl);

        ganci.dioPausa(uuid, true);
        // The first buried hunt is drawn with zero previous hunts; the threat second is drawn
        // inside the threat window.
        v.sepoltoAl = pescaSepolto(v, 0);
        v.incontro = false;
        v.minacceProvate = 0;
        v.minacciaAl = pescaMinaccia(v);
        // The progress bar exists only for players with assedio.op when the bar is enabled; ciclo
        // updates it.
        if (barra && p.hasPermission("assedio.op")) {
            v.bar = BossBar.bossBar(Component.empty(), 0, BossBar.Color.PURPLE, BossBar.Overlay.PROGRESS);
            p.showBossBar(v.bar);
        }
        PersistentDataContainer pdc = p.getPersistentDataContainer();
        // The per-player visit count is read before incrementing, so prima == 0 marks a first
        // visit and drives the welcome text and book.
        int prima = pdc.getOrDefault(visiteKey, PersistentDataType.INTEGER, 0);
        pdc.set(visiteKey, PersistentDataType.INTEGER, prima + 1);
        stat.set("visits", stat.getInt("visits", 0) + 1);
        long rg = plugin.tempi.inizio();
        risveglio(p, v, prima == 0);
        plugin.tempi.fine("limbo entra regia", rg);
        plugin.getLogger().info(Lang.t(null, "limbo.log-enter", "player", p.getName(),
            "level", v.livello, "why", Lang.t(null, "limbo.log-why-" + v.perche)));
    }

    /**
     * Handles a respawn inside: keeps or resets the seconds, redraws the buried hunt with the
     * hunts already done, and gives the kit again.
     */
    private void rinascita(Player p, Visita v, Location posto) {
        if (morteAzzera) v.secondi = 0;
        v.fermoDa = System.currentTimeMillis();
        v.avvisatoFermo = false;
        v.sepoltoAl = pescaSepolto(v, v.sepoltoVolte);
        // Un incontro gia' avvenuto resta: niente nuova minaccia.
        if (!v.incontro) {
            v.minacceProvate = 0;
            v.minacciaAl = pescaMinaccia(v);
        }
        boolean senzaTerra = arrivoEsatto(p, v);
        Bukkit.getScheduler().runTaskLater(plugin, () -> togliBiglietti(v), 200L);
        kit(p, v.livello);
        if (senzaTerra) senzaDannoUnAttimo(p);
        if (br != null) br.entra(p, v.livello, posto);
        if (v.debug && br != null) br.pausa(p, true);
        p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 30, 0, false, false));
        p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 1, false, false));
        p.playSound(p.getLocation(), Sound.BLOCK_BEACON_AMBIENT, SoundCategory.AMBIENT, 1, 0.5f);
        avviso(p, Lang.c(p,
            morteAzzera ? "limbo.died-inside" : "limbo.died-inside-kept"));
        avvisaOsservatori(p, "limbo.watch-target-moved", "", "limbo.watch-follow", "/assedio br vai " + p.getName());
        // Fires only when the player had implored and the penance was later cleared by death.
        if (v.implorato && v.penitenza == null && !v.persaDetta) {
            v.persaDetta = true;
            // Una volta sola.
            avviso(p, Lang.c(p, "limbo.penance-lost"));
        }
    }

    /** Resistenza per cinque secondi, mentre arriva lo spawn esatto. */
    private static void senzaDannoUnAttimo(Player p) {
        // 100 ticks at amplifier 4 (Resistance V).
        p.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 100, 4, false, false));
    }

    /** La regia dell'arrivo: sguardo in alto, cecita', respiri, titoli. */
    private void risveglio(Player p, Visita v, boolean prima) {
        // The arrival scene, timed from entry: pitch -80 with blindness now, breaths at 20 and 40
        // ticks, titles at 40, welcome at 60, book at 80 and a last sound at 100.
        Location sguardo = p.getLocation().clone();
        sguardo.setPitch(-80);
        p.teleport(sguardo, PlayerTeleportEvent.TeleportCause.PLUGIN);
        p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 60, 0, false, false));
        p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 1, false, false));
        p.playSound(p.getLocation(), Sound.BLOCK_BEACON_AMBIENT, SoundCategory.AMBIENT, 1, 0.5f);
        p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_BREATH, SoundCategory.PLAYERS, 1, 1f);
        String nome = nomeLivello(p, v.livello);
        p.showTitle(Title.title(Component.text("§k" + nome.replace(' ', '_'))
                .color(NamedTextColor.GRAY), Component.empty(),
            Title.Times.times(Duration.ofMillis(0), Duration.ofMillis(2500), Duration.ofMillis(500))));
        dopo(20L, p, v, () -> p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_BREATH,
            SoundCategory.PLAYERS, 1, 0.9f));
        dopo(40L, p, v, () -> {
            p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_BREATH, SoundCategory.PLAYERS, 1, 1.1f);
            p.showTitle(Title.title(Lang.c(p, "limbo.title-enter"),
                Lang.c(p, "limbo.subtitle-enter", "level", nome),
                Title.Times.times(Duration.ofMillis(300), Duration.ofMillis(2500), Duration.ofMillis(800))));
        });
        // Only a first visit that lands in level_0 gets the extra welcome and the opened book.
        boolean primaVolta = prima && "level_0".equals(v.livello);
        dopo(60L, p, v, () -> {
            if (primaVolta) avviso(p, Lang.c(p, "limbo.welcome"),
                Lang.c(p, "limbo.welcome-first"));
            else avviso(p, Lang.c(p, "limbo.welcome"));
        });
        dopo(100L, p, v, () -> p.playSound(p.getLocation(), Sound.BLOCK_BEACON_AMBIENT,
            SoundCategory.AMBIENT, 1, 0.5f));
        if (primaVolta) dopo(80L, p, v, () -> p.openBook(libro(p)));
    }

    /** Con Backrooms passa dal suo avviso, senza va in chat. */
    private void avviso(Player p, Component... righe) {
        // With the bridge present, the lines go to br.avviso; without it, each line is sent to
        // chat.
        if (br != null) br.avviso(p, righe);
        else for (Component r : righe) p.sendMessage(r);
    }

    /** Solo se e' ancora online e dentro la stessa visita. */
    private void dopo(long ticks, Player p, Visita v, Runnable azione) {
        // Each delayed step checks that the player is online and that dentro still holds this same
        // visit, so a scene scheduled before an exit or a new visit does nothing.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!p.isOnline() || dentro.get(p.getUniqueId()) != v) return;
            azione.run();
        }, ticks);
    }

    /** Sposta il giocatore in un altro livello senza farlo morire. */
    boolean cambiaLivello(Player p, Visita v, String livello) {
        // Moves without dying: MMS is stopped, the visit leaves the ladder (index -1), and the
        // buried hunt is disabled until the move succeeds.
        if (br == null || !br.livelloPronto(livello)) return false;
        ganci.mmsFerma(p);
        v.livello = livello;
        v.indice = -1;
        v.sepoltoAl = 0;
        marcaPdc(p, livello, -1);
        // The token lets the border crossing through onTeletrasporto during br.sposta; on failure
        // it is removed so it is not left for a later teleport.
        autorizza(p.getUniqueId());
        if (!br.sposta(p, livello)) {
            autorizzati.remove(p.getUniqueId());
            return false;
        }
        v.sepoltoAl = pescaSepolto(v, v.sepoltoVolte);
        avvisaOsservatori(p, "limbo.watch-target-moved", "", "limbo.watch-follow", "/assedio br vai " + p.getName());
        return true;
    }

    /** Il nome del livello da mostrare. */
    String nomeLivello(CommandSender chi, String livello) {
        // Strips the prefix for display: "level_12" becomes "12", and other names pass through
        // unchanged.
        String n = livello.startsWith("level_") ? livello.substring("level_".length()) : livello;
        return Lang.t(chi, "limbo.level-name", "n", n);
    }

    /** Il nome dell'uscita da mostrare. */
    static String nomeUscita(CommandSender chi, Uscita uscita) {
        return Lang.t(chi, "limbo.exit-name-" + uscita.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Full reset: inventory, effects, fire, freezing, fall distance, health to maximum, food 20
     * and saturation 10.
     */
    private static void pulisci(Player p) {
        p.closeInventory();
        p.getInventory().clear();
        for (PotionEffect e : new ArrayList<>(p.getActivePotionEffects())) p.removePotionEffect(e.getType());
        p.setFireTicks(0);
        p.setFreezeTicks(0);
        p.setFallDistance(0);
        p.setHealth(p.getAttribute(Attribute.MAX_HEALTH).getValue());
        p.setFoodLevel(20);
        p.setSaturation(10);
    }

    /**
     * Slot 0 holds the water (when kitAcqua > 0), slot 8 the book in level_0 only, and the
     * bridge's items fill the free slots after that.
     */
    private void kit(Player p, String livello) {
        p.getInventory().clear();
        if (kitAcqua > 0) p.getInventory().setItem(0, acqua(p, kitAcqua));
        if ("level_0".equals(livello)) p.getInventory().setItem(8, libro(p));
        if (br != null) for (ItemStack o : br.kit(livello)) p.getInventory().addItem(o);
    }

    int kitAcqua() { return kitAcqua; }

    /** L'acqua di mandorle: si beve, rigenera un poco, impilabile fino a 16. */
    ItemStack acqua(CommandSender chi, int quanti) {
        // A potion that stacks to 16 and gives 100 ticks of Regeneration I. The use remainder is
        // unset, so drinking does not leave an empty bottle.
        ItemStack o = new ItemStack(Material.POTION, quanti);
        o.setData(DataComponentTypes.MAX_STACK_SIZE, 16);
        o.setData(DataComponentTypes.POTION_CONTENTS,
            PotionContents.potionContents()
                .customColor(Color.fromRGB(0xB8E0F0))
                .addCustomEffect(new PotionEffect(PotionEffectType.REGENERATION, 100, 0))
                .build());
        o.setData(DataComponentTypes.CONSUMABLE,
            Consumable.consumable().consumeSeconds(1.2F)
                .animation(ItemUseAnimation.DRINK)
                .sound(Key.key("minecraft:entity.generic.drink"))
                .hasConsumeParticles(false).build());
        o.unsetData(DataComponentTypes.USE_REMAINDER);
        o.setData(DataComponentTypes.CUSTOM_NAME,
            Lang.c(chi, "limbo.kit-almond").decoration(TextDecoration.ITALIC, false));
        o.setData(DataComponentTypes.LORE,
            ItemLore.lore(List.of(
                Lang.c(chi, "limbo.kit-almond-lore").decoration(TextDecoration.ITALIC, false))));
        // The persistent marker is what onBevuta tests; name and lore are for display only.
        o.editMeta(m -> m.getPersistentDataContainer().set(acquaKey, PersistentDataType.BYTE, (byte) 1));
        return o;
    }

    ItemStack libro(CommandSender chi) {
        ItemStack o = new ItemStack(Material.WRITTEN_BOOK);
        o.editMeta(BookMeta.class, m -> {
            m.title(Component.text(Lang.t(chi, "limbo.kit-book-title")));
            m.author(Component.text(Lang.t(chi, "limbo.kit-book-author")));
            List<Component> pagine = new ArrayList<>();
            for (String riga : Lang.righe(chi, "limbo.kit-book-pages")) pagine.add(Component.text(riga));
            // The clickable implore page is added only when a plugin named Dio is loaded.
            if (Bukkit.getPluginManager().getPlugin("Dio") != null) pagine.add(Component.text(Lang.t(chi, "limbo.kit-book-implore") + " ")
                .append(Lang.c(chi, "limbo.kit-book-implore-click")
                    .clickEvent(ClickEvent.runCommand("/dio implora"))));
            m.pages(pagine);
        });
        return o;
    }

    @EventHandler(ignoreCancelled = true)
    public void onBevuta(PlayerItemConsumeEvent e) {
        if (dentro.isEmpty()) return;
        ItemStack o = e.getItem();
        if (o.getType() == Material.POTION && o.hasItemMeta()
            && o.getItemMeta().getPersistentDataContainer().has(acquaKey, PersistentDataType.BYTE)) {
            // L'acqua del kit sfama anche un poco.
            Player p = e.getPlayer();
            p.setFoodLevel(Math.min(20, p.getFoodLevel() + 6));
            p.setSaturation(Math.min(p.getFoodLevel(), p.getSaturation() + 8));
            if (br != null) br.riempiFiato(p);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onComando(PlayerCommandPreprocessEvent e) {
        // LOWEST priority, so it cancels before later handlers. It applies to pending, inside and
        // exiting players alike.
        if (dentro.isEmpty() && inUscita.isEmpty() && inArrivo.isEmpty()) return;
        Player p = e.getPlayer();
        UUID uuid = p.getUniqueId();
        if (!dentro.containsKey(uuid) && !inUscita.containsKey(uuid) && !inArrivo.containsKey(uuid)) return;
        // Allowed when the command matches the player list, when an op uses a staff command, or
        // when the player is free staff.
        boolean ok = LimboRegole.comandoPermesso(e.getMessage(), permessi)
            || p.isOp() && LimboRegole.comandoPermesso(e.getMessage(), staffComandi)
            || staffLibero(p);
        if (debug) plugin.getLogger().info("[limbo] " + p.getName() + " command '" + e.getMessage()
            + "' -> " + (ok ? "ok" : "blocked"));
        if (ok) return;
        e.setCancelled(true);
        p.sendMessage(Lang.c(p, "limbo.command-blocked"));
    }

    /** Il confine del limbo si passa solo con un teletrasporto autorizzato, o da staff fuori dal limbo. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onTeletrasporto(PlayerTeleportEvent e) {
        // HIGHEST priority; only teleports crossing the limbo border (as LimboRegole.confine
        // decides) are checked.
        if (e.getTo() == null || e.getTo().getWorld() == null) return;
        if (!LimboRegole.confine(e.getFrom().getWorld().getName(), e.getTo().getWorld().getName())) return;
        Player player = e.getPlayer();
        // The token is consumed here even when another handler already cancelled the event.
        boolean previsto = !autorizzati.isEmpty() && autorizzati.remove(player.getUniqueId());
        // Free staff always pass; other ops pass only when they are not inside or exiting.
        boolean regia = staffLibero(player)
            || player.isOp() && !dentro.containsKey(player.getUniqueId()) && !inUscita.containsKey(player.getUniqueId());
        if (e.isCancelled() || previsto || regia) return;
        e.setCancelled(true);
        player.sendMessage(Lang.c(player, "limbo.teleport-blocked"));
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent e) {
        if (dentro.isEmpty()) return;
        // Items cannot be dropped inside; the inventory is the kit, and onMorteDentro also clears
        // drops at death.
        if (dentro.containsKey(e.getPlayer().getUniqueId())) e.setCancelled(true);
    }

    /** I listener registrati solo mentre qualcuno e' dentro. */
    final class Mosse implements Listener {

        @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
        public void onDannoFraGiocatori(EntityDamageByEntityEvent e) {
            // With pvp disabled, cancels damage to a player in a limbo world whose source is
            // another player, either directly or through a projectile that player shot.
            if (pvp || !(e.getEntity() instanceof Player vittima)) return;
            if (!LimboRegole.mondoLimbo(vittima.getWorld().getName())) return;
            Entity colpevole = e.getDamager();
            if (colpevole instanceof Projectile f
                    && f.getShooter() instanceof Entity tiratore) colpevole = tiratore;
            if (colpevole instanceof Player) e.setCancelled(true);
        }

        /** Ogni danno subito azzera la penitenza "unharmed". */
        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onDanno(EntityDamageEvent e) {
            // MONITOR with ignoreCancelled, so only damage that really happened and has a positive
            // final amount resets the unharmed timer.
            if (!(e.getEntity() instanceof Player p)) return;
            Visita v = dentro.get(p.getUniqueId());
            if (v == null || e.getFinalDamage() <= 0) return;
            v.penitenzaSecondi = 0;
        }

        @EventHandler(ignoreCancelled = true)
        public void onMossa(PlayerMoveEvent e) {
            // Adds the horizontal step only when LimboRegole.conta accepts it; such a move also
            // refreshes the idle timer and records the chunk.
            Visita v = dentro.get(e.getPlayer().getUniqueId());
            if (v == null) return;
            Location da = e.getFrom();
            Location a = e.getTo();
            double dx = a.getX() - da.getX();
            double dz = a.getZ() - da.getZ();
            if (!LimboRegole.conta(dx, dz)) return;
            v.blocchi += Math.sqrt(dx * dx + dz * dz);
            v.chunk.add(Chunk.getChunkKey(a));
            v.fermoDa = System.currentTimeMillis();
            v.avvisatoFermo = false;
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        // Clears per-session state, saves any exit still in progress, stamps the quit time, then
        // detaches a visit still inside without freeing it, so onJoin can resume it.
        Player p = e.getPlayer();
        UUID uuid = p.getUniqueId();
        boolean riavvio = this.riavvio.remove(uuid);
        autorizzati.remove(uuid);
        osservati.remove(uuid);
        attacchiBack.remove(uuid);
        PersistentDataContainer pdc = p.getPersistentDataContainer();
        // Uscito mentre usciva dal limbo: il ritorno si completa al prossimo join.
        Location destinoLogout = inUscita.remove(uuid);
        // Written only if the player is still in a limbo world; a player who already reached the
        // destination needs nothing.
        if (destinoLogout != null && destinoLogout.getWorld() != null
                && LimboRegole.mondoLimbo(p.getWorld().getName())) {
            pdc.set(ritornoKey, PersistentDataType.STRING,
                LimboRegole.postoTesto(destinoLogout.getWorld().getName(), destinoLogout.getX(),
                    destinoLogout.getY(), destinoLogout.getZ()));
        }

        // L'ora di uscita serve al rientro libero; per un riavvio si scrive 0.
        if (pdc.has(limboKey, PersistentDataType.STRING)) {
            // A player carrying the mark gets the quit time, or 0 after a restart kick; onJoin
            // reads 0 the same as a missing time, so lontano is 0.
            pdc.set(uscitoKey, PersistentDataType.LONG, riavvio ? 0 : System.currentTimeMillis());
        }
        if (dentro.isEmpty()) return;
        Visita v = dentro.remove(uuid);
        if (v == null) return;
        // The chest deadline is pushed past both the chest expiry and the free-rejoin delay, plus
        // one minute, so the limbo chests outlast the rejoin window.
        plugin.casseNelLimbo(uuid, System.currentTimeMillis() + Math.max(casseLimboMs, rientroLiberoMs) + 60_000L);
        mosseSuGiu();
        avvisaOsservatori(p, "limbo.watch-target-quit", "");
        // The visit leaves dentro but the mark stays, so the player's next join rebuilds the visit
        // as "rejoin".
        togliBiglietti(v);
        if (v.bar != null) p.hideBossBar(v.bar);
        if (br != null) {
            br.esci(p);
        }
        ganci.mmsFerma(p);
        ganci.dioPausa(uuid, false);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        // Join handling in order: watcher restore, pending return, orphaned inventory, pending
        // dead arrival, and finally a visit mark to resume or close.
        Player p = e.getPlayer();
        UUID uuid = p.getUniqueId();

        // Stava osservando: torna dov'era.
        if (p.getPersistentDataContainer().has(osservaKey, PersistentDataType.STRING)) {
            // The saved watch place is restored only if the player is still spectating or in a
            // limbo world; otherwise the key is stale and is removed.
            if (p.getGameMode() == GameMode.SPECTATOR || LimboRegole.mondoLimbo(p.getWorld().getName())) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (!p.isOnline()) return;
                    if (smettiDiOsservare(p)) {
                        p.sendMessage(Lang.c(p, "limbo.watch-restored"));
                    }
                });
                return;
            }
            p.getPersistentDataContainer().remove(osservaKey);
        }

        // Un ritorno dal limbo rimasto in sospeso.
        String ritorno = p.getPersistentDataContainer().get(ritornoKey, PersistentDataType.STRING);
        // A dead player keeps the key, and rinasceAlRitorno serves it at respawn.
        if (ritorno != null && !p.isDead()) {
            p.getPersistentDataContainer().remove(ritornoKey);
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!p.isOnline()) return;
                Location posto = postoDaTesto(ritorno);
                Location salvo = posto == null ? null : sicuro(posto);
                Location destinazione = salvo != null ? salvo
                    : posto != null ? posto : Bukkit.getWorlds().get(0).getSpawnLocation();
                teletrasporta(p, destinazione);
                restituisci(p);
                plugin.ritorno.segnaUltimo(p, destinazione);
                plugin.bussola.dopoLimbo(p);
            });
            return;
        }
        // Roba salvata senza marchio: si rimette.
        if (!p.isDead() && p.getPersistentDataContainer().has(robaKey)
                && !p.getPersistentDataContainer().has(limboKey)) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (p.isOnline() && !dentro.containsKey(uuid) && !inArrivo.containsKey(uuid)) restituisci(p);
            });
        }

        // In arrivo e morto: si forza il respawn.
        if (!inArrivo.isEmpty() && inArrivo.containsKey(uuid) && p.isDead()) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (p.isOnline() && p.isDead()) p.spigot().respawn();
            });
            return;
        }

        // leggiMarchio decides whether the stored mark is usable; without one the player is not in
        // a visit.
        LimboRegole.Marchio marchio = LimboRegole.leggiMarchio(p.getPersistentDataContainer()
            .get(limboKey, PersistentDataType.STRING));
        if (marchio == null) {
            // Without a mark, the compass is refreshed after a second when casseFuoriLimbo returns
            // true.
            if (plugin.casseFuoriLimbo(uuid)) Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (p.isOnline()) plugin.bussola.dopoLimbo(p);
            }, 20L);
            return;
        }
        Long uscito = p.getPersistentDataContainer().get(uscitoKey, PersistentDataType.LONG);
        // Read and removed before the deferred task runs, so a second join cannot reuse the same
        // quit time.
        p.getPersistentDataContainer().remove(uscitoKey);

        // Rientra con il marchio: si riprende la visita, o la si chiude.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!p.isOnline()) return;
            Visita v = new Visita();
            v.id = uuid;
            v.livello = marchio.livello();
            v.indice = marchio.indice();
            v.perche = "rejoin";
            v.debug = p.getPersistentDataContainer().has(debugKey);
            // Dopo un crash, le visite di un avvio precedente si chiudono.
            if (crash && marchio.avvio() != avvio) {
                plugin.getLogger().info(Lang.t(null, "limbo.log-crash", "player", p.getName()));
                liberaSenzaBackrooms(p, v);
                return;
            }
            // Fuori dal server abbastanza a lungo: esce libero.
            long lontano = uscito == null || uscito == 0 ? 0 : System.currentTimeMillis() - uscito;
            if (LimboRegole.rientroLibero(uscito != null, lontano, rientroLiberoMs)) {
                plugin.getLogger().info(Lang.t(null, "limbo.log-rejoin-free",
                    "player", p.getName(), "minutes", lontano / 60_000));
                liberaSenzaBackrooms(p, v);
                return;
            }
            // Livello non pronto: si prova il prossimo pronto della scala.
            if (br != null && !br.livelloPronto(v.livello)) {
                int pronto = livelloPronto(Math.max(0, v.indice));
                if (pronto >= 0) {
                    v.livello = scalaOrdinata.get(pronto);
                    if (v.indice >= 0) v.indice = pronto;
                }
            }
            if (br != null && br.livelloPronto(v.livello)) {
                plugin.getLogger().info(Lang.t(null, "limbo.log-restart", "player", p.getName(), "level", v.livello));
                // A pending visit that was replaced releases its tickets before the new one asks
                // for a spawn.
                Visita prima = inArrivo.put(uuid, v);
                if (prima != null && prima != v) togliBiglietti(prima);
                arrivo(v);
                if (p.isDead()) { quandoPronto(v, 60, () -> { if (p.isOnline() && p.isDead()) p.spigot().respawn(); }); return; }
                // Vivo: lo si porta dentro con un teletrasporto.
                quandoPronto(v, 60, () -> {
                    if (!p.isOnline() || inArrivo.get(uuid) != v) return;
                    inArrivo.remove(uuid);
                    Location posto = v.arrivo != null ? v.arrivo : v.arrivoCentro;
                    if (posto != null && (!posto.isWorldLoaded() || !br.livelloPronto(v.livello))) posto = null;
                    if (posto == null) { togliBiglietti(v); liberaSenzaBackrooms(p, v); return; }
                    if (!teletrasporta(p, posto)) { togliBiglietti(v); liberaSenzaBackrooms(p, v); return; }
                    entra(p, v, posto);
                });
                return;
            }
            liberaSenzaBackrooms(p, v);
        });
    }

    /** Libera come uscita del server, anche senza una visita in corso. */
    private void liberaSenzaBackrooms(Player p, Visita v) {
        // libera acts only on the visit dentro holds for the player, so the visit is put there
        // first; a null becomes a placeholder with level "?" and index -1, which leaves the ladder
        // alone.
        if (v == null) {
            v = new Visita();
            v.id = p.getUniqueId();
            v.livello = "?";
        }
        dentro.put(p.getUniqueId(), v);
        libera(p, v, Uscita.SERVER);
    }

    /** Allo spegnimento si libera chi e' dentro e si completa chi sta uscendo. */
    void spegni() {
        // Everyone inside is freed immediately (SERVER exits). Exits still in flight are finished
        // with synchronous teleports, and then the clean-stop flag is written synchronously.
        for (Visita v : new ArrayList<>(dentro.values())) {
            Player p = Bukkit.getPlayer(v.id);
            if (p != null) libera(p, v, Uscita.SERVER);
            else dentro.remove(v.id);
        }
        for (var e : new ArrayList<>(inUscita.entrySet())) {
            Player p = Bukkit.getPlayer(e.getKey());
            Location posto = e.getValue();
            // Skipped unless the player is online, alive, still in a limbo world and has a usable
            // destination.
            if (p == null || p.isDead() || posto == null || posto.getWorld() == null
                    || !LimboRegole.mondoLimbo(p.getWorld().getName())) continue;
            Location salvo = sicuro(posto);
            // A refused teleport falls back to the spawn of the first world.
            if (!teletrasporta(p, salvo != null ? salvo : posto)) {
                teletrasporta(p, Bukkit.getWorlds().get(0).getSpawnLocation());
            }
            restituisci(p);
        }
        inUscita.clear();
        mosseSuGiu();
        stat.set("clean-stop", true);
        salva(true);
    }

    /**
     * Runs once a second: expires pending arrivals, prunes falls, renews chest deadlines, then
     * advances each visit and decides any exit, penance, threat or buried hunt.
     */
    private void ciclo() {
        giri++;
        // Gli arrivi rimasti appesi scadono.
        if (!inArrivo.isEmpty()) {
            long adessoArrivo = System.currentTimeMillis();
            // removeIf on the live values view removes expired visits from inArrivo directly,
            // releasing their tickets as it goes.
            inArrivo.values().removeIf(x -> {
                if (adessoArrivo - x.creata < ARRIVO_SCADE_MS) return false;
                togliBiglietti(x);
                return true;
            });
        }
        // Ogni 300 giri si potano le cadute vecchie.
        if (giri % 300 == 0 && !cadute.isEmpty()) {
            long adessoCad = System.currentTimeMillis();
            // Lists that become empty after pruning are removed completely.
            cadute.values().removeIf(l -> LimboRegole.pota(l, adessoCad, finestraMs).isEmpty());
        }
        if (dentro.isEmpty()) return;
        long adesso = System.currentTimeMillis();
        // Every five minutes, the chest deadlines of everyone inside are renewed in one call.
        if (giri % 300 == 0) {
            List<UUID> chi = new ArrayList<>();
            for (Visita x : dentro.values()) chi.add(x.id);
            plugin.casseNelLimbo(chi, adesso + casseLimboMs);
        }
        // Sulla copia: libera() toglie da dentro.
        for (Visita v : new ArrayList<>(dentro.values())) {
            if (v.uscendo) continue;
            Player p = Bukkit.getPlayer(v.id);
            if (p == null || p.isDead()) continue;
            // Finito fuori dal limbo per altre vie: si chiude la visita.
            if (!LimboRegole.mondoLimbo(p.getWorld().getName())) {
                libera(p, v, Uscita.STAFF);
                continue;
            }
            modoGioco(p);
            // Debug visits keep their game mode enforced but never count time, so they never end
            // on their own.
            if (v.debug) continue;
            // Fermo: il tempo non conta.
            if (adesso - v.fermoDa > afkMs) {
                if (!v.avvisatoFermo) {
                    v.avvisatoFermo = true;
                    p.sendActionBar(Lang.c(p, "limbo.hint-stop"));
                }
                continue;
            }
            v.secondi++;
            v.secondiTotali++;
            if ("unharmed".equals(v.penitenza)) v.penitenzaSecondi++;
            int dura = penaSecondi(v);
            // Bar fraction is active seconds over the sentence, clamped to 0..1: 300 of 480 gives
            // 0.625.
            if (v.bar != null) v.bar.progress(Math.max(0, Math.min(1, (float) v.secondi / dura)));
            // A finished penance is checked before the cap and the sentence, so in the same second
            // it wins with a GRAZIA exit.
            if (v.penitenza != null && penitenzaFatta(v)) {
                avviso(p);
                ganci.dioVoce(p, "limbo-penitenza-fatta");
                libera(p, v, Uscita.GRAZIA);
                continue;
            }
            // While a penance is running, its progress is refreshed on the action bar every third
            // counted second.
            if (v.penitenza != null && v.secondi % 3 == 0) mostraPenitenza(p, v);
            // The cap uses the total seconds, which survive deaths, so resetting secondi by death
            // cannot keep a player in forever.
            if (v.secondiTotali >= maxSecondi) {
                rigetto(p, v);
                continue;
            }
            if (v.secondi >= dura) {
                libera(p, v, Uscita.PENA);
                continue;
            }
            // Nei livelli di sopravvivenza, o in pausa, niente minacce.
            if (livelliSopravvivenza.contains(v.livello) || br != null && br.pausata(p)) continue;
            // A threat the bridge reports counts as the encounter, so no scripted threat follows
            // it.
            if (!v.incontro && br != null && br.minacciato(p)) v.incontro = true;
            if (minacciaOn && !v.incontro && v.minacciaAl > 0 && v.secondi >= v.minacciaAl) {
                if (!minaccia(p, v)) {
                    // Nessuna minaccia partita: si riprova fra 30 secondi, al massimo 6 volte.
                    v.minacciaAl = ++v.minacceProvate < 6 ? v.secondi + 30 : 0;
                }
                continue;
            }
            // If the player is already being hunted, the hunt is postponed by 30 seconds; after a
            // successful start the next one is drawn, and after a failure sepoltoAl stays 0.
            if (v.sepoltoAl > 0 && v.secondi >= v.sepoltoAl) {
                if (br != null && br.cacciato(p)) {
                    v.sepoltoAl = v.secondi + 30;
                    continue;
                }
                v.sepoltoAl = 0;
                if (sepolto(p, v)) v.sepoltoAl = pescaSepolto(v, v.sepoltoVolte);
            }
        }
    }

    /** Fa partire la caccia del sepolto (MMS), con presagio e caccia dalle finestre del config. */
    boolean sepolto(Player p, Visita v) {
        return sepolto(p, v, sepoltoPresagi);
    }

    /**
     * Refused without MMS, when another player nearby already has a hunt, or when this player is
     * already hunted. On success the bridge is silenced for foreboding plus chase plus 30 seconds.
     */
    private boolean sepolto(Player p, Visita v, int[] presagi) {
        if (!ganci.mmsPresente() || cacciaVicina(p) || br != null && br.cacciato(p)) return false;
        int presagio = fra(presagi);
        int corsa = fra(sepoltoCaccia);
        if (!ganci.mmsCaccia(p, presagio, corsa)) return false;
        v.sepoltoVolte++;
        v.incontro = true;
        if (br != null) br.silenzio(p, presagio + corsa + 30);
        return true;
    }

    /** Un numero a caso fra i due estremi, inclusi. */
    private int fra(int[] estremi) {
        // Inclusive range: {60, 120} gives 60 + nextInt(61), so 60 to 120. The max(1, …) keeps
        // nextInt above zero.
        return estremi[0] + random.nextInt(Math.max(1, estremi[1] - estremi[0] + 1));
    }

    /** Un altro giocatore nello stesso mondo, entro 64 blocchi, ha gia' una caccia attiva. */
    private boolean cacciaVicina(Player p) {
        // 4096 is 64 squared, so only other visitors in the same world within 64 blocks are
        // checked.
        for (Visita altro : dentro.values()) {
            if (altro.id.equals(p.getUniqueId())) continue;
            Player a = Bukkit.getPlayer(altro.id);
            if (a == null || !a.getWorld().equals(p.getWorld())
                || a.getLocation().distanceSquared(p.getLocation()) > 4096) continue;
            if (ganci.mmsCacciaAttiva(a)) return true;
        }
        return false;
    }

    /** Prova le minacce in ordine casuale, fino alla prima che parte. */
    private boolean minaccia(Player p, Visita v) {
        // The three threat kinds are shuffled and tried in turn; the buried one also requires
        // sepoltoOn and uses the shorter threat foreboding.
        List<String> ordine = new ArrayList<>(List.of("sepolto", "ombra", "smiler"));
        Collections.shuffle(ordine, random);
        for (String tipo : ordine) {
            boolean partita = "sepolto".equals(tipo)
                ? sepoltoOn && sepolto(p, v, minacciaPresagi) : br != null && br.minaccia(p, tipo);
            if (!partita) continue;
            v.incontro = true;
            if (debug) plugin.getLogger().info("[limbo] " + p.getName()
                + " threat " + tipo + " at " + v.secondi + " s");
            return true;
        }
        return false;
    }

    /** Il secondo della minaccia, dentro la finestra configurata della pena. */
    private int pescaMinaccia(Visita v) {
        // A random fraction inside the window, times the sentence: a 480 s sentence with fraction
        // 0.55 gives second 264, and never less than 1.
        double pct = minacciaFra[0] + random.nextDouble() * (minacciaFra[1] - minacciaFra[0]);
        return Math.max(1, (int) (penaSecondi(v) * pct));
    }

    /** Dentro il limbo si nega il /back alla morte di Essentials. */
    private void senzaBack(Player p, boolean nega) {
        // Any earlier attachment is removed first, so repeated calls never stack attachments; with
        // nega false, the method only removes.
        var vecchio = attacchiBack.remove(p.getUniqueId());
        if (vecchio != null) try { p.removeAttachment(vecchio); } catch (IllegalArgumentException ignorato) {}
        if (nega) {
            attacchiBack.put(p.getUniqueId(), p.addAttachment(plugin, "essentials.back.ondeath", false));
        }
    }

    /** Chi si arrende subito dopo una caduta non se la vede contare. */
    void arreso(Player p, long quando) {
        // Takes back the latest recorded fall when the give-up moment is within resaMs (30 s by
        // default) of now.
        List<Long> l = cadute.get(p.getUniqueId());
        if (l == null || l.isEmpty()) return;
        if (System.currentTimeMillis() - quando > resaMs) return;
        l.remove(l.size() - 1);
    }

    /** Il secondo del prossimo sepolto, 0 = nessuno. */
    private int pescaSepolto(Visita v, int volte) {
        // Delegates the draw with current seconds, ladder index and previous hunts; it is disabled
        // when the buried feature is off or MMS is absent.
        return LimboRegole.pescaSepolto(sepoltoOn && ganci.mmsPresente(), sepoltoChance,
            sepoltoNonPrima, penaSecondi(v), volte, v.indice, sepoltoSecondoDa,
            sepoltoSecondoChance, sepoltoSecondoDopo, v.secondi, random);
    }

    /** Fine della caccia di MMS: sfuggito senza colpi, esce. */
    private void cacciaFinita(Player p, int colpi) {
        // Only a hunt that ended with zero hits frees the player, as a FUGA exit. Hunts for
        // players already exiting, dead, or in another level are ignored.
        Visita v = dentro.get(p.getUniqueId());
        if (v == null || v.uscendo || p.isDead()) return;
        // La caccia di un livello che non e' piu' il suo non conta.
        if (br != null && !v.livello.equals(br.livelloDi(p))) return;
        if (colpi == 0) libera(p, v, Uscita.FUGA);
    }

    void progresso(UUID uuid, String tipo) {
        Visita v = dentro.get(uuid);
        if (v == null) return;
        // Any progress counts toward "tried"; "book" also counts toward the books penance.
        v.progressi++;
        if ("book".equals(tipo)) v.libri++;
    }

    /** Puo' implorare: e' dentro da abbastanza e ci ha provato davvero. */
    boolean imploraPronto(Player p) {
        Visita v = dentro.get(p.getUniqueId());
        // Players who are not inside get true. Otherwise they need the wait to be over and real
        // effort (LimboRegole.provato) before they can implore.
        if (v == null) return true;
        boolean segni = LimboRegole.provato(false, v.progressi, v.blocchi, v.chunk.size(), minBlocchi, minChunk);
        int aspetta = imploraDopo - v.secondi;
        if (aspetta <= 0 && segni) return true;
        p.sendMessage(Component.empty());
        p.sendMessage(Component.empty());
        // Remaining wait is rounded up to minutes: 61 s shows as 2.
        p.sendMessage(aspetta > 0
            ? Lang.c(p, "limbo.implore-wait", "minutes", (aspetta + 59) / 60)
            : Lang.c(p, "limbo.implore-try"));
        return false;
    }

    static boolean tipoPenitenza(String tipo) {
        return "walk".equals(tipo) || "unharmed".equals(tipo) || "books".equals(tipo);
    }

    boolean penitenza(Player p, String tipo, int n) {
        // A single implore per visit. The books penance is allowed only in the configured book
        // levels, and the amount is at least 1.
        if (!tipoPenitenza(tipo)) return false;
        Visita v = dentro.get(p.getUniqueId());
        if (v == null || v.implorato || v.uscendo) return false;
        if ("books".equals(tipo) && !livelliLibri.contains(v.livello)) return false;
        v.implorato = true;
        v.penitenza = tipo;
        v.penitenzaN = Math.max(1, n);
        // The base is the current distance for walk or the book count for books; unharmed starts
        // from its own counter at 0.
        v.penitenzaBase = "walk".equals(tipo) ? v.blocchi : "books".equals(tipo) ? v.libri : 0;
        v.penitenzaSecondi = 0;
        // Un tick dopo, per arrivare dopo i messaggi di chi l'ha data.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!p.isOnline() || dentro.get(p.getUniqueId()) != v || v.penitenza == null) return;
            if (br == null) { p.sendMessage(Component.empty()); p.sendMessage(Component.empty()); }
            avviso(p, Lang.c(p, "limbo.penance-given", "what",
                cosaPenitenza(p, v.penitenza, v.penitenzaN)));
            mostraPenitenza(p, v);
        });
        return true;
    }

    private static String cosaPenitenza(CommandSender chi, String tipo, int n) {
        return switch (tipo) {
            case "walk" -> Lang.t(chi, "limbo.penance-walk", "n", n);
            case "unharmed" -> Lang.t(chi, "limbo.penance-unharmed", "n", n);
            // default covers "books", the only other type tipoPenitenza accepts.
            default -> Lang.t(chi, "limbo.penance-books", "n", n);
        };
    }

    /** La penitenza in corso, nella barra azioni. */
    private void mostraPenitenza(Player p, Visita v) {
        int[] conto = penitenzaConto(v);
        p.sendActionBar(Lang.c(p, "limbo.penance-bar", "done", conto[0],
            "needed", conto[1], "what", cosaPenitenza(p, v.penitenza, v.penitenzaN)));
    }

    /**
     * Expects penitenza to be non-null; ciclo checks that before calling.
     */
    private static boolean penitenzaFatta(Visita v) {
        return switch (v.penitenza) {
            case "walk" -> v.blocchi - v.penitenzaBase >= v.penitenzaN;
            case "unharmed" -> v.penitenzaSecondi >= v.penitenzaN;
            case "books" -> v.libri - v.penitenzaBase >= v.penitenzaN;
            default -> false;
        };
    }

    /** {fatto, richiesto}. */
    int[] penitenzaConto(Visita v) {
        // The done amount is capped at the requirement: 130 blocks walked against 100 shows {100,
        // 100}.
        if (v.penitenza == null) return new int[]{0, 0};
        int fatto = switch (v.penitenza) {
            case "walk" -> (int) (v.blocchi - v.penitenzaBase);
            case "unharmed" -> v.penitenzaSecondi;
            case "books" -> (int) (v.libri - v.penitenzaBase);
            default -> 0;
        };
        return new int[]{Math.min(fatto, v.penitenzaN), v.penitenzaN};
    }

    /** Troppo tempo dentro: il limbo lo sputa fuori dopo tre secondi. */
    private void rigetto(Player p, Visita v) {
        // uscendo is set at once, so ciclo skips the visit during the 60-tick (3 s) delay; the
        // exit happens only if the same visit is still inside.
        v.uscendo = true;
        p.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 80, 0, false, false));
        p.playSound(p.getLocation(), Sound.ENTITY_WARDEN_DIG, SoundCategory.AMBIENT, 1, 0.4f);
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (p.isOnline() && dentro.get(p.getUniqueId()) == v) libera(p, v, Uscita.RIGETTO);
        }, 60L);
    }

    /** Backrooms segnala un'uscita trovata: si esce solo se le uscite sono gia' aperte. */
    void uscitaTrovata(Player p, String id) {
        Visita v = dentro.get(p.getUniqueId());
        if (v == null || v.uscendo) return;
        // Once exits are open, any exit found frees the player as ENIGMA; before that,
        // collect_items gets a once-a-minute notice, and a noclip exit shows a "not yet" title.
        if (LimboRegole.uscitaAperta(v.secondi, penaSecondi(v), aperturaUscita)) {
            liberaEnigma(p, id);
            return;
        }
        if ("collect_items".equals(id)) {
            // Al massimo una volta al minuto.
            long adesso = System.currentTimeMillis();
            if (adesso - v.nonAncoraDetto >= 60_000) {
                v.nonAncoraDetto = adesso;
                p.sendActionBar(Lang.c(p, "limbo.exit-not-yet-books"));
            }
            return;
        }
        if (br != null && br.noclip(p)) {
            p.showTitle(Title.title(Component.empty(), Lang.c(p, "limbo.exit-not-yet"),
                Title.Times.times(Duration.ofMillis(500), Duration.ofSeconds(3), Duration.ofSeconds(1))));
            if (debug) plugin.getLogger().info("[limbo] " + p.getName() + " exit " + id
                + " too early: noclip (" + v.secondi + "/" + penaSecondi(v) + " s)");
        }
    }

    /** Sopravvivenza nei livelli di sopravvivenza, avventura negli altri; lo staff libero resta com'e'. */
    private void modoGioco(Player p) {
        // Only switches between adventure and survival according to the current level; creative
        // and spectator players are left alone.
        if (br == null || staffLibero(p)) return;
        GameMode m = p.getGameMode();
        if (m != GameMode.ADVENTURE && m != GameMode.SURVIVAL) return;
        GameMode voluto = livelliSopravvivenza.contains(br.livelloDi(p)) ? GameMode.SURVIVAL : GameMode.ADVENTURE;
        if (m != voluto) p.setGameMode(voluto);
    }

    /** Nei livelli di sopravvivenza si puo' costruire. */
    boolean costruzioneLibera(World mondo) {
        // True only for a limbo world whose level is listed as a survival level.
        return br != null && !livelliSopravvivenza.isEmpty() && LimboRegole.mondoLimbo(mondo.getName())
            && livelliSopravvivenza.contains(br.livelloDi(mondo));
    }

    /** Uscita per enigma risolto. */
    void liberaEnigma(Player p, String enigma) {
        Visita v = dentro.get(p.getUniqueId());
        if (v == null || v.uscendo) return;
        if (debug) plugin.getLogger().info("[limbo] " + p.getName() + " exit " + enigma);
        libera(p, v, Uscita.ENIGMA);
    }

    /** Libera; per l'uscita del server subito, senza attese. */
    void libera(Player p, Visita v, Uscita uscita) {
        // The boolean overload decides: SERVER exits teleport at once, all others go through the
        // asynchronous path.
        libera(p, v, uscita, uscita == Uscita.SERVER);
    }

    /**
     * Ends a visit: detaches it, resets the player, advances the ladder, then returns the player
     * to the world immediately, by the asynchronous path, or at the next respawn if dead.
     */
    void libera(Player p, Visita v, Uscita uscita, boolean subito) {
        UUID uuid = p.getUniqueId();
        // Acting only on the visit dentro currently holds makes repeated or late calls for the
        // same player do nothing.
        if (dentro.get(uuid) != v) return;
        long c = plugin.tempi.inizio();
        try {
            dentro.remove(uuid);
            mosseSuGiu();
            v.uscendo = true;
            avvisaOsservatori(p, "limbo.watch-target-left", nomeUscita(null, uscita));
            osservati.remove(uuid);
            p.getPersistentDataContainer().remove(osservaKey);
            togliBiglietti(v);
            if (v.bar != null) p.hideBossBar(v.bar);
            if (br != null) br.esci(p);
            if (br != null && livelliSopravvivenza.contains(v.livello)) br.rigeneraQuandoVuoto(v.livello);
            ganci.mmsFerma(p);
            ganci.dioPausa(uuid, false);

            boolean vivo = !p.isDead();
            // Living players get a full reset; dead ones only lose the kit.
            if (vivo) pulisci(p); else p.getInventory().clear();
            // Ops get back the mode recorded at entry; everyone else gets survival.
            p.setGameMode(p.isOp() && v.gamemode != null ? v.gamemode : GameMode.SURVIVAL);
            p.getPersistentDataContainer().remove(limboKey);
            p.getPersistentDataContainer().remove(uscitoKey);
            // The truce starts at exit, and the fall record is cleared, so the next entry needs a
            // fresh series of falls.
            tregua(p, System.currentTimeMillis() + treguaMs);
            cadute.remove(uuid);
            plugin.dopoLimbo(uuid);

            // Exits by puzzle, grace or escape always count as tried; other exits count only if
            // the progress, distance and chunk thresholds are met.
            boolean tentato = LimboRegole.provato(
                uscita == Uscita.ENIGMA || uscita == Uscita.GRAZIA || uscita == Uscita.FUGA,
                v.progressi, v.blocchi, v.chunk.size(), minBlocchi, minChunk);
            boolean pena = uscita == Uscita.PENA || uscita == Uscita.RIGETTO;
            boolean ripete = false;
            // Only ladder visits, and not server exits, move the stored index; a repeat is
            // possible only for a tried exit that did not come from serving the sentence.
            if (v.indice >= 0 && uscita != Uscita.SERVER) {
                ripete = tentato && !pena && random.nextDouble() < ripetiChance;
                prossimo(p, LimboRegole.prossimoIndice(v.indice, scalaOrdinata.size(),
                    tentato && !pena, ripete, dopoUltimo, random));
            }
            int minuti = v.secondiTotali / 60;

            statistiche(p, uscita, minuti);
            if (v.armatoDa != null) {
                Player staff = Bukkit.getPlayer(v.armatoDa);
                if (staff != null) staff.sendMessage(Lang.c(staff, "limbo.staff-freed-notice",
                    "player", p.getName(), "exit", nomeUscita(staff, uscita)));
            }
            plugin.getLogger().info(Lang.t(null, "limbo.log-exit", "player", p.getName(),
                "level", v.livello, "exit", uscita.name(), "minutes", minuti, "tried", tentato));
            senzaBack(p, false);

            // Inside a limbo world the first candidate outside is used; already outside, the
            // current position is kept.
            Location fuori = LimboRegole.mondoLimbo(p.getWorld().getName())
                ? primoCandidato(p, v) : p.getLocation().clone();
            p.getPersistentDataContainer().remove(mandatoKey);
            p.getPersistentDataContainer().remove(debugKey);
            // Morto: ci pensa il prossimo respawn.
            if (!vivo) {
                p.getPersistentDataContainer().set(ritornoKey, PersistentDataType.STRING,
                    LimboRegole.postoTesto(fuori.getWorld().getName(), fuori.getX(), fuori.getY(), fuori.getZ()));
                return;
            }
            // Immediate path: synchronous search for a free spot, teleport, inventory back; the
            // messages and compass run only while the plugin is enabled, since spegni also comes
            // here.
            if (subito) {
                Location fuoriSub = postoSicuroSincrono(p, v, fuori);
                teletrasporta(p, fuoriSub);
                restituisci(p);
                plugin.ritorno.segnaUltimo(p, fuoriSub);
                if (plugin.isEnabled()) {
                    p.sendMessage(Lang.c(p, uscita == Uscita.SERVER ? "limbo.freed-server" : "limbo.exit-staff"));
                    plugin.bussola.dopoLimbo(p);
                }
                return;
            }
            p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 40, 0, false, false));
            p.showTitle(Title.title(Component.text("████████").color(NamedTextColor.WHITE),
                Component.empty(), Title.Times.times(Duration.ofMillis(0), Duration.ofMillis(1000), Duration.ofMillis(300))));

            // Si carica il chunk di destinazione in modo asincrono, poi teletrasporto asincrono.
            inUscita.put(uuid, fuori);
            final boolean ritenta = ripete;
            // The chunk is loaded asynchronously and then a free spot is searched on it; without
            // one, the synchronous candidate search runs.
            fuori.getWorld().getChunkAtAsync(fuori).thenAccept(chunk -> {
                if (!p.isOnline()) { inUscita.remove(uuid); return; }
                Location trovato = sicuro(fuori);
                Location raggiungibile = trovato != null ? trovato : postoSicuroSincrono(p, v, fuori);
                plugin.ritorno.segnaUltimo(p, raggiungibile);
                autorizza(uuid);
                // If the asynchronous teleport fails while the player is still in the limbo, a
                // synchronous retry runs, then the first world's spawn; the token and the exit
                // entry are cleared either way.
                p.teleportAsync(raggiungibile, PlayerTeleportEvent.TeleportCause.PLUGIN)
                    .whenComplete((ok, ignorato) -> {
                        // Fallito e ancora nel limbo: si riprova, e se non basta allo spawn.
                        if (!Boolean.TRUE.equals(ok) && p.isOnline()
                                && LimboRegole.mondoLimbo(p.getWorld().getName()) && !teletrasporta(p, raggiungibile)) {
                            teletrasporta(p, Bukkit.getWorlds().get(0).getSpawnLocation());
                        }
                        autorizzati.remove(uuid);
                        inUscita.remove(uuid);
                        if (!p.isOnline()) return;
                        if (p.isDead()) {
                            p.getPersistentDataContainer().set(ritornoKey, PersistentDataType.STRING,
                                LimboRegole.postoTesto(raggiungibile.getWorld().getName(), raggiungibile.getX(),
                                    raggiungibile.getY(), raggiungibile.getZ()));
                            return;
                        }
                        restituisci(p);
                        String nome = nomeLivello(p, v.livello);
                        // For a served or rejected sentence, ganci.dioSalvato picks which title is
                        // shown; without it, an extra chat line is sent as well.
                        boolean salvato = pena && ganci.dioSalvato(p);
                        if (pena && !salvato) {
                            p.sendMessage(Component.empty());
                            p.sendMessage(Component.empty());
                            p.sendMessage(Lang.c(p, "limbo.saved-chat", "level", nome));
                        }
                        ritorno(p, raggiungibile, uscita, minuti, nome, salvato);
                        // Ladder visits get one extra line: repeat of a served level, not tried,
                        // or chosen to repeat.
                        if (v.indice >= 0) {
                            if (pena) p.sendMessage(Lang.c(p, "limbo.saved-repeat", "level", nome));
                            else if (!tentato) p.sendMessage(Lang.c(p, "limbo.not-tried"));
                            else if (ritenta) p.sendMessage(Lang.c(p, "limbo.repeat"));
                        }
                        if (uscita == Uscita.ENIGMA || uscita == Uscita.FUGA) {
                            ganci.dioVoce(p, "limbo-ritorno");
                        }
                        plugin.bussola.dopoLimbo(p);
                    });
            }).exceptionally(e -> {
                plugin.getLogger().log(Level.SEVERE, "limbo: l'uscita di "
                    + p.getName() + " si e' fermata: allo spawn", e);
                autorizzati.remove(uuid);
                inUscita.remove(uuid);
                if (p.isOnline() && LimboRegole.mondoLimbo(p.getWorld().getName())) {
                    teletrasporta(p, Bukkit.getWorlds().get(0).getSpawnLocation());
                    restituisci(p);
                }
                return null;
            });
        } finally {
            plugin.tempi.fine("limbo uscita", c);
        }
    }

    /** L'effetto del ritorno: particelle, suoni, titolo, e l'avviso a chi e' vicino. */
    private void ritorno(Player p, Location luogo, Uscita uscita, int minuti, String nome, boolean salvato) {
        // The landing effect uses the block half a block below; air becomes dirt particles. The
        // title follows 20 ticks later.
        World mondo = luogo.getWorld();
        Block suolo = luogo.clone().subtract(0, 0.5, 0).getBlock();
        Material materiale = suolo.getType().isAir() ? Material.DIRT : suolo.getType();
        mondo.spawnParticle(Particle.BLOCK, luogo.clone().add(0, 0.2, 0), 24,
            0.4, 0.3, 0.4, 0, materiale.createBlockData());
        mondo.playSound(luogo, Sound.BLOCK_ROOTED_DIRT_BREAK, SoundCategory.PLAYERS, 1, 0.8f);
        mondo.playSound(luogo, Sound.ENTITY_PLAYER_BREATH, SoundCategory.PLAYERS, 1, 1f);
        p.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 60, 0, false, false));
        p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 0, false, false));

        boolean pena = uscita == Uscita.PENA || uscita == Uscita.RIGETTO;
        // Served or rejected sentences use the saved keys; other exits use limbo.exit-<name>.
        String chiave = pena ? (salvato ? "limbo.exit-saved" : "limbo.exit-saved-nogod")
            : "limbo.exit-" + uscita.name().toLowerCase(Locale.ROOT);
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!p.isOnline()) return;
            Component sotto = pena ? Lang.c(p, "limbo.exit-saved-subtitle", "level", nome)
                : Lang.c(p, "limbo.exit-subtitle", "level", nome, "minutes", minuti);
            p.showTitle(Title.title(Lang.c(p, chiave), sotto,
                Title.Times.times(Duration.ofMillis(300), Duration.ofMillis(3000), Duration.ofMillis(800))));
        }, 20L);
        if (!avvisi) return;
        for (Player altro : mondo.getPlayers()) {
            if (altro.equals(p) || altro.getLocation().distanceSquared(luogo) > VICINI * VICINI) continue;
            altro.sendMessage(Lang.c(altro, "limbo.spat-out", "player", p.getName()));
        }
    }

    /** Il primo posto fuori dal limbo fra: da dove e' stato mandato, l'ultimo punto, il ritorno, il respawn. */
    private Location primoCandidato(Player p, Visita v) {
        // Tries in order: the place the player was sent from, the last point recorded by the
        // plugin, the place before entry, the respawn location; the first world's spawn is the
        // last resort.
        String scritto = p.getPersistentDataContainer().get(mandatoKey, PersistentDataType.STRING);
        Location mandato = scritto == null ? null : postoDaTesto(scritto);
        if (fuori(mandato)) return mandato;
        Location ultimoPunto = plugin.ritorno.puntoDi(p.getUniqueId());
        if (fuori(ultimoPunto)) return ultimoPunto.clone();
        if (fuori(v.ritorno)) return v.ritorno.clone();
        Location letto = p.getRespawnLocation(false);
        if (fuori(letto)) return letto.clone();
        return Bukkit.getWorlds().get(0).getSpawnLocation();
    }

    /**
     * Usable only if it exists, has a world, and that world is not a limbo world.
     */
    private static boolean fuori(Location luogo) {
        return luogo != null && luogo.getWorld() != null && !LimboRegole.mondoLimbo(luogo.getWorld().getName());
    }

    /** Un posto sicuro subito, provando piu' candidati; in ultimo lo spawn. */
    private Location postoSicuroSincrono(Player p, Visita v, Location base) {
        // First a free spot near the base, then near the entry place, the respawn location and the
        // spawn; the spawn itself is returned if all fail.
        Location salvo = sicuro(base);
        if (salvo != null) return salvo;
        Location[] candidati = {v.ritorno, p.getRespawnLocation(), Bukkit.getWorlds().get(0).getSpawnLocation()};
        for (Location c : candidati) {
            if (!fuori(c)) continue;
            Location sicuro = sicuro(c.clone());
            if (sicuro != null) return sicuro;
        }
        return Bukkit.getWorlds().get(0).getSpawnLocation();
    }

    private static Location postoDaTesto(String scritto) {
        // Returns null when the text cannot be read or its world is not loaded.
        double[] t = LimboRegole.leggiPosto(scritto);
        World mondo = t == null ? null : Bukkit.getWorld(LimboRegole.mondoDelPosto(scritto));
        return mondo == null ? null : new Location(mondo, t[0], t[1], t[2]);
    }

    /** Il posto libero piu' vicino in verticale, entro 8 blocchi; null se non c'e'. */
    static Location sicuro(Location luogo) {
        // Searches up and down in turn within 8 blocks: blocked at y 64, it tries 65, 63, 66, 62
        // and so on, within the world's height limits.
        World mondo = luogo.getWorld();
        int x = luogo.getBlockX(), z = luogo.getBlockZ();
        int y = luogo.getBlockY();
        if (libero(mondo, x, y, z)) return centro(luogo, y);
        for (int d = 1; d <= 8; d++) {
            if (y + d < mondo.getMaxHeight() && libero(mondo, x, y + d, z)) return centro(luogo, y + d);
            if (y - d > mondo.getMinHeight() && libero(mondo, x, y - d, z)) return centro(luogo, y - d);
        }
        return null;
    }

    /** Due blocchi d'aria senza liquidi, e sotto un pavimento solido che non sia lava o magma. */
    private static boolean libero(World mondo, int x, int y, int z) {
        // Both the feet and head blocks must be passable and not liquid; the block below must be
        // solid and neither lava nor magma.
        Block piedi = mondo.getBlockAt(x, y, z);
        Block naso = mondo.getBlockAt(x, y + 1, z);
        Block poggio = mondo.getBlockAt(x, y - 1, z);
        return piedi.isPassable() && !piedi.isLiquid()
            && naso.isPassable() && !naso.isLiquid()
            && !poggio.isPassable()
            && poggio.getType() != Material.LAVA
            && poggio.getType() != Material.MAGMA_BLOCK;
    }

    private static Location centro(Location luogo, int y) {
        // Centres the position on the block (x + 0.5, z + 0.5) at the given height, keeping yaw
        // and pitch.
        Location posto = luogo.clone();
        posto.setX(luogo.getBlockX() + 0.5);
        posto.setY(y);
        posto.setZ(luogo.getBlockZ() + 0.5);
        return posto;
    }

    /**
     * Global counters (visits, minutes, exits per type, clean-stop) loaded from and written to
     * limbo.yml.
     */
    private YamlConfiguration stat = new YamlConfiguration();
    private final File file;
    private boolean salvaPrenotato;
    /**
     * serie numbers each prepared snapshot and scritta is the last one written, so an older
     * asynchronous write never overwrites a newer one.
     */
    private long serie, scritta; // versione preparata e versione scritta: una scrittura vecchia non copre una nuova

    /**
     * Adds to both the global counters and the player's own minute total, then asks for a deferred
     * save.
     */
    private void statistiche(Player p, Uscita uscita, int minuti) {
        stat.set("minutes", stat.getInt("minutes", 0) + minuti);
        stat.set("exits." + uscita.name(), stat.getInt("exits." + uscita.name(), 0) + 1);
        PersistentDataContainer pdc = p.getPersistentDataContainer();
        pdc.set(minutiKey, PersistentDataType.INTEGER, pdc.getOrDefault(minutiKey, PersistentDataType.INTEGER, 0) + minuti);
        salva(false);
    }

    int[] contiDi(Player p) {
        PersistentDataContainer pdc = p.getPersistentDataContainer();
        return new int[]{pdc.getOrDefault(visiteKey, PersistentDataType.INTEGER, 0),
            pdc.getOrDefault(minutiKey, PersistentDataType.INTEGER, 0)};
    }

    /** subito = scrittura sincrona; altrimenti una sola scrittura asincrona dopo un secondo. */
    private void salva(boolean subito) {
        // Deferred saves coalesce: two exits within a second produce one write. The snapshot is
        // taken on the main thread and written off it. Once the plugin is disabled, saving is
        // synchronous.
        if (!subito && plugin.isEnabled()) {
            if (salvaPrenotato) return;
            salvaPrenotato = true;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                salvaPrenotato = false;
                String testo = stat.saveToString();
                long c = ++serie;
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> scrivi(testo, c));
            }, 20L);
            return;
        }
        scrivi(stat.saveToString(), ++serie);
    }

    private void scrivi(String testo, long c) {
        // The lock orders writes; a version older than the last one written is skipped. The text
        // goes through Archivio.prepara and is then renamed onto the file.
        synchronized (lucchetto) {
            if (c < scritta) return; // una versione piu' nuova e' gia' stata scritta
            scritta = c;
            try { Archivio.rinomina(Archivio.prepara(file, testo), file); }
            catch (IOException e) { plugin.getLogger().warning("limbo.yml: " + e); }
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Console gets a notice. A player outside sees the remaining truce rounded up to minutes:
        // 90,000 ms shows as 2. A player inside gets the status lines.
        if (!(sender instanceof Player p)) {
            sender.sendMessage(Lang.c(sender, "limbo.staff-console-needs-player"));
            return true;
        }
        Visita v = dentro.get(p.getUniqueId());
        if (v == null) {
            long resta = treguaFino(p) - System.currentTimeMillis();
            p.sendMessage(Lang.c(p, "limbo.br-outside"));
            if (resta > 0) p.sendMessage(Lang.c(p, "limbo.br-truce",
                "minutes", (resta + 59_999) / 60_000));
            return true;
        }
        for (String riga : stato(p, v)) p.sendMessage(Lang.colori(riga));
        return true;
    }

    /**
     * Aliases always allowed to ops inside the limbo, whatever the config says.
     */
    private static final Set<String> STAFF = Set.of("assedio", "asedio", "ass", "siege", "sie");

    /**
     * Status lines: level, time against sentence and cap, the exits the bridge reports for an
     * online player, and penance progress.
     */
    List<String> stato(CommandSender sender, Visita v) {
        List<String> righe = new ArrayList<>();
        int dura = penaSecondi(v);
        righe.add(Lang.t(sender, "limbo.br-header"));
        righe.add(Lang.t(sender, "limbo.br-level", "level", nomeLivello(sender, v.livello)));
        righe.add(Lang.t(sender, "limbo.br-time", "minutes", v.secondi / 60, "penalty", dura / 60,
            "cap", maxSecondi / 60, "total", v.secondiTotali / 60));
        Player guardato = Bukkit.getPlayer(v.id);
        if (br != null && guardato != null) {
            List<String> enigmi = br.enigmi(guardato);
            if (!enigmi.isEmpty()) righe.add(Lang.t(sender, "limbo.br-exits", "exits", String.join(", ", enigmi)));
        }
        if (v.penitenza != null) {
            int[] conto = penitenzaConto(v);
            righe.add(Lang.t(sender, "limbo.br-penance",
                "type", v.penitenza, "done", conto[0], "needed", conto[1]));
        }
        return righe;
    }
}
