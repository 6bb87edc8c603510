package it.f66.assedio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;

/** The job queue the siege hands its moves and cleanups to. */
class BudgetTest {

    private static final Logger MUTO = Logger.getLogger("prova");
    private final List<String> fatti = new ArrayList<>();
    private long ora;
    private final Budget coda = new Budget(MUTO, 1.0, 2, new Tempi(MUTO, "t", () -> 0, () -> 0), "budget", () -> ora);

    static {
        MUTO.setUseParentHandlers(false);
    }

    private Runnable lavoro(String nome) {
        return () -> fatti.add(nome);
    }

    @Test
    void unIdRiaccodatoCambiaLavoroMaTieneIlPostoEOgniGiroHaUnLimite() {
        coda.accoda("a", lavoro("a1"));
        coda.accoda("b", lavoro("b"));
        coda.accoda("c", () -> coda.accoda("d", lavoro("d")));
        coda.accoda("a", lavoro("a2"));
        coda.giro();
        assertEquals(List.of("a2", "b"), fatti);
        coda.giro();
        assertEquals(1, coda.inAttesa());
        coda.giro();
        assertEquals(List.of("a2", "b", "d"), fatti);
    }

    @Test
    void unLavoroCheFalliscePassaEIlTempoFermaIlGiro() {
        coda.accoda("rotto", () -> { throw new IllegalStateException("prova"); });
        coda.accoda("lento", () -> { fatti.add("lento"); ora += 2_000_000; });
        coda.accoda("dopo", lavoro("dopo"));
        coda.giro();
        assertEquals(List.of("lento"), fatti);
        coda.giro();
        assertEquals(List.of("lento", "dopo"), fatti);
    }

    @Test
    void svuotaSoloQuelliColPrefisso() {
        coda.accoda("pulizia 1 world", lavoro("pulizia"));
        coda.accoda("rancore:x", lavoro("rancore"));
        coda.svuota("pulizia ");
        assertEquals(List.of("pulizia"), fatti);
        assertEquals(1, coda.inAttesa());
    }
}
