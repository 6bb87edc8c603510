/*
 * Checks visible game effects of the plugin, one scene per test, on a single server shared by the
 * whole class. PER_CLASS lets the `@BeforeAll` and `@AfterAll` methods be instance methods that
 * set and close the shared `banco`. Because the server is shared, each scene sits at its own x
 * range (about 100, 300, 500, 700, 900 and 1100) so that mobs and blocks from one scene do not
 * reach another. Entities made through `nasce` and `freccia` are recorded and removed after each
 * test. Players who join stay until the class ends.
 */
package it.f66.assedio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import finto.Giocatore;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Trident;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 11 to 16: burning arrows, animals that fight back, buckets, cleanup, towers and gravity. One scene each. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EffettiTest {

    Banco banco;
    World mondo;
    /**
     * Filled by `nasce` and `freccia` and emptied by `sgombra`; entities made any other way are
     * not tracked.
     */
    final List<Entity> spawnati = new ArrayList<>();

    /**
     * The temporary folder is injected once for the class, so all tests share one server folder.
     */
    @BeforeAll
    void avvia(@TempDir Path cartella) throws Exception {
        // Extra settings: bucket water dries after 1 s, and cleanup runs every 10 s with a warning
        // 5 s ahead, announced to players. With a minimum age of 0 s, items of any age are
        // removed.
        banco = Mano.avvia(cartella, """
                buckets: {seconds-before-drying: 1}
                cleanup: {interval-seconds: 10, warn-seconds: 5, announce: true, min-age-seconds: 0}
                """);
        mondo = banco.mondo();
    }

    @AfterAll
    void chiudi() {
        banco.close();
    }

    /**
     * Removing the tracked mobs after each test keeps them from targeting or hitting players in a
     * later scene.
     */
    @AfterEach
    void sgombra() {
        spawnati.forEach(Entity::remove);
    }

    private Giocatore giocatore(String nome, double x, double y, double z) {
        Giocatore g = banco.entra(nome);
        g.teleport(new Location(mondo, x, y, z));
        return g;
    }

    /**
     * The caller chooses T. The cast is unchecked, so a mismatch only fails as a
     * ClassCastException where the result is used.
     */
    @SuppressWarnings("unchecked")
    private <T extends Entity> T nasce(EntityType tipo, double x, double y, double z) {
        Entity e = mondo.spawnEntity(new Location(mondo, x, y, z), tipo);
        spawnati.add(e);
        return (T) e;
    }

    private AbstractArrow freccia(Class<? extends AbstractArrow> tipo, Location dove, Entity tiratore) {
        // The shooter is cast to Mob, so `tiratore` must be a mob; passing a player would throw.
        AbstractArrow f = mondo.spawn(dove, tipo, a -> a.setShooter((Mob) tiratore));
        spawnati.add(f);
        return f;
    }

    /** Job 11: a skeleton's arrow sets Gino on fire, a zombie's does not; on the surface the fire is shorter, in a truce none. */
    @Test
    void leFrecceDegliScheletriIncendiano() {
        Giocatore gino = giocatore("Gino", 100.5, 64, 0.5);
        Entity scheletro = nasce(EntityType.SKELETON, 110.5, 64, 0.5), zombie = nasce(EntityType.ZOMBIE, 110.5, 64, 3.5);
        // A zombie-shot arrow must leave 0 fire ticks; only the skeleton's arrow sets fire, for
        // 100 ticks, which is 5 s at 20 ticks per second.
        gino.damage(1, freccia(AbstractArrow.class, gino.getLocation(), zombie));
        assertEquals(0, gino.getFireTicks());
        gino.damage(1, freccia(AbstractArrow.class, gino.getLocation(), scheletro));
        assertEquals(100, gino.getFireTicks());

        // Fire is reset before each shot, so each assertion measures only the arrow just fired.
        gino.setFireTicks(0);
        // With this metadata flag the same arrow gives 80 ticks instead of 100.
        gino.setMetadata("weyland-superficie", new FixedMetadataValue(banco.plugin, true));
        gino.damage(1, freccia(AbstractArrow.class, gino.getLocation(), scheletro));
        assertEquals(80, gino.getFireTicks());
        gino.setFireTicks(0);
        // The surface flag is still set here, so a truce gives no fire even on the surface.
        gino.setMetadata("weyland-tregua", new FixedMetadataValue(banco.plugin, 1));
        gino.damage(1, freccia(AbstractArrow.class, gino.getLocation(), scheletro));
        assertEquals(0, gino.getFireTicks());
    }

    /** Job 12: the cow Ivo hits, and the grown untamed animals around it, go for him and hit back; a villager too,
     *  and his dog does not defend him against it. */
    @Test
    void animaliEAbitantiReagiscono() {
        Giocatore ivo = giocatore("Ivo", 300.5, 64, 0.5);
        Mob mucca = nasce(EntityType.COW, 303.5, 64, 0.5), amica = nasce(EntityType.COW, 306.5, 64, 3.5);
        Mob vitello = nasce(EntityType.COW, 306.5, 64, -2.5), cane = nasce(EntityType.WOLF, 304.5, 64, -4.5);
        ((Ageable) vitello).setBaby();
        ((Tameable) cane).setTamed(true);
        // Hitting one cow also turns the grown cow nearby against Ivo. The calf and the tamed wolf
        // keep no target.
        mucca.damage(1, ivo);
        assertEquals(ivo, mucca.getTarget());
        assertEquals(ivo, amica.getTarget());
        assertNull(vitello.getTarget());
        assertNull(cane.getTarget());
        // After 60 ticks (3 s) of being hit back, Ivo's health must be at most 16.
        banco.ticks(60);
        assertTrue(ivo.getHealth() <= 16, "health " + ivo.getHealth());

        Mob abitante = nasce(EntityType.VILLAGER, 300.5, 64, 8.5);
        abitante.damage(1, ivo);
        assertEquals(ivo, abitante.getTarget());
        // This event imitates the dog defending its owner against the villager; the plugin must
        // cancel it.
        EntityTargetLivingEntityEvent difende = new EntityTargetLivingEntityEvent(cane, abitante,
                EntityTargetEvent.TargetReason.TARGET_ATTACKED_OWNER);
        banco.server.getPluginManager().callEvent(difende);
        assertTrue(difende.isCancelled());
    }

    /** Job 13: the water Lia empties dries up after a second; in an unloaded chunk it is left alone. */
    @Test
    void iSecchiSiAsciugano() {
        Giocatore lia = giocatore("Lia", 500.5, 64, 0.5);
        Block qui = mondo.getBlockAt(502, 64, 0);
        Mano.svuota(lia, qui);
        // The second pour is at x 3000, in chunk 3000 >> 4 = 187, which is then unloaded.
        Mano.svuota(lia, mondo.getBlockAt(3000, 64, 0));
        assertTrue(mondo.unloadChunk(3000 >> 4, 0));
        // 30 ticks is 1.5 s, past the 1 s drying time. Only the water in the loaded chunk turns
        // back to air.
        banco.ticks(30);
        assertEquals(Material.AIR, qui.getType());
        assertEquals(Material.WATER, mondo.tipo(3000, 64, 0));
    }

    /** Job 14: Marco is warned, then the item and the stuck arrow are removed; the trident stays. */
    @Test
    void puliziaDiOggettiEFrecce() {
        giocatore("Marco", 700.5, 64, 0.5);
        int segno = banco.segno();
        Item roba = mondo.dropItem(new Location(mondo, 701.5, 64, 0.5), new ItemStack(Material.DIRT));
        Entity tiratore = nasce(EntityType.SKELETON, 720.5, 64, 0.5);
        // Both projectiles start at y 66, above the ground. The assertions then require them to be
        // stuck in a block.
        AbstractArrow freccia = freccia(AbstractArrow.class, new Location(mondo, 702.5, 66, 0.5), tiratore);
        AbstractArrow tridente = freccia(Trident.class, new Location(mondo, 703.5, 66, 0.5), tiratore);
        // The loop runs at most 250 ticks (12.5 s), enough for one 10 s cleanup run. It stops as
        // soon as the removal message appears.
        for (int t = 0; t < 250 && !banco.da(segno).contains("[Marco] Cleanup: removed"); t++) banco.ticks(1);
        String visto = banco.da(segno);
        assertTrue(visto.contains("[Marco] Items on the ground and stuck arrows older than 0 s are removed in 5 s."), visto);
        assertTrue(visto.contains("[Marco] Cleanup: removed"), visto);
        assertTrue(freccia.isInBlock() && !freccia.isValid() && !roba.isValid());
        assertTrue(tridente.isInBlock() && tridente.isValid());
    }

    /** Job 15: a third block under Nino's feet, a block placed in mid-air, and one over the void from the edge are refused. */
    @Test
    void torriEPosePericoloseRifiutate() {
        // Nino steps up after each placed block, at 64.3 and then 65.3. The third block under his
        // feet, at y 66, is refused.
        Giocatore nino = giocatore("Nino", 900.5, 64.3, 0.5);
        assertTrue(Mano.posa(nino, mondo.getBlockAt(900, 64, 0), Material.DIRT));
        nino.teleport(new Location(mondo, 900.5, 65.3, 0.5));
        assertTrue(Mano.posa(nino, mondo.getBlockAt(900, 65, 0), Material.DIRT));
        nino.teleport(new Location(mondo, 900.5, 66.3, 0.5));
        int segno = banco.segno();
        assertFalse(Mano.posa(nino, mondo.getBlockAt(900, 66, 0), Material.DIRT));
        assertTrue(banco.da(segno).contains("[Nino] You can't tower up under your feet any higher."));

        Giocatore olga = giocatore("Olga", 950.5, 70, 0.5);
        // Olga stands in the air at y 70. The block diagonally below her has nothing to rest on
        // and gets the same refusal.
        assertFalse(Mano.posa(olga, mondo.getBlockAt(951, 69, 0), Material.DIRT));
        assertTrue(banco.da(segno).contains("[Olga] You can't tower up under your feet any higher."));

        // The obsidian column at x 980 forms an edge. Pia at x 981.1 reaches past it, over empty
        // space, and the block must stay air.
        for (int y = 64; y < 70; y++) mondo.getBlockAt(980, y, 0).setType(Material.OBSIDIAN);
        Giocatore pia = giocatore("Pia", 981.1, 70, 0.5);
        assertFalse(Mano.posa(pia, mondo.getBlockAt(981, 69, 0), Material.DIRT));
        assertTrue(banco.da(segno).contains("[Pia] You can't place blocks over the void from the edge."));
        assertEquals(Material.AIR, mondo.getBlockAt(981, 69, 0).getType());
    }

    /** Job 16: sand Quinto places in mid-air falls, and so does his sand when the dirt under it is broken;
     *  the world's own sand stays. */
    @Test
    void laSabbiaPosataCade() {
        Giocatore quinto = giocatore("Quinto", 1100.5, 64, 0.5);
        // Sand placed at y 66 must end up at y 64, while sand set directly on the world at x 1104
        // must stay where it is.
        assertTrue(Mano.posa(quinto, mondo.getBlockAt(1102, 66, 0), Material.SAND));
        mondo.getBlockAt(1104, 66, 0).setType(Material.SAND);
        assertTrue(Mano.posa(quinto, mondo.getBlockAt(1106, 64, 0), Material.DIRT));
        assertTrue(Mano.posa(quinto, mondo.getBlockAt(1106, 65, 0), Material.SAND));
        Block terra = mondo.getBlockAt(1106, 64, 0);
        // Firing the break event does not remove the block, so the dirt is set to air by hand. The
        // player's sand above it can then fall into y 64.
        banco.server.getPluginManager().callEvent(new BlockBreakEvent(terra, quinto));
        terra.setType(Material.AIR);
        // 40 ticks (2 s) give the falling sand time to land before the checks.
        banco.ticks(40);
        assertEquals(Material.AIR, mondo.getBlockAt(1102, 66, 0).getType());
        assertEquals(Material.SAND, mondo.getBlockAt(1102, 64, 0).getType());
        assertEquals(Material.SAND, mondo.getBlockAt(1104, 66, 0).getType());
        assertEquals(Material.SAND, mondo.getBlockAt(1106, 64, 0).getType());
    }
}
