/*
 * Checks the pure limbo rules in LimboRegole with fixed inputs and no server: the death dice, the
 * window of recent falls, the ladder step and penalty time, when an exit opens, when a visit
 * counts as tried, free re-entry, version checks, allowed commands and world names, the texts
 * stored in the PDC, and the delay of the buried. FISSO replaces every random draw, so each
 * expected number can be traced by hand. The tests share no state, and FISSO holds none of its
 * own.
 */
package it.f66.assedio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import org.junit.jupiter.api.Test;

/** Le regole pure del limbo (LimboRegole), con gli esempi dei suoi commenti. */
class LimboRegoleTest {

    /** Un dado che da' sempre 0.5 e il massimo di ogni nextInt. */
    private static final Random FISSO = new Random() {
        // With every draw at 0.5, a probability of 0.6 fires while one of exactly 0.5 does not, as
        // pescaSepolto's expectations show, so each check at the boundary is decided by this
        // value.
        @Override public double nextDouble() { return 0.5; }
        // The top of each range: prossimoIndice in "random" mode with 3 levels lands on index 2,
        // and pescaSepolto's delays come out at their upper end, such as 269 below.
        @Override public int nextInt(int n) { return n - 1; }
    };

    /** Il dado alla morte: (armato, tregua, cadute, servono, keepInventory, fase MMS, attivita' Dio, pronto, dentro, max, chance, chance con Dio). */
    @Test
    void laProbabilitaDelDado() {
        // Armed, but with no ready level (eighth argument false), gives 0.
        assertEquals(0, LimboRegole.probabilita(true, false, 0, 4, false, 0, "", false, 0, 8, 0.1, 0.05));
        // Armed with a ready level gives 1, even with a truce, keepInventory, an MMS phase and the
        // limbo full at 8 of 8.
        assertEquals(1, LimboRegole.probabilita(true, true, 0, 4, true, 1, "", true, 8, 8, 0.1, 0.05));
        // Not armed, 4 falls of 4 needed, a ready level and 7 of 8 inside: the plain chance of
        // 0.1. A null activity behaves like the empty one on the next line.
        assertEquals(0.1, LimboRegole.probabilita(false, false, 4, 4, false, 0, null, true, 7, 8, 0.1, 0.05));
        assertEquals(0.1, LimboRegole.probabilita(false, false, 4, 4, false, 0, "", true, 7, 8, 0.1, 0.05));
        // Any activity text ("rito") switches to the second chance, 0.05.
        assertEquals(0.05, LimboRegole.probabilita(false, false, 4, 4, false, 0, "rito", true, 7, 8, 0.1, 0.05));
        // Pieno, tregua, keepInventory, sepolto, cadute poche: mai.
        assertEquals(0, LimboRegole.probabilita(false, false, 4, 4, false, 0, "", true, 8, 8, 0.1, 0.05));
        assertEquals(0, LimboRegole.probabilita(false, true, 4, 4, false, 0, "", true, 0, 8, 0.1, 0.05));
        assertEquals(0, LimboRegole.probabilita(false, false, 4, 4, true, 0, "", true, 0, 8, 0.1, 0.05));
        assertEquals(0, LimboRegole.probabilita(false, false, 4, 4, false, 1, "", true, 0, 8, 0.1, 0.05));
        assertEquals(0, LimboRegole.probabilita(false, false, 3, 4, false, 0, "", true, 0, 8, 0.1, 0.05));
    }

    /** La finestra delle cadute: restano quelle vecchie al piu' quanto la finestra, nella stessa lista. */
    @Test
    void laFinestraDelleCadute() {
        // The list is copied into an ArrayList so that pota can remove from it in place.
        List<Long> cadute = new ArrayList<>(List.of(0L, 1000L, 1500L));
        // With now at 2000 and a window of 1000 the cutoff is 1000. The fall at 0 is dropped, the
        // one at exactly 1000 stays, and the same list instance comes back.
        assertSame(cadute, LimboRegole.pota(cadute, 2000, 1000));
        assertEquals(List.of(1000L, 1500L), cadute);
    }

    /** La scala: avanza solo chi ha provato; alla fine "restart" riparte da 0, "random" tira; la pena per livello. */
    @Test
    void laScalaEIlTempoDiPena() {
        // An index past the end of the ladder (5 of 3) restarts at 0.
        assertEquals(0, LimboRegole.prossimoIndice(5, 3, false, false, "random", FISSO));
        // Third argument false, meaning the player did not try: the index stays at 1.
        assertEquals(1, LimboRegole.prossimoIndice(1, 3, false, false, "random", FISSO));
        // With the fourth flag set as well, the index stays at 1 even though the player tried.
        assertEquals(1, LimboRegole.prossimoIndice(1, 3, true, true, "random", FISSO));
        // Tried and no repeat: one step up, from 1 to 2.
        assertEquals(2, LimboRegole.prossimoIndice(1, 3, true, false, "random", FISSO));
        // At the last index, "Restart" with a capital letter still restarts, so the mode name is
        // matched without regard to case.
        assertEquals(0, LimboRegole.prossimoIndice(2, 3, true, false, "Restart", FISSO));
        // At the last index in "random" mode, FISSO's nextInt(3) = 2 picks the last level again.
        assertEquals(2, LimboRegole.prossimoIndice(2, 3, true, false, "random", FISSO));
        // An empty ladder gives 0, not an error.
        assertEquals(0, LimboRegole.prossimoIndice(0, 0, true, false, "random", FISSO));

        // A LinkedHashMap keeps insertion order, and scala is expected to return the keys in that
        // order.
        Map<String, Integer> minuti = new LinkedHashMap<>();
        minuti.put("level_0", 20);
        minuti.put("level_1", 0);
        minuti.put("level_37", 5);
        List<String> scala = LimboRegole.scala(minuti);
        assertEquals(List.of("level_0", "level_1", "level_37"), scala);
        // The returned list must accept add. level_9 then stands for a level that is on the ladder
        // but has no minutes entry.
        scala.add("level_9");
        // 20 minutes gives 20 × 60 = 1200 seconds.
        assertEquals(1200, LimboRegole.penaSecondi(minuti, "level_0", 24));
        // A 0-minute entry is raised to the one-minute floor of 60 s.
        assertEquals(60, LimboRegole.penaSecondi(minuti, "level_1", 24));
        // A level missing from the map uses the last argument as its minutes: 24 × 60 = 1440.
        assertEquals(1440, LimboRegole.penaSecondi(minuti, "level_9", 24));
        // A fallback of 0 also falls to the floor of 60.
        assertEquals(60, LimboRegole.penaSecondi(minuti, "level_9", 0));
    }

    /** Uscite, tentativi, passi e rientro libero. */
    @Test
    void usciteTentativiPassiERientro() {
        // 4/7 ≈ 0.57 reaches the fraction 0.5, so the exit is open, while 3/7 ≈ 0.43 on the next
        // line does not.
        assertTrue(LimboRegole.uscitaAperta(4, 7, 0.5));
        assertFalse(LimboRegole.uscitaAperta(3, 7, 0.5));
        // A total of 0 with a fraction of 1 still counts as open, and a negative fraction opens at
        // once.
        assertTrue(LimboRegole.uscitaAperta(0, 0, 1));
        assertTrue(LimboRegole.uscitaAperta(0, 10, -1));
        // A fraction above 1 stays closed even near the end (9 of 10).
        assertFalse(LimboRegole.uscitaAperta(9, 10, 2));

        // Blocks 250 and chunks 10 meet the thresholds 250 and 10 exactly. One less of either, on
        // the next two lines, is not enough.
        assertTrue(LimboRegole.provato(false, 0, 250, 10, 250, 10));
        assertFalse(LimboRegole.provato(false, 0, 250, 9, 250, 10));
        assertFalse(LimboRegole.provato(false, 0, 249, 10, 250, 10));
        // The first flag, or a nonzero second argument, marks the visit as tried with no movement
        // at all.
        assertTrue(LimboRegole.provato(true, 0, 0, 0, 250, 10));
        assertTrue(LimboRegole.provato(false, 1, 0, 0, 250, 10));

        assertTrue(LimboRegole.conta(0.3, 0.4));
        assertTrue(LimboRegole.conta(1.0, 0));
        assertFalse(LimboRegole.conta(0.05, 0.05));
        assertFalse(LimboRegole.conta(0.8, 0.8));

        // Away exactly the limit (3,600,000 ms) frees. One ms less does not, a limit of 0 never
        // frees, and the first flag false never frees.
        assertTrue(LimboRegole.rientroLibero(true, 3_600_000, 3_600_000));
        assertFalse(LimboRegole.rientroLibero(true, 3_599_999, 3_600_000));
        assertFalse(LimboRegole.rientroLibero(true, 10, 0));
        assertFalse(LimboRegole.rientroLibero(false, 10, 5));
    }

    /** Le versioni di Dio: numeri in ordine, i mancanti valgono zero, uno troppo grande da' falso. */
    @Test
    void leVersioni() {
        // Text after the numbers ("-R0.1") is ignored, and 1.20.4 meets 1.20.4 exactly.
        assertTrue(LimboRegole.almeno("1.20.4-R0.1", 1, 20, 4));
        assertTrue(LimboRegole.almeno("1.26.5-stand-in", 1, 26, 5));
        // A higher major number wins whatever follows: "2" meets 1.26.5.
        assertTrue(LimboRegole.almeno("2", 1, 26, 5));
        assertFalse(LimboRegole.almeno("1.26.4", 1, 26, 5));
        // A missing patch counts as 0, so "1.26" is below 1.26.5.
        assertFalse(LimboRegole.almeno("1.26", 1, 26, 5));
        // A number too large for an int gives false rather than an exception.
        assertFalse(LimboRegole.almeno("99999999999.0", 1));
        assertFalse(LimboRegole.almeno(null, 1));
    }

    /** Comandi permessi e mondi: prefisso del plugin tolto, radice o radice e primo argomento; i raid non sono limbo. */
    @Test
    void comandiEMondi() {
        // The entries are lowercase, either a command root alone or the root plus its first
        // argument.
        Set<String> permessi = Set.of("br", "dio implora", "spawn home");
        // The "Assedio:" prefix is removed and the case is lowered, so "/Assedio:BR" matches "br".
        assertTrue(LimboRegole.comandoPermesso("/Assedio:BR", permessi));
        // Arguments after the first are ignored: "dio implora adesso" matches "dio implora".
        assertTrue(LimboRegole.comandoPermesso("/dio implora adesso", permessi));
        assertTrue(LimboRegole.comandoPermesso("/Plug:Spawn home", permessi));
        // A root alone does not match when only "spawn home" is listed.
        assertFalse(LimboRegole.comandoPermesso("/spawn", permessi));
        assertFalse(LimboRegole.comandoPermesso("/dio", permessi));
        assertFalse(LimboRegole.comandoPermesso("/ ", permessi));

        // A "bkrms_level_" world is limbo. A "bkrms_raid_" world is part of the backrooms but is
        // neither limbo nor a border.
        assertTrue(LimboRegole.mondoLimbo("bkrms_level_0"));
        assertFalse(LimboRegole.mondoLimbo("bkrms_raid_1"));
        assertFalse(LimboRegole.mondoLimbo(null));
        assertTrue(LimboRegole.mondoRaid("bkrms_raid_1"));
        assertTrue(LimboRegole.mondoBackrooms("bkrms_raid_1"));
        // Crossing from the normal world into a level, or between two different levels, is a
        // border. The same level, or a raid, is not.
        assertTrue(LimboRegole.confine("world", "bkrms_level_0"));
        assertTrue(LimboRegole.confine("bkrms_level_0", "bkrms_level_1"));
        assertFalse(LimboRegole.confine("bkrms_level_0", "bkrms_level_0"));
        assertFalse(LimboRegole.confine("world", "bkrms_raid_1"));
    }

    /** I testi salvati nel PDC: marchio, posto da cui si osserva, posto di ritorno; quelli rotti. */
    @Test
    void iTestiSalvati() {
        // The mark is text of three fields joined by ';'.
        String marchio = LimboRegole.marchio("level_0", 123, 2);
        assertEquals("level_0;123;2", marchio);
        assertEquals(new LimboRegole.Marchio("level_0", 123, 2), LimboRegole.leggiMarchio(marchio));
        // A bad second field makes both numbers fall back to 0 and -1, even though "2" is
        // readable. A lone name gives the same, and an empty text gives null.
        assertEquals(new LimboRegole.Marchio("L", 0, -1), LimboRegole.leggiMarchio("L;x;2"));
        assertEquals(new LimboRegole.Marchio("L", 0, -1), LimboRegole.leggiMarchio("L"));
        assertNull(LimboRegole.leggiMarchio(""));

        // The watch place round-trips all seven fields. Fewer fields, an empty world or a
        // non-numeric field each give null.
        String osserva = LimboRegole.osservaTesto("world", 1.5, 64, -2, 90, 10, "CREATIVE");
        assertEquals(new LimboRegole.Osserva("world", 1.5, 64, -2, 90, 10, "CREATIVE"), LimboRegole.leggiOsserva(osserva));
        assertNull(LimboRegole.leggiOsserva("world;1;2;3;4;5"));
        assertNull(LimboRegole.leggiOsserva(";1;2;3;4;5;S"));
        assertNull(LimboRegole.leggiOsserva("world;x;2;3;4;5;S"));

        // leggiPosto returns only the three coordinates. mondoDelPosto returns the text before the
        // first ';', or the whole text when there is none.
        String posto = LimboRegole.postoTesto("world", 1, 2, 3);
        assertArrayEquals(new double[] {1, 2, 3}, LimboRegole.leggiPosto(posto));
        assertEquals("world", LimboRegole.mondoDelPosto(posto));
        assertEquals("world", LimboRegole.mondoDelPosto("world"));
        assertNull(LimboRegole.leggiPosto("world;1;2"));
        assertNull(LimboRegole.leggiPosto("world;a;2;3"));
    }

    /** Il ritardo del sepolto: (attivo, prob, minimo, pena, volte, indice, da indice, prob seconda, dopo, secondi, dado). */
    @Test
    void ilRitardoDelSepolto() {
        // Disabled: 0 even with probability 1.
        assertEquals(0, LimboRegole.pescaSepolto(false, 1, 60, 300, 0, 5, 3, 1, 180, 100, FISSO));
        // 0.6 beats FISSO's 0.5, and the delay is the top draw, 269 with a penalty of 300.
        assertEquals(269, LimboRegole.pescaSepolto(true, 0.6, 60, 300, 0, 0, 3, 1, 180, 100, FISSO));
        // With a penalty of 80 the result is the minimum of 60.
        assertEquals(60, LimboRegole.pescaSepolto(true, 0.6, 60, 80, 0, 0, 3, 1, 180, 100, FISSO));
        // A probability of exactly 0.5 does not fire against FISSO's 0.5.
        assertEquals(0, LimboRegole.pescaSepolto(true, 0.5, 60, 300, 0, 0, 3, 1, 180, 100, FISSO));
        // Once it has happened (volte 1), a second time waits until the index reaches 3. At 2 the
        // result is 0.
        assertEquals(0, LimboRegole.pescaSepolto(true, 1, 60, 300, 1, 2, 3, 1, 180, 100, FISSO));
        // At index 3 with a second probability of 0.6: 100 elapsed seconds, plus 180 after, plus a
        // top draw of 59.
        assertEquals(100 + 180 + 59, LimboRegole.pescaSepolto(true, 1, 60, 300, 1, 3, 3, 0.6, 180, 100, FISSO));
        assertEquals(0, LimboRegole.pescaSepolto(true, 1, 60, 300, 1, 3, 3, 0.5, 180, 100, FISSO));
        // Two earlier times give 0 even with both probabilities at 1.
        assertEquals(0, LimboRegole.pescaSepolto(true, 1, 60, 300, 2, 3, 3, 1, 180, 100, FISSO));
    }
}
