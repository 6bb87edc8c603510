/*
 * Integration tests for WorldGuard regions and the 'assedio' flag against one server shared by
 * both tests. Per-class lifecycle makes the @BeforeAll setup an instance method, and banco and
 * mondo persist between tests. Regions are defined by console commands at x -10..10 and 300..330,
 * so the two tests touch separate ground in either order. Checks cover block damage, death chests,
 * water drying and placed sand, then the flag switched to deny and allow.
 */
package it.f66.assedio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import finto.Giocatore;
import java.nio.file.Path;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mob;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/** Job 17: WorldGuard regions, and their flag 'assedio', shelter players and blocks from the siege. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RegioniTest {

    Banco banco;
    World mondo;

    @BeforeAll
    void avvia(@TempDir Path cartella) throws Exception {
        // Water dries after one second, so the 30-tick waits below span it at 20 ticks a second.
        banco = Mano.avvia(cartella, "buckets: {seconds-before-drying: 1}\ndowned: {enabled: false}\n");
        mondo = banco.mondo();
    }

    @AfterAll
    void chiudi() {
        banco.close();
    }

    /** In region 'casa' the zombie does not bite Alice's hut, and her death leaves no chest: her things stay on the ground. */
    @Test
    void nellaRegioneNienteAssedioNeCassa() {
        banco.console("rg define casa -10 0 -10 10 100 10");
        // A 3×3×3 dirt hut with an obsidian roof at y 66.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) for (int y = 64; y <= 66; y++)
            mondo.getBlockAt(x, y, z).setType(y == 66 ? Material.OBSIDIAN : Material.DIRT);
        // Clears the centre column at y 64..65 for Alice to stand in.
        mondo.getBlockAt(0, 64, 0).setType(Material.AIR);
        mondo.getBlockAt(0, 65, 0).setType(Material.AIR);
        Giocatore alice = banco.entra("Alice");
        // Just outside the hut's x 1 wall, and aimed at Alice.
        Mob zombie = (Mob) mondo.spawnEntity(new Location(mondo, 2.5, 64, 0.5), EntityType.ZOMBIE);
        zombie.setTarget(alice);
        int segno = banco.segno();
        banco.ticks(100);
        assertFalse(banco.da(segno).contains("block damage"), banco.da(segno));
        // The wall block between zombie and Alice is still dirt.
        assertEquals(Material.DIRT, mondo.getBlockAt(1, 65, 0).getType());
        zombie.remove();

        alice.getInventory().addItem(new ItemStack(Material.COBBLESTONE, 5));
        alice.damage(100);
        assertTrue(banco.da(segno).contains("[Alice] Protected area, no death chest: your items are on the ground."));
        // The five cobblestone lie on the ground as one item entity.
        assertEquals(1, mondo.getEntitiesByClass(Item.class).stream().filter(i -> i.getItemStack().getType() == Material.COBBLESTONE).count());
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) for (int y = 62; y <= 67; y++)
            assertFalse(mondo.getBlockAt(x, y, z).getType() == Material.CHEST);
    }

    /** In region 'campo' the water stays, a pillar of three goes up and placed sand floats; the flag on deny shelters too, on allow water dries. */
    @Test
    void laRegioneRiparaIBlocchiFinCheIlFlagLoConsente() {
        banco.console("rg define campo 300 0 -10 330 100 10");
        Giocatore lia = banco.entra("Lia");
        // y + 0.3 keeps her standing above each block as it is placed under her feet.
        lia.teleport(new Location(mondo, 310.5, 64.3, 0.5));
        Block acqua = mondo.getBlockAt(305, 64, 0);
        Mano.svuota(lia, acqua);
        for (int y = 64; y <= 66; y++) {
            lia.teleport(new Location(mondo, 310.5, y + 0.3, 0.5));
            assertTrue(Mano.posa(lia, mondo.getBlockAt(310, y, 0), Material.DIRT));
        }
        // Placed at y 66 in open air, with nothing under it.
        assertTrue(Mano.posa(lia, mondo.getBlockAt(315, 66, 0), Material.SAND));
        banco.ticks(30);
        assertEquals(Material.WATER, acqua.getType());
        assertEquals(Material.SAND, mondo.getBlockAt(315, 66, 0).getType());

        banco.console("rg flag campo assedio deny");
        // deny also counts as protected.
        assertTrue(banco.plugin.protetta(acqua.getLocation()));
        banco.console("rg flag campo assedio allow");
        // Pours again because the water was checked before the flag changed; under allow it dries.
        Mano.svuota(lia, acqua);
        banco.ticks(30);
        assertEquals(Material.AIR, acqua.getType());
    }
}
