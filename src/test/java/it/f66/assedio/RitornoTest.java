package it.f66.assedio;

import static it.f66.assedio.Ritorno.ALTRO;
import static it.f66.assedio.Ritorno.LAVA;
import static it.f66.assedio.Ritorno.LIBERO;
import static it.f66.assedio.Ritorno.NESSUNA;
import static it.f66.assedio.Ritorno.PAVIMENTO;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import finto.Giocatore;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The return after death (job 23) and its rules: what a safe spot is, how the height is searched,
 * the trail and the choice of a footprint, directions and the /back names.
 */
class RitornoTest {

    /** Ground below y 0, air above, and the cells set by hand. */
    private final Map<String, Integer> celle = new HashMap<>();
    private final Ritorno.Celle mondo = (x, y, z) -> celle.getOrDefault(x + "," + y + "," + z, y < 0 ? PAVIMENTO : LIBERO);

    private void metti(int x, int y, int z, int tipo) {
        celle.put(x + "," + y + "," + z, tipo);
    }

    @TempDir
    Path cartella;

    /** Dies of that cause at 0 64 0, then types /back once it is ready; how far from the death he lands. */
    private static double torna(Banco banco, String nome, boolean mob) throws InterruptedException {
        Giocatore g = banco.entra(nome);
        if (mob) g.damage(40, AiutiMorte.mob(banco, EntityType.ZOMBIE, 3, 0));
        else g.setHealth(0);
        int segno = banco.segno();
        assertTrue(AiutiMorte.aspetta(banco, () -> banco.da(segno).contains("[" + nome + "] /back takes you to a safe spot near where you died.")));
        banco.digita(g, "/back");
        banco.ticks(2);
        assertTrue(banco.da(segno).contains("[" + nome + "] You are back near where you died."));
        assertEquals(64, g.getLocation().getY());
        return Math.hypot(g.getLocation().getX() - 0.5, g.getLocation().getZ() - 0.5);
    }

    /** Job 23: after a death /back leads to a safe spot near it, farther for a mob's kill than for the environment's. */
    @Test
    void backVicinoAllaMorte() throws Exception {
        try (Banco banco = Banco.avvia(cartella)) {
            AiutiMorte.imposta(banco, "downed.enabled", false, "back.environment-min", 20, "back.environment-max", 30,
                    "back.mob-min", 60, "back.mob-max", 70);
            double ambiente = torna(banco, "Alice", false);
            double mob = torna(banco, "Bruno", true);
            assertTrue(ambiente >= 19 && ambiente <= 31, "" + ambiente);
            assertTrue(mob >= 59 && mob <= 71, "" + mob);
        }
    }

    /** Two free cells over a floor; lava over the head or beside (not diagonal) refuses the spot. */
    @Test
    void postoSicuro() {
        assertTrue(Ritorno.sicuro(mondo, 0, 0, 0));
        metti(0, 2, 0, ALTRO);
        metti(1, 1, 1, LAVA);
        assertTrue(Ritorno.sicuro(mondo, 0, 0, 0));
        metti(0, 2, 0, LAVA);
        assertFalse(Ritorno.sicuro(mondo, 0, 0, 0));
        metti(0, 2, 0, LIBERO);
        metti(-1, -1, 0, LAVA);
        assertFalse(Ritorno.sicuro(mondo, 0, 0, 0));
        assertFalse(Ritorno.sicuro(mondo, 5, 1, 5));
        metti(7, 0, 7, ALTRO);
        assertFalse(Ritorno.sicuro(mondo, 7, 0, 7));
    }

    /** The nearest safe height, up before down at the same distance, within the ranges and the world. */
    @Test
    void quotaPiuVicina() {
        assertEquals(0, Ritorno.quota(mondo, 0, 5, 0, 8, 8, -64, 320));
        assertEquals(NESSUNA, Ritorno.quota(mondo, 0, 5, 0, 8, 4, -64, 320));
        metti(0, 2, 0, PAVIMENTO);
        assertEquals(3, Ritorno.quota(mondo, 0, 5, 0, 8, 8, -64, 320));
        metti(0, 6, 0, PAVIMENTO);
        assertEquals(7, Ritorno.quota(mondo, 0, 5, 0, 8, 8, -64, 320));
        // Floor and head must lie inside the world's height.
        assertEquals(NESSUNA, Ritorno.quota(mondo, 9, 0, 9, 0, 0, 0, 320));
        assertEquals(NESSUNA, Ritorno.quota(mondo, 9, 0, 9, 0, 0, -64, 1));
    }

    /** The worked example of orma: footprints 10, 20 and 30 blocks back along a line. */
    @Test
    void sceltaDellOrma() {
        UUID mondo = UUID.randomUUID();
        Ritorno.Orme orme = new Ritorno.Orme(8);
        assertEquals(-1, Ritorno.orma(orme, 0, 0, 0, 25, 12));
        for (int x : new int[] {30, 20, 10}) assertTrue(orme.segna(mondo, x, 0, 0, 8, 64));
        assertEquals(2, Ritorno.orma(orme, 0, 0, 0, 25, 12));
        assertEquals(1, Ritorno.orma(orme, 0, 0, 0, 15, 12));
        assertEquals(2, Ritorno.orma(orme, 0, 0, 0, 100, 12));
        assertEquals(-1, Ritorno.orma(orme, 0, 0, 0, 25, 40));
    }

    /** The trail: too short a step is no footprint; a long jump or another world starts it over; a full ring drops the oldest. */
    @Test
    void leOrme() {
        UUID mondo = UUID.randomUUID();
        Ritorno.Orme orme = new Ritorno.Orme(2);
        orme.segna(mondo, 0, 0, 0, 8, 64);
        assertFalse(orme.segna(mondo, 5, 0, 0, 8, 64));
        orme.segna(mondo, 10, 0, 0, 8, 64);
        orme.segna(mondo, 20, 0, 0, 8, 64);
        assertEquals(2, orme.quante());
        assertEquals(20, orme.x(0));
        assertEquals(10, orme.x(1));
        orme.segna(mondo, 200, 0, 0, 8, 64);
        assertEquals(1, orme.quante());
        orme.segna(UUID.randomUUID(), 202, 0, 0, 8, 64);
        assertEquals(1, orme.quante());
        assertEquals(202, orme.x(0));
    }

    /** Random spots fall on the ring between the two radii. */
    @Test
    void puntiSullAnello() {
        Random random = new Random(7);
        for (int i = 0; i < 200; i++) {
            int[] p = Ritorno.aCaso(random, 100, -50, 40, 60);
            double d = Math.hypot(p[0] - 100, p[1] + 50);
            assertTrue(d >= 39 && d <= 61, d + "");
        }
    }

    /** North is -Z, east +X; the side is seen from the player's yaw; /back by any of its names, namespace or not. */
    @Test
    void direzioniENomiDelBack() {
        assertEquals(0, Ritorno.cardinale(0, -10));
        assertEquals(2, Ritorno.cardinale(10, 0));
        assertEquals(5, Ritorno.cardinale(-10, 10));
        assertEquals(2, Ritorno.lato(0, -10, 0));
        assertEquals(0, Ritorno.lato(90, -10, 0));
        assertEquals(4, Ritorno.lato(0, 0, -10));
        assertTrue(Ritorno.comandoBack("/Essentials:Back home"));
        assertTrue(Ritorno.comandoBack("/ereturn"));
        assertFalse(Ritorno.comandoBack("/backpack"));
        assertFalse(Ritorno.comandoBack("back"));
        assertFalse(Ritorno.comandoBack(null));
    }
}
