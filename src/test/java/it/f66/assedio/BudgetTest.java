package it.f66.assedio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The queue of jobs run a few at a time, every tick. */
class BudgetTest {

    @TempDir
    Path cartella;

    /**
     * The plugin's queue runs `budget.items-per-tick` jobs a tick, shown by the timings report; once
     * stopped it runs no more, and at shutdown only the expired chests' jobs still run.
     */
    @Test
    void numeroPerTickFermaESpegnimento() throws Exception {
        Path dati = Files.createDirectories(cartella.resolve("plugins/Assedio"));
        Files.writeString(dati.resolve("config.yml"),
                LinguaTest.risorsa("config.yml").replace("items-per-tick: 20", "items-per-tick: 2"));
        List<String> fatti = new ArrayList<>();
        Banco banco = Banco.avvia(cartella);
        Budget budget = banco.plugin.budget;
        for (String id : List.of("a", "b", "cassa scaduta 1", "c", "cassa scaduta 2"))
            budget.accoda(id, () -> fatti.add(id));
        banco.ticks(1);
        int segno = banco.segno();
        banco.console("assedio timings");
        assertTrue(banco.da(segno).contains("[Console] Budget: 3 jobs waiting, 2 done"), banco.da(segno));
        budget.ferma();
        banco.ticks(3);
        assertEquals(List.of("a", "b"), fatti);
        banco.close();
        assertEquals(List.of("a", "b", "cassa scaduta 1", "cassa scaduta 2"), fatti);
    }

    /**
     * The time budget: jobs run until the round has spent its milliseconds; a round runs only the
     * jobs waiting when it starts; queuing a waiting id again replaces its job in its place; a
     * failing job is reported once a minute and the round goes on.
     */
    @Test
    void tempoPerTickCodaEErrori() {
        List<String> avvisi = new ArrayList<>();
        Logger log = TempiTest.registro(avvisi);
        AtomicLong orologio = new AtomicLong();
        Budget budget = new Budget(log, 1.0, 10, new Tempi(log, "t", () -> 0, () -> 0), "budget", orologio::get);
        List<String> fatti = new ArrayList<>();
        budget.accoda("a", () -> fatti.add("a"));
        budget.accoda("b", () -> fatti.add("b"));
        budget.accoda("c", () -> {
            fatti.add("c");
            budget.accoda("figlio", () -> fatti.add("figlio"));
        });
        budget.accoda("b", () -> fatti.add("b2"));
        budget.giro();
        assertEquals(List.of("a", "b2", "c"), fatti);

        budget.accoda("lento", () -> {
            fatti.add("lento");
            orologio.addAndGet(1_000_000);
        });
        budget.accoda("dopo", () -> fatti.add("dopo"));
        budget.giro();
        assertEquals(List.of("a", "b2", "c", "figlio", "lento"), fatti);

        for (String id : List.of("x", "y"))
            budget.accoda(id, () -> {
                throw new IllegalStateException(id);
            });
        budget.giro();
        assertEquals(List.of("a", "b2", "c", "figlio", "lento", "dopo"), fatti);
        assertEquals(List.of("WARNING budget: the job 'x' failed"), avvisi);
        assertEquals(8, budget.smaltiti());
    }
}
