package it.f66.assedio;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.LongSupplier;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Misura quanto tempo spendono le varie voci, per chiamata e per tick, e a
 * richiesta lo scrive periodicamente in {@code tempi.csv} senza bloccare il
 * thread del server.
 * <p>
 * Tutto parte da {@link #inizio()}/{@link #fine}, o da {@link #misura}.
 */
final class Tempi {

    static final String INTESTAZIONE_CSV = "ms_epoch;voce;chiamate;totale_ms;peggiore_ms\n";

    /** Un errore di scrittura del CSV si segnala una volta sola. */
    private static boolean avvisatoCsv;

    private final Logger log;
    private final String comando;
    private final LongSupplier tickAttuale;
    private final LongSupplier orologioMs;

    private boolean acceso;
    private long sogliaNanos = 20_000_000L;
    private BukkitTask compitoCsv;

    /** Le statistiche di una voce dall'ultimo azzeramento. */
    static final class Voce {
        long chiamate;
        long totale;
        long peggiore;
        /** L'intervallo in corso, quello che finisce sul CSV col prossimo giro. */
        long cChiamate;
        long cTotale;
        long cPeggiore;
        /** Quando ha avvisato, in millisecondi: un avviso al minuto al più. */
        long ultimoAvviso = Long.MIN_VALUE / 2;
    }

    final Map<String, Voce> voci = new LinkedHashMap<>();

    /** Il tick in corso. */
    private long tick = Long.MIN_VALUE;

    /** Quante misure sono aperte una dentro l'altra. */
    private int profondita;

    /** Quanto ha speso il tick in corso. */
    private long sommaTick;
    long tickContati;
    long somma;
    long tickPeggiore;
    long sopra1;
    long sopra5;
    long sopra20;

    // Le stesse cose per l'intervallo del CSV, azzerate a ogni scrittura.
    private long cTickContati;
    private long cSomma;
    private long cTickPeggiore;
    private long cSopra1;
    private long cSopra5;
    private long cSopra20;

    Tempi(Logger log, String comando, LongSupplier tickAttuale, LongSupplier orologioMs) {
        this.log = log;
        this.comando = comando;
        this.tickAttuale = tickAttuale;
        this.orologioMs = orologioMs;
    }

    static Tempi di(Plugin plugin, String comando) {
        return new Tempi(plugin.getLogger(), comando, Bukkit::getCurrentTick, System::currentTimeMillis);
    }

    void imposta(boolean acceso, double sogliaMs) {
        this.acceso = acceso;
        // The threshold is at least 1 ms: 0.5 becomes 1_000_000 ns and 2.5 becomes 2_500_000.
        this.sogliaNanos = (long) (Math.max(1, sogliaMs) * 1_000_000);
    }

    boolean acceso() {
        return acceso;
    }

    long sogliaMs() {
        return sogliaNanos / 1_000_000;
    }

    int profondita() {
        return profondita;
    }

    /**
     * L'inizio di una misura: 0 se le misure sono spente, un istante
     * altrimenti. Va chiusa con {@link #fine}.
     */
    long inizio() {
        if (!acceso) {
            return 0;
        }
        // Align before counting depth, because a new tick resets depth to zero.
        allineaTick(tickAttuale.getAsLong());
        profondita++;
        return System.nanoTime();
    }

    /** La fine di una misura aperta da {@link #inizio()}; con 0 non fa niente. */
    void fine(String voce, long inizio) {
        if (inizio == 0) {
            return;
        }
        long dur = System.nanoTime() - inizio;
        // A tick change between inizio and fine has already reset depth. The guard keeps it from
        // going negative, and the measure then counts as outermost.
        if (profondita > 0) {
            profondita--;
        }
        registra(voce, dur, profondita == 0);
    }

    /**
     * Avvolge il compito in una misura. Le misure si annidano, ma il totale
     * del tick lo carica solo la misura più esterna: sommare i livelli
     * conterebbe due volte lo stesso tempo.
     */
    Runnable misura(String voce, Runnable compito) {
        return () -> {
            long inizio = inizio();
            try {
                compito.run();
            } finally {
                // This sits in finally so a task that throws is still measured.
                fine(voce, inizio);
            }
        };
    }

    /** Al cambio di tick chiude i conti del precedente e riparte. */
    void allineaTick(long adesso) {
        if (adesso == tick) {
            return;
        }
        // A tick is closed only when a later measured tick starts, so the current tick is missing
        // from totals and CSV until then.
        chiudiTick();
        tick = adesso;
        profondita = 0;
    }

    /**
     * Registra una durata per la voce; {@code esterna} dice se è la misura più
     * esterna, che conta nel totale del tick.
     */
    void registra(String voce, long durata, boolean esterna) {
        // Per-voce totals include nested measures and can overlap; only the tick sums avoid double
        // counting.
        if (esterna) {
            sommaTick += durata;
        }
        Voce v = voci.computeIfAbsent(voce, k -> new Voce());
        v.chiamate++;
        v.totale += durata;
        if (durata > v.peggiore) {
            v.peggiore = durata;
        }
        v.cChiamate++;
        v.cTotale += durata;
        if (durata > v.cPeggiore) {
            v.cPeggiore = durata;
        }
        if (durata >= sogliaNanos) {
            long adesso = orologioMs.getAsLong();
            // At most one warning per voce every 60 000 ms.
            if (adesso - v.ultimoAvviso >= 60_000) {
                v.ultimoAvviso = adesso;
                log.warning(String.format(Lang.locale(),
                        Lang.di("%s: %.1f ms in un colpo solo (%s)", "%s: %.1f ms in a single go (%s)"),
                        voce, durata / 1e6, comando));
            }
        }
    }

    private void chiudiTick() {
        long spesi = sommaTick;
        sommaTick = 0;
        // Ticks with no time spent, and the sentinel tick, are not counted, so averages cover
        // measured ticks only.
        if (tick == Long.MIN_VALUE || spesi == 0) {
            return;
        }
        tickContati++;
        cTickContati++;
        somma += spesi;
        cSomma += spesi;
        if (spesi > tickPeggiore) {
            tickPeggiore = spesi;
        }
        if (spesi > cTickPeggiore) {
            cTickPeggiore = spesi;
        }
        // Soglie di 1, 5 e 20 ms.
        if (spesi >= 1_000_000) {
            sopra1++;
            cSopra1++;
        }
        if (spesi >= 5_000_000) {
            sopra5++;
            cSopra5++;
        }
        if (spesi >= 20_000_000) {
            sopra20++;
            cSopra20++;
        }
    }

    /** L'intervallo in corso come righe di CSV, poi lo si azzera. */
    String righeCsv(long epoca) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Voce> e : voci.entrySet()) {
            Voce v = e.getValue();
            // A voce idle in the interval writes no row, but the _tick row is always written, even
            // with zeros.
            if (v.cChiamate == 0) {
                continue;
            }
            sb.append(epoca).append(';').append(e.getKey()).append(';')
                    .append(v.cChiamate).append(';').append(ms(v.cTotale)).append(';')
                    .append(ms(v.cPeggiore)).append('\n');
            v.cChiamate = 0;
            v.cTotale = 0;
            v.cPeggiore = 0;
        }
        // Riga riassuntiva dei tick, con i conteggi sopra 1/5/20 ms.
        sb.append(epoca).append(";_tick;").append(cTickContati).append(';').append(ms(cSomma)).append(';')
                .append(ms(cTickPeggiore)).append(';').append(cSopra1).append(';').append(cSopra5).append(';')
                .append(cSopra20).append('\n');
        cTickContati = 0;
        cSomma = 0;
        cTickPeggiore = 0;
        cSopra1 = 0;
        cSopra5 = 0;
        cSopra20 = 0;
        return sb.toString();
    }

    /**
     * Avvia (o riavvia) la scrittura periodica di {@code tempi.csv}.
     *
     * @param secondi intervallo tra due scritture; 0 o meno per fermarla
     */
    void csv(Plugin plugin, int secondi) {
        // Cancel first so that at most one timer writes.
        if (compitoCsv != null) {
            compitoCsv.cancel();
            compitoCsv = null;
        }
        if (secondi <= 0) {
            return;
        }
        Path file = plugin.getDataFolder().toPath().resolve("tempi.csv");
        // At 20 ticks per second, 30 s gives 600. The long literal keeps the product from
        // overflowing int.
        long periodo = secondi * 20L;
        compitoCsv = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!acceso) {
                return;
            }
            // Le righe si raccolgono sul thread del server, la scrittura va in asincrono.
            String righe = righeCsv(System.currentTimeMillis());
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> scrivi(log, file, righe));
        }, periodo, periodo);
    }

    /**
     * Static and synchronized, so async writes from any instance append one at a time and the
     * header check cannot race.
     */
    private static synchronized void scrivi(Logger log, Path file, String righe) {
        try {
            Files.createDirectories(file.getParent());
            // The header is written only when the file is missing; an existing file keeps whatever
            // it starts with.
            boolean nuovo = !Files.exists(file);
            StringBuilder out = new StringBuilder();
            if (nuovo) {
                out.append(INTESTAZIONE_CSV);
            }
            out.append(righe);
            Files.writeString(file, out.toString(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // avvisatoCsv is static, so this warns once across all instances.
            if (!avvisatoCsv) {
                avvisatoCsv = true;
                log.warning(Lang.di("tempi.csv non scritto: ", "tempi.csv not written: ") + e);
            }
        }
    }

    String riassunto() {
        return String.format(Lang.locale(),
                Lang.di("Tick con misure: %d, media %.2f ms, peggiore %.1f ms, sopra 1/5/20 ms: %d/%d/%d",
                        "Measured ticks: %d, average %.2f ms, worst %.1f ms, over 1/5/20 ms: %d/%d/%d"),
                tickContati, tickContati == 0 ? 0.0 : somma / 1e6 / tickContati,
                tickPeggiore / 1e6, sopra1, sopra5, sopra20);
    }

    /** Il riassunto e una riga per voce, per totale decrescente. */
    List<String> resoconto() {
        List<String> righe = new ArrayList<>();
        righe.add(riassunto());
        List<Map.Entry<String, Voce>> ordinate = new ArrayList<>(voci.entrySet());
        ordinate.sort((a, b) ->
                Long.compare(b.getValue().totale, a.getValue().totale));
        for (Map.Entry<String, Voce> e : ordinate) {
            Voce v = e.getValue();
            righe.add(String.format(Lang.locale(),
                    Lang.di("%s: %d volte, media %.3f ms, peggiore %.1f ms, totale %.0f ms",
                            "%s: %d times, average %.3f ms, worst %.1f ms, total %.0f ms"),
                    e.getKey(), v.chiamate, v.totale / 1e6 / Math.max(1, v.chiamate),
                    v.peggiore / 1e6, v.totale / 1e6));
        }
        return righe;
    }

    /**
     * Leaves tick and depth untouched and drops the partial sum of the current tick.
     */
    void azzera() {
        voci.clear();
        tickContati = 0;
        somma = 0;
        tickPeggiore = 0;
        sopra1 = 0;
        sopra5 = 0;
        sopra20 = 0;
        cTickContati = 0;
        cSomma = 0;
        cTickPeggiore = 0;
        cSopra1 = 0;
        cSopra5 = 0;
        cSopra20 = 0;
        sommaTick = 0;
    }

    private static String ms(long nanos) {
        // Locale.ROOT keeps a dot as the decimal separator, distinct from the ';' field separator.
        return String.format(Locale.ROOT, "%.3f", nanos / 1e6);
    }
}
