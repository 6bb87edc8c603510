/*
 * Checks Tempi, which times named entries, closes per-tick totals in allineaTick, builds the
 * report and the CSV rows, warns on slow entries and resets. The first test gives Tempi its own
 * tick counter and clock as AtomicLongs, and a logger that keeps its messages, so every number
 * comes from the test. The second test runs the whole plugin on a Banco and checks the file it
 * appends.
 */
package it.f66.assedio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The timings: the report, its reset and the CSV. */
class TempiTest {

    @TempDir
    Path cartella;

    /** A logger that keeps its messages. */
    static Logger registro(List<String> messaggi) {
        Logger log = Logger.getAnonymousLogger();
        // Records then reach only the handler below, not the parent loggers.
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                // The level goes before the message, which gives strings such as "WARNING piano:
                // ..." for the assertions.
                messaggi.add(r.getLevel() + " " + r.getMessage());
            }

            @Override public void flush() {}
            @Override public void close() {}
        });
        return log;
    }

    /**
     * The report: the ticks closed so far (a nested measure is not counted twice in the tick), then
     * one line per entry by total; a slow entry warns once a minute; the CSV takes the interval and
     * starts it again; off, nothing is measured; reset empties everything.
     */
    @Test
    void resocontoCsvAvvisiEAzzeramento() {
        List<String> avvisi = new ArrayList<>();
        AtomicLong tick = new AtomicLong(1);
        AtomicLong ora = new AtomicLong(1_000_000);
        Tempi tempi = new Tempi(registro(avvisi), "/assedio timings", tick::get, ora::get);
        tempi.imposta(true, 0.5);
        tempi.allineaTick(1);
        tempi.registra("piano", 2_000_000, true);
        tempi.registra("golem", 6_000_000, true);
        tempi.registra("golem passo", 500_000, false);
        // The clock moves 59 999 after the first warnings. The second golem, at 3 ms, falls within
        // the same minute and gives no new warning.
        ora.addAndGet(59_999);
        tempi.registra("golem", 3_000_000, true);
        tempi.allineaTick(2);
        // The tick is 2 + 6 + 3 = 11 ms. The golem passo entry, recorded with false, is left out
        // of the tick. Lines go by total: 9, 2, 0.5, and 0.5 shows as a total of 1 ms.
        assertEquals(List.of(
                "Measured ticks: 1, average 11.00 ms, worst 11.0 ms, over 1/5/20 ms: 1/1/0",
                "golem: 2 times, average 4.500 ms, worst 6.0 ms, total 9 ms",
                "piano: 1 times, average 2.000 ms, worst 2.0 ms, total 2 ms",
                "golem passo: 1 times, average 0.500 ms, worst 0.5 ms, total 1 ms"), tempi.resoconto());
        assertEquals(List.of("WARNING piano: 2.0 ms in a single go (/assedio timings)",
                "WARNING golem: 6.0 ms in a single go (/assedio timings)"), avvisi);

        // Each row holds the interval, name, count, total and worst. The _tick row adds the counts
        // over 1, 5 and 20 ms. The call with 8 shows the interval started over.
        assertEquals("7;piano;1;2.000;2.000\n7;golem;2;9.000;6.000\n7;golem passo;1;0.500;0.500\n"
                + "7;_tick;1;11.000;11.000;1;1;0\n", tempi.righeCsv(7));
        assertEquals("8;_tick;0;0.000;0.000;0;0;0\n", tempi.righeCsv(8));

        tick.set(3);
        // dentro runs inside fuori. The rotto entry shows that the exception still reaches the
        // caller.
        Runnable fuori = tempi.misura("fuori", tempi.misura("dentro", () -> { }));
        fuori.run();
        assertThrows(IllegalStateException.class, tempi.misura("rotto", () -> {
            throw new IllegalStateException();
        })::run);
        tempi.allineaTick(4);
        assertEquals(2, tempi.tickContati);
        // The CSV restart left the report's sum alone, so 11 ms stays. Only the outer measures add
        // to the tick, not dentro.
        assertEquals(11_000_000 + tempi.voci.get("fuori").totale + tempi.voci.get("rotto").totale, tempi.somma);
        assertEquals(1, tempi.voci.get("dentro").chiamate);

        tempi.imposta(false, 20);
        tempi.misura("spento", () -> { }).run();
        assertFalse(tempi.voci.containsKey("spento"));

        tempi.azzera();
        assertEquals(List.of("Measured ticks: 0, average 0.00 ms, worst 0.0 ms, over 1/5/20 ms: 0/0/0"), tempi.resoconto());
    }

    /** With `timings.csv-seconds` the plugin appends to tempi.csv every so often, the header once. */
    @Test
    void csvScrittoDalPlugin() throws Exception {
        Path dati = Files.createDirectories(cartella.resolve("plugins/Assedio"));
        Files.writeString(dati.resolve("config.yml"),
                LinguaTest.risorsa("config.yml").replace("csv-seconds: 0", "csv-seconds: 1"));
        try (Banco banco = Banco.avvia(cartella)) {
            banco.ticks(45);
        }
        List<String> righe = Files.readAllLines(dati.resolve("tempi.csv"));
        // The constant is stripped because readAllLines drops line endings.
        assertEquals(Tempi.INTESTAZIONE_CSV.strip(), righe.get(0));
        assertEquals(1, righe.stream().filter(r -> r.startsWith("ms_epoch")).count());
        assertEquals(2, righe.stream().filter(r -> r.contains(";_tick;")).count(), righe.toString());
        assertTrue(righe.stream().anyMatch(r -> r.matches("\\d+;scale;\\d+;[0-9.]+;[0-9.]+")), righe.toString());
    }
}
