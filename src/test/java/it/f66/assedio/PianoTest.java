/*
 * Tests for Piano's path planner, run against Mappa, an in-memory world. Each test builds a map
 * and runs a Piano.Ricerca from the origin to a goal under a Regole set. It then checks the
 * resulting list of Passo: its cells, the cells it digs and whether it places a block. A null plan
 * means no path was found. The helper piano finishes the search in one avanza call, while one test
 * advances one node at a time and expects the same plan.
 */
package it.f66.assedio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

/** The siege's path planner: walking, digging, placing, falling, and a search run in pieces. */
class PianoTest {

    /** Solid ground below y 0 (of the given kind), free above, with the cells set by hand. */
    private static final class Mappa implements Piano.Mondo {
        /**
         * Cells set by hand, keyed by Piano.chiave, overriding the default ground or air.
         */
        final Map<Long, Integer> celle = new HashMap<>();
        /**
         * Cells where posabile answers false.
         */
        final Set<Long> vietate = new HashSet<>();
        final int suolo;

        Mappa(int suolo) {
            this.suolo = suolo;
        }

        /**
         * Fills the inclusive box from (x1,y1,z1) to (x2,y2,z2) and returns this for chaining, so
         * a later call overwrites an earlier one where they overlap, as the lake then column map
         * relies on.
         */
        Mappa metti(int tipo, int x1, int y1, int z1, int x2, int y2, int z2) {
            for (int x = x1; x <= x2; x++) for (int y = y1; y <= y2; y++) for (int z = z1; z <= z2; z++)
                celle.put(Piano.chiave(x, y, z), tipo);
            return this;
        }

        @Override
        public int cella(int x, int y, int z) {
            // With no override, y -1 and below is ground and y 0 up is free, so the origin stands
            // on the ground at y 0.
            return celle.getOrDefault(Piano.chiave(x, y, z), y < 0 ? suolo : Piano.LIBERO);
        }

        @Override
        public boolean posabile(int x, int y, int z) {
            return !vietate.contains(Piano.chiave(x, y, z));
        }
    }

    private static final Piano.Regole TUTTO = new Piano.Regole(8, 2000, 3, 5, true, true, true);
    /**
     * Same numbers as TUTTO with every flag off: these tests expect no digging or placing with it.
     */
    private static final Piano.Regole A_PIEDI = new Piano.Regole(8, 2000, 3, 5, false, false, false);

    private static List<Piano.Passo> piano(Mappa m, Piano.Regole r, int gx, int gy, int gz) {
        // Start is always the origin; only the goal varies.
        Piano.Ricerca ricerca = new Piano.Ricerca(m, r, 0, 0, 0, gx, gy, gz);
        // avanza returns true once the search is over, found or not; piano() is null when it found
        // nothing.
        assertTrue(ricerca.avanza(Integer.MAX_VALUE));
        return ricerca.piano();
    }

    /**
     * Flattens each step's cell and dug cells into one string, so two plans can be compared with
     * assertEquals.
     */
    private static String testo(List<Piano.Passo> piano) {
        StringBuilder b = new StringBuilder();
        for (Piano.Passo p : piano) b.append(List.of(p.x(), p.y(), p.z())).append(java.util.Arrays.toString(p.scava()));
        return b.toString();
    }

    private static int posati(List<Piano.Passo> piano) {
        // Counts the steps that place a block.
        return (int) piano.stream().filter(p -> p.posa() != null).count();
    }

    @Test
    void camminaFinoAccantoAllaMetaEGiaAccantoNonMuove() {
        List<Piano.Passo> piano = piano(new Mappa(Piano.DURO), A_PIEDI, 5, 0, 0);
        // The goal (5,0,0) is reached by standing next to it: steps x 1..4, start excluded.
        assertEquals(4, piano.size());
        Piano.Passo ultimo = piano.get(3);
        assertEquals(List.of(4, 0, 0), List.of(ultimo.x(), ultimo.y(), ultimo.z()));
        assertFalse(piano.stream().anyMatch(Piano.Passo::cambiaMondo));
        // A goal at (1,1,0) is already next to the start, so the plan is empty.
        assertTrue(piano(new Mappa(Piano.DURO), A_PIEDI, 1, 1, 0).isEmpty());
    }

    @Test
    void inDiagonaleServeUnAngoloLibero() {
        // On an open map the diagonal cell counts as next to the start.
        assertTrue(piano(new Mappa(Piano.DURO), A_PIEDI, 1, 0, 1).isEmpty());
        // Both corner columns, (1,0..1,0) and (0,0..1,1), are blocked, so the diagonal no longer
        // counts and a real path is needed.
        Mappa chiusa = new Mappa(Piano.DURO).metti(Piano.DURO, 1, 0, 0, 1, 1, 0).metti(Piano.DURO, 0, 0, 1, 0, 1, 1);
        assertFalse(piano(chiusa, A_PIEDI, 1, 0, 1).isEmpty());
    }

    @Test
    void unMuroSiScavaDallaTestaAiPiediOppureNonSiPassa() {
        Mappa muro = new Mappa(Piano.DURO).metti(Piano.MORSO, 2, 0, -8, 2, 8, 8);
        List<Piano.Passo> piano = piano(muro, TUTTO, 4, 0, 0);
        Piano.Passo scavo = piano.stream().filter(p -> p.scava().length > 0).findFirst().orElseThrow();
        // Two triples, head cell (2,1,0) before feet cell (2,0,0).
        assertArrayEquals(new int[] {2, 1, 0, 2, 0, 0}, scavo.scava());
        assertNull(piano(muro, A_PIEDI, 4, 0, 0));
    }

    @Test
    void perSalireSiPosanoBlocchiMaNonInAcqua() {
        // A column of three at x 3, so the goal (3,3,0) sits on its top.
        Mappa colonna = new Mappa(Piano.DURO).metti(Piano.DURO, 3, 0, 0, 3, 2, 0);
        List<Piano.Passo> piano = piano(colonna, TUTTO, 3, 3, 0);
        // Two placed blocks raise the walker up beside the column.
        assertEquals(2, posati(piano));
        Piano.Passo ultimo = piano.get(piano.size() - 1);
        assertTrue(ultimo.y() >= 2, ultimo.toString());
        Piano.Ricerca senzaPosa = new Piano.Ricerca(colonna, TUTTO, 0, 0, 0, 3, 3, 0).senzaPosa();
        assertTrue(senzaPosa.avanza(Integer.MAX_VALUE));
        assertNull(senzaPosa.piano());

        // The lake covers y 0..1 around the start and the column then overwrites its own cells; no
        // block may be placed in liquid, so there is no plan.
        Mappa lago = new Mappa(Piano.DURO).metti(Piano.LIQUIDO, -8, 0, -8, 8, 1, 8).metti(Piano.DURO, 3, 0, 0, 3, 2, 0);
        assertNull(piano(lago, TUTTO, 3, 3, 0));
    }

    @Test
    void unFossoSiPassaConUnPonteOppureCadendoAlPiuTre() {
        // A ditch two wide (x 2..3) and five deep; two placed blocks bridge it and every step
        // stays at y 0.
        Mappa fosso = new Mappa(Piano.DURO).metti(Piano.LIBERO, 2, -5, -8, 3, -1, 8);
        List<Piano.Passo> piano = piano(fosso, TUTTO, 5, 0, 0);
        assertEquals(2, posati(piano));
        assertTrue(piano.stream().allMatch(p -> p.y() == 0));
        assertNull(piano(fosso, A_PIEDI, 5, 0, 0));

        // Clearing y -3..-1 for x ≥ 1 leaves a floor at y -4, so the first step drops three to
        // stand at y -3.
        Mappa gradino = new Mappa(Piano.DURO).metti(Piano.LIBERO, 1, -3, -8, 8, -1, 8);
        assertEquals(-3, piano(gradino, A_PIEDI, 5, -3, 0).get(0).y());
        // Here a walker at y -2 would stand on lava at y -3, so no plan.
        Mappa lava = new Mappa(Piano.DURO).metti(Piano.LIBERO, 1, -2, -8, 8, -1, 8).metti(Piano.LAVA, 1, -3, -8, 8, -3, 8);
        assertNull(piano(lava, A_PIEDI, 5, -2, 0));
    }

    @Test
    void siScavaInGiuSoloSeLeRegoleLoPermettono() {
        Mappa terra = new Mappa(Piano.MORSO);
        List<Piano.Passo> piano = piano(terra, TUTTO, 0, -4, 0);
        // Going straight down digs the cell under the start first.
        assertArrayEquals(new int[] {0, -1, 0}, piano.get(0).scava());
        assertNull(piano(terra, new Piano.Regole(8, 2000, 3, 5, true, false, false), 0, -4, 0));
    }

    @Test
    void laRicercaProcedeAPezziESiArrendeOltreINodi() {
        Mappa muro = new Mappa(Piano.DURO).metti(Piano.MORSO, 2, 0, -8, 2, 8, 8);
        Piano.Ricerca aPezzi = new Piano.Ricerca(muro, TUTTO, 0, 0, 0, 4, 0, 0);
        int giri = 0;
        while (!aPezzi.avanza(1)) giri++;
        // Each call expands one node and only the last returns true, so the false calls number one
        // less than the nodes.
        assertEquals(aPezzi.espansi() - 1, giri);
        String intero = testo(piano(muro, TUTTO, 4, 0, 0));
        assertEquals(intero, testo(aPezzi.piano()));
        // daCella moves the start from (6,0,6) back to the origin, giving the same plan.
        Piano.Ricerca daQui = new Piano.Ricerca(muro, TUTTO, 6, 0, 6, 4, 0, 0).daCella(0, 0, 0);
        assertTrue(daQui.avanza(Integer.MAX_VALUE));
        assertEquals(intero, testo(daQui.piano()));

        // Second Regole number is a node cap of 3: the search stops at 3 expanded nodes and
        // reports no plan.
        Piano.Ricerca corta = new Piano.Ricerca(muro, new Piano.Regole(8, 3, 3, 5, true, true, true), 0, 0, 0, 4, 0, 0);
        assertTrue(corta.avanza(100));
        assertEquals(3, corta.espansi());
        assertNull(corta.piano());
    }

    @Test
    void laChiaveTieneYDa2048InGiu() {
        // For x = z = 0 the key is y + 2048: -64 + 2048 = 1984.
        assertEquals(1984, Piano.chiave(0, -64, 0));
        // Adding 2^26 to x gives the same key, so x keeps only its low 26 bits.
        assertEquals(Piano.chiave(1, 0, 0), Piano.chiave(1 + (1 << 26), 0, 0));
    }
}
