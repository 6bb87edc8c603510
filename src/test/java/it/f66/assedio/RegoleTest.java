/*
 * Checks Assedio's static rule helpers one at a time, each with literal inputs and the output it
 * must give: protection by a region flag, doors and ladders, the cells ahead of a moving entity,
 * slicing by id, chunk marks, towers and void columns, collision heights, arrow cleanup, drying a
 * small pool, and the anger chase. No server runs. Lambdas supply block cells, and one World is
 * built in the test. The tests share no state.
 */
package it.f66.assedio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.util.BoundingBox;
import org.junit.jupiter.api.Test;

/** The siege's own rules, as the comments of Assedio give them. */
class RegoleTest {

    /**
     * A set flag decides alone: true gives unprotected even with 2, and false gives protected even
     * with 0. With no flag (null), only the second argument counts: 2 protects and 0 does not.
     */
    @Test
    void ilFlagDecideESenzaFlagRiparaOgniRegione() {
        assertTrue(Assedio.protettaWg(null, 2));
        assertFalse(Assedio.protettaWg(null, 0));
        assertFalse(Assedio.protettaWg(true, 2));
        assertTrue(Assedio.protettaWg(false, 0));
    }

    /**
     * In the five ladder cases checked, a true first argument makes the result follow the second.
     * A false first argument needs the second false and the third true.
     */
    @Test
    void porteDiLegnoEScaleUtili() {
        for (String porta : List.of("OAK_DOOR", "SPRUCE_TRAPDOOR", "OAK_FENCE_GATE")) assertTrue(Assedio.mobDoor(porta), porta);
        for (String no : List.of("IRON_DOOR", "IRON_TRAPDOOR", "OAK_PLANKS")) assertFalse(Assedio.mobDoor(no), no);
        assertTrue(Assedio.usefulLadder(true, true, false));
        assertFalse(Assedio.usefulLadder(true, false, true));
        assertTrue(Assedio.usefulLadder(false, false, true));
        assertFalse(Assedio.usefulLadder(false, true, true));
        assertFalse(Assedio.usefulLadder(false, false, false));
    }

    /**
     * The larger axis comes first, then the smaller, then the diagonal. For 3, -1 that gives x+1,
     * then z-1, then both. A component of 0.2 or 0.25 rounds to sign 0, so 0.2, 5 gives only z+1.
     * A gap of 0.0005 still stands, and one of 0.5 does not.
     */
    @Test
    void avantiPrimaLAsseMaggioreConUnaZonaMorta() {
        assertArrayEquals(new int[][] {{1, 0}, {0, -1}, {1, -1}}, Assedio.aheadOffsets(3, -1));
        assertArrayEquals(new int[][] {{0, -1}, {-1, 0}, {-1, -1}}, Assedio.aheadOffsets(-1, -3));
        assertArrayEquals(new int[][] {{0, 1}}, Assedio.aheadOffsets(0.2, 5));
        assertEquals(0, Assedio.sign(0.25));
        assertEquals(-1, Assedio.sign(-0.4));
        assertTrue(Assedio.standsOn(64.5, 64.4995));
        assertFalse(Assedio.standsOn(65, 64.5));
    }

    /**
     * With hash -7 and 4 slices the expected slice is 1. Java's -7 % 4 would give -3, which is not
     * a valid index.
     */
    @Test
    void ogniIdHaLaSuaFettaAncheConHashNegativo() {
        UUID meno7 = new UUID(0, 0xFFFFFFF9L);
        assertEquals(-7, meno7.hashCode());
        assertEquals(1, Assedio.fettaDi(meno7, 4));
    }

    /**
     * Adding a mark that is present, or removing one that is absent, returns the very same array.
     * A removal keeps the other marks in their order.
     */
    @Test
    void leMarcheDelChunkSiAggiungonoESiTolgono() {
        assertEquals(508145, Assedio.localKey(-1, -64, 17));
        int[] vuote = {};
        int[] una = Assedio.toggle(vuote, 7, true);
        assertArrayEquals(new int[] {7}, una);
        assertSame(una, Assedio.toggle(una, 7, true));
        assertSame(vuote, Assedio.toggle(vuote, 7, false));
        assertArrayEquals(new int[] {3, 9}, Assedio.toggle(new int[] {3, 7, 9}, 7, false));
    }

    /**
     * From 0 64 0, a point 3 blocks off on both horizontal axes and 2 higher continues the tower.
     * One block lower, or 4 off on x, does not. A first value of 30001 against 30000 ends it.
     */
    @Test
    void torreEVuoto() {
        assertTrue(Assedio.towerContinues(1000, 30_000, 0, 64, 0, 3, 66, -3));
        assertFalse(Assedio.towerContinues(1000, 30_000, 0, 64, 0, 0, 63, 0));
        assertFalse(Assedio.towerContinues(1000, 30_000, 0, 64, 0, 4, 66, 0));
        assertFalse(Assedio.towerContinues(30_001, 30_000, 0, 64, 0, 0, 65, 0));
        assertTrue(Assedio.restsOn(65, 65.05) && !Assedio.restsOn(65, 65.1));
        assertTrue(Assedio.voidColumn(new int[] {Assedio.EMPTY, Assedio.EMPTY, Assedio.EMPTY}));
        assertFalse(Assedio.voidColumn(new int[] {Assedio.EMPTY, Assedio.SOLID, Assedio.LIQUID}));
        assertTrue(Assedio.voidColumn(new int[] {Assedio.EMPTY, Assedio.LIQUID, Assedio.SOLID}));
        assertTrue(Assedio.voidColumn(new int[0]));
    }

    /** A player on a chest (top at 0.875) rests on it; a little higher he is in mid-air; a torch never counts. */
    @Test
    void laFormaDelBloccoDecideSeSiPoggia() {
        World mondo = new World("prova", World.Environment.NORMAL);
        Block cassa = mondo.getBlockAt(0, 64, 0), accanto = mondo.getBlockAt(1, 64, 0), torcia = mondo.getBlockAt(1, 65, 0);
        cassa.setType(Material.CHEST);
        accanto.setType(Material.STONE);
        torcia.setType(Material.TORCH);
        assertEquals(0.875, Assedio.collisionTop(cassa));
        assertEquals(0.0, Assedio.collisionTop(torcia));
        // The bottom at 64.875 sits on the chest's collision top of 0.875 above y 64. The x and z
        // from 0.2 to 0.8 keep the box over that block.
        BoundingBox suCassa = new BoundingBox(0.2, 64.875, 0.2, 0.8, 66.675, 0.8);
        assertEquals(Assedio.PLACE_FREE, Assedio.placeVerdict(suCassa, accanto, 3));
        // Raised by 0.2, the box's bottom is at 65.075, above the chest top, so against the stone
        // the verdict turns to airborne.
        assertEquals(Assedio.PLACE_AIRBORNE, Assedio.placeVerdict(suCassa.clone().shift(0, 0.2, 0), accanto, 3));
        assertEquals(Assedio.PLACE_FREE, Assedio.placeVerdict(suCassa.clone().shift(0, 0.2, 0), torcia, 3));
    }

    @Test
    void soloFrecceConficcateVecchieESenzaNomeSeRichiesto() {
        assertTrue(Assedio.frecciaDaPulire(true, false, true, 200, 100, false));
        assertFalse(Assedio.frecciaDaPulire(false, false, false, 200, 100, false));
        assertFalse(Assedio.frecciaDaPulire(true, true, false, 200, 100, false));
        assertFalse(Assedio.frecciaDaPulire(true, false, false, 99, 100, false));
        assertFalse(Assedio.frecciaDaPulire(true, false, true, 200, 100, true));
    }

    /** Sources along x from 0 (0 = other, 1 = source, 2 = flowing). */
    private static Assedio.Cells fila(int... tipi) {
        // Any cell outside the row at y 0 and z 0, or past either end of the list, reads
        // CELL_OTHER, so a pool can't spread beyond the given list.
        return (x, y, z) -> y == 0 && z == 0 && x >= 0 && x < tipi.length ? tipi[x] : Assedio.CELL_OTHER;
    }

    /**
     * Three sources and one flowing cell dry to 3 cells when the limit is 3. A limit of 2, a pool
     * with no flowing cell, or a start on an other cell each gives null.
     */
    @Test
    void siAsciugaSoloUnaPozzaPiccolaCheScorre() {
        assertEquals(3, Assedio.poolToDry(0, 0, 0, fila(1, 1, 1, 2), 3).size());
        assertNull(Assedio.poolToDry(0, 0, 0, fila(1, 1, 1, 2), 2));
        assertNull(Assedio.poolToDry(0, 0, 0, fila(1, 1, 1), 3));
        assertNull(Assedio.poolToDry(0, 0, 0, fila(0, 1, 2), 3));
    }

    /**
     * The supplier is read again on every run, so only the first call moves. Zero ticks left,
     * another player, or a missing entry each stops the chase.
     */
    @Test
    void ilRancoreSiControllaAOgniPasso() {
        UUID ivo = UUID.randomUUID();
        Assedio.Anger rancore = new Assedio.Anger();
        rancore.player = ivo;
        rancore.ticksLeft = 4;
        Map<String, Assedio.Anger> chi = new java.util.HashMap<>(Map.of("mucca", rancore));
        AtomicInteger mosse = new AtomicInteger();
        Runnable insegue = Assedio.inseguimento(() -> chi.get("mucca"), ivo, mosse::incrementAndGet);
        insegue.run();
        rancore.ticksLeft = 0;
        insegue.run();
        rancore.ticksLeft = 4;
        rancore.player = UUID.randomUUID();
        insegue.run();
        chi.clear();
        insegue.run();
        assertEquals(1, mosse.get());
    }
}
