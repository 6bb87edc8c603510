/*
 * Tests death chests on a fresh fake server per test. A player is made to die with set items, then
 * the test checks where the chest block lands, what it holds, the messages sent, expiry and
 * downtime handling, and the grab-all slot for the owner and for others.
 */
package it.f66.assedio;

import static it.f66.assedio.AiutiMorte.cassa;
import static it.f66.assedio.AiutiMorte.dentro;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import finto.Giocatore;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Chest;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 20 and 21: death chests, their expiry and the grab-all button. */
class CasseTest {

    /**
     * JUnit gives each test method its own folder, so no chests.yml carries over between tests.
     * Only ilTempoASpentoNonConta restarts a server on the same folder.
     */
    @TempDir
    Path cartella;

    /**
     * Puts the player at the centre of the block one above World.SUOLO, the feet block the tests
     * expect at y 64. It fills the inventory, then setting health to 0 triggers the plugin's death
     * handling.
     */
    private static Giocatore muore(Banco banco, String nome, int x, int z, ItemStack... roba) {
        Giocatore g = banco.entra(nome);
        g.teleport(new Location(banco.mondo(), x + 0.5, World.SUOLO + 1, z + 0.5));
        for (ItemStack i : roba) g.getInventory().addItem(i);
        g.setHealth(0);
        return g;
    }

    /**
     * Opens the chest's inventory as if by clicking it. The cast fails if the block at the chest's
     * coordinates is no longer a chest.
     */
    private static void apre(Banco banco, Giocatore g, Assedio.DeathChest c) {
        g.openInventory(((Chest) banco.mondo().getBlockAt(c.x, c.y, c.z).getState()).getInventory());
    }

    /** Job 20: the drops go into a chest at the death spot, with a message, and the chest expires. */
    @Test
    void iDropFinisconoInUnaCassaCheScade() throws Exception {
        // Try-with-resources shuts the server down even when an assertion fails.
        try (Banco banco = Banco.avvia(cartella)) {
            int segno = banco.segno();
            Giocatore alice = muore(banco, "Alice", 0, 0, new ItemStack(Material.BREAD, 5), new ItemStack(Material.IRON_SWORD));
            assertTrue(banco.da(segno).contains("[Alice] Your items are in a chest at 0 64 0 (world). It vanishes in 15 min."));
            Assedio.DeathChest c = cassa(banco);
            assertEquals(Material.CHEST, banco.mondo().getBlockAt(0, 64, 0).getType());
            // Items keep the order they were added in: bread in slot 0, the sword in slot 1.
            assertEquals(new ItemStack(Material.BREAD, 5), dentro(banco, c).getItem(0));
            assertEquals(new ItemStack(Material.IRON_SWORD), dentro(banco, c).getItem(1));
            // No dropped item entities remain: everything went into the chest.
            assertTrue(banco.mondo().getEntitiesByClass(Item.class).isEmpty());

            // Quindici minuti dopo (la scadenza si porta indietro): il giro delle scadenze la toglie.
            banco.plugin.chests.fissa(c, System.currentTimeMillis() - 1);
            segno = banco.segno();
            // 601 ticks is enough for the expiry round to run at least once, as the test expects.
            banco.ticks(601);
            assertEquals(Material.AIR, banco.mondo().getBlockAt(0, 64, 0).getType());
            // The chest must be gone from the plugin's registry too, not only from the world.
            assertTrue(banco.plugin.chests.vuoto());
            assertTrue(banco.da(segno).contains("[Alice] Your death chest at 0 64 0 (world) has expired."));
        }
    }

    /** The time the server is off does not count: expiries move on by the downtime at start. */
    @Test
    void ilTempoASpentoNonConta() throws Exception {
        File casse = cartella.resolve("plugins/Assedio/chests.yml").toFile();
        try (Banco banco = Banco.avvia(cartella)) {
            muore(banco, "Bruno", 0, 0, new ItemStack(Material.BREAD));
            muore(banco, "Carlo", 5, 5, new ItemStack(Material.BREAD));
        }
        // Spento dieci minuti: la cassa scaduta da un minuto torna valida, quella da undici no.
        long ora = System.currentTimeMillis();
        // c0 is Bruno's chest at 0,0 and c1 Carlo's. With battito ten minutes back, c0 moves from
        // one minute expired to nine minutes ahead. c1 moves from eleven minutes expired to one
        // minute expired, so the first round removes it.
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(casse);
        yml.set("c0.expires", ora - 60_000);
        yml.set("c1.expires", ora - 11 * 60_000);
        yml.set("battito", ora - 10 * 60_000);
        yml.save(casse);
        try (Banco banco = Banco.avvia(cartella)) {
            assertTrue(banco.uscita().contains("[Assedio] the server was off 10 min: chest expiries moved on by as much"));
            banco.ticks(601);
            // cassa throws unless exactly one chest is left, and the x of 0 shows it is Bruno's.
            Assedio.DeathChest resta = cassa(banco);
            assertEquals(0, resta.x);
            assertTrue(resta.expires > ora);
        }
    }

    /** Where the chest goes: up the column first, then the square around. */
    @Test
    void dovePosareLaCassa() throws Exception {
        try (Banco banco = Banco.avvia(cartella)) {
            World w = banco.mondo();
            // Piedi occupati: il primo posto libero della colonna, salendo.
            w.getBlockAt(10, 64, 10).setType(Material.STONE);
            // Stone fills the feet block at 10,64,10, so the chest goes one higher, to 65.
            muore(banco, "Dario", 10, 10, new ItemStack(Material.BREAD));
            assertEquals(Material.CHEST, w.getBlockAt(10, 65, 10).getType());
            // Colonna piena da 56 a 72: il quadrato 5x5 alla quota della morte.
            for (int y = 56; y <= 72; y++) w.getBlockAt(20, y, 20).setType(Material.STONE);
            // The column is full from 56 to 72, so the 5x5 square at y 64 is searched. The first
            // free spot the test expects is its corner, 18,64,18.
            muore(banco, "Ezio", 20, 20, new ItemStack(Material.BREAD));
            assertEquals(Material.CHEST, w.getBlockAt(18, 64, 18).getType());
        }
    }

    /** More than 27 stacks take a double chest; with no side free the rest falls on top. */
    @Test
    void oltreVentisetteMucchi() throws Exception {
        try (Banco banco = Banco.avvia(cartella)) {
            World w = banco.mondo();
            // 64 × 30 bread makes 30 full stacks, more than a single chest's 27 slots, so a second
            // half is placed at 31,64,30.
            muore(banco, "Gino", 30, 30, new ItemStack(Material.BREAD, 64 * 30));
            assertEquals(Material.CHEST, w.getBlockAt(31, 64, 30).getType());
            Inventory doppia = ((Chest) w.getBlockAt(30, 64, 30).getState()).getInventory();
            // The double chest has 54 slots, and 30 of them are filled.
            assertEquals(54, doppia.getSize());
            assertEquals(30, java.util.Arrays.stream(doppia.getContents()).filter(i -> i != null).count());

            // Stone on all four sides of 60,64,60 leaves no room for a second half.
            for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) w.getBlockAt(60 + d[0], 64, 60 + d[1]).setType(Material.STONE);
            muore(banco, "Ilio", 60, 60, new ItemStack(Material.BREAD, 64 * 30));
            // The single chest takes 27 stacks, and the other 3 are dropped as items one block
            // above, at y 65.
            assertEquals(27, java.util.Arrays.stream(dentro(banco, banco.plugin.chests.trova("world", 60, 64, 60)).getContents())
                    .filter(i -> i != null).count());
            List<Item> sopra = w.getEntitiesByClass(Item.class).stream().filter(i -> i.getLocation().getBlockY() == 65).toList();
            assertEquals(3, sopra.size());
        }
    }

    /** Job 21: one click on the button moves everything to the owner, armour back on. */
    @Test
    void prendiTuttoRimetteLArmatura() throws Exception {
        try (Banco banco = Banco.avvia(cartella)) {
            Giocatore rita = banco.entra("Rita");
            // In a player inventory, slot 39 is the helmet slot.
            rita.getInventory().setItem(39, new ItemStack(Material.IRON_HELMET));
            rita.getInventory().addItem(new ItemStack(Material.BREAD, 5));
            rita.setHealth(0);
            // 21 ticks pass after the death before the chest is looked up.
            banco.ticks(21);
            Assedio.DeathChest c = cassa(banco);
            apre(banco, rita, c);
            // Slot 26, the last slot of a single chest, holds the item that isGrab recognises as
            // the grab-all button.
            assertTrue(banco.plugin.isGrab(dentro(banco, c).getItem(26)));
            int segno = banco.segno();
            rita.clicca(26, ClickType.LEFT);
            banco.ticks(1);
            // The owner gets the helmet worn again in slot 39, not just put in the inventory.
            assertEquals(new ItemStack(Material.IRON_HELMET), rita.getInventory().getItem(39));
            assertTrue(java.util.Arrays.asList(rita.getInventory().getContents()).contains(new ItemStack(Material.BREAD, 5)));
            // Taking everything empties the chest, so both the block and its registry entry go.
            assertEquals(Material.AIR, banco.mondo().getBlockAt(c.x, c.y, c.z).getType());
            assertTrue(banco.plugin.chests.vuoto());
            assertTrue(banco.da(segno).contains("[Rita] You took everything."));
        }
    }

    /** Someone else grabbing gets no armour put on; a chest closed without grabbing loses the button. */
    @Test
    void prendiTuttoDiUnAltroEChiusura() throws Exception {
        try (Banco banco = Banco.avvia(cartella)) {
            muore(banco, "Tino", 0, 0, new ItemStack(Material.IRON_HELMET));
            Giocatore ugo = banco.entra("Ugo");
            Assedio.DeathChest c = cassa(banco);
            apre(banco, ugo, c);
            // Closing without grabbing clears slot 26, while the helmet stays in slot 0.
            ugo.closeInventory();
            assertNull(dentro(banco, c).getItem(26));
            assertEquals(new ItemStack(Material.IRON_HELMET), dentro(banco, c).getItem(0));

            apre(banco, ugo, c);
            int segno = banco.segno();
            // Clicking slot 26 after reopening still takes everything, so the button is back once
            // the chest is opened again.
            ugo.clicca(26, ClickType.LEFT);
            banco.ticks(1);
            assertTrue(banco.da(segno).contains("[Ugo] You took everything from Tino's chest."));
            // A player who is not the owner gets nothing put on: the helmet lands in inventory
            // slot 0 instead.
            assertNull(ugo.getInventory().getItem(39));
            assertEquals(new ItemStack(Material.IRON_HELMET), ugo.getInventory().getItem(0));
            assertNotEquals(Material.CHEST, banco.mondo().getBlockAt(c.x, c.y, c.z).getType());
        }
    }
}
