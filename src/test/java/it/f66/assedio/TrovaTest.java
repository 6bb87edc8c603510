/*
 * Runs the plugin on a Banco server to check /ctrova, the notice after a death, and the compass
 * that points to the player's latest death chest. Each test gets a new Banco in avvia, with its
 * data in the JUnit temporary directory, and closes it in chiudi. Deaths go through muore. Replies
 * are read from the output after banco.segno(), and bussole filters the compass items out of an
 * inventory.
 */
package it.f66.assedio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import finto.Giocatore;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Chest;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.CompassMeta;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 24 and 25: /ctrova, the death notice, and the compass to the latest death chest. */
class TrovaTest {

    @TempDir
    Path cartella;
    Banco banco;

    @BeforeEach
    void avvia() throws Exception {
        // A new server for every test, so chests, waits and notice settings never carry over from
        // one test to the next.
        banco = Banco.avvia(cartella);
    }

    @AfterEach
    void chiudi() {
        banco.close();
    }

    /** Dies at x, 64, 0 with some bread and respawns at the spawn. */
    private void muore(Giocatore g, int x) {
        // The half-block offsets put the player in the centre of block x 64 0. That is where the
        // assertions below find his chest.
        g.teleport(new Location(banco.mondo(), x + 0.5, 64, 0.5));
        g.getInventory().addItem(new ItemStack(Material.BREAD));
        g.setHealth(0);
        // The assertions read chests and compasses only after these 22 ticks.
        banco.ticks(22);
    }

    private List<ItemStack> bussole(Giocatore g) {
        return Arrays.stream(g.getInventory().getContents()).filter(banco.plugin.bussola::eBussola).toList();
    }

    /** Job 24: /ctrova lists the chests with direction and expiry, then makes you wait; off and on; tab completion. */
    @Test
    void ctrovaElencaLeCasse() {
        Giocatore alice = banco.entra("Alice");
        int segno = banco.segno();
        banco.digita(alice, "/ctrova");
        assertTrue(banco.da(segno).contains("[Alice] You have no death chests."));

        muore(alice, 30);
        segno = banco.segno();
        banco.digita(alice, "/ctrova");
        // The second /ctrova comes at once, which brings the 15 s wait message instead of the
        // list.
        banco.digita(alice, "/ctrova");
        String detto = banco.da(segno);
        assertTrue(detto.contains("[Alice] Chest at 30 64 0: 30 blocks east (on your left) - vanishes in 15 min"), detto);
        assertTrue(detto.contains("[Alice] Wait 15 s before asking again."), detto);
        assertEquals(1, bussole(alice).size());

        // Completing "o" offers both words and "of" offers only off.
        assertEquals(List.of("off", "on"), banco.server.completa(alice, "ctrova o"));
        assertEquals(List.of("off"), banco.server.completa(alice, "ctrova of"));
        // Sent from the console, the command still answers, with the [Console] prefix.
        banco.console("ctrova");
        assertTrue(banco.da(segno).contains("[Console] "));
    }

    /** Job 23's notice without Essentials: after a death with a chest, the /ctrova hint; /ctrova off stops it. */
    @Test
    void avvisoDopoLaMorteEOff() {
        Giocatore bruno = banco.entra("Bruno");
        int segno = banco.segno();
        muore(bruno, 10);
        assertTrue(banco.da(segno).contains("[Bruno] /ctrova shows where your death chest is."));
        banco.digita(bruno, "/ctrova off");
        assertTrue(banco.da(segno).contains("[Bruno] Death notices off."));
        segno = banco.segno();
        muore(bruno, 20);
        // With notices off, this death gives no /ctrova hint. /ctrova on brings it back for the
        // death at 40.
        assertFalse(banco.da(segno).contains("/ctrova shows"));
        banco.digita(bruno, "/ctrova on");
        segno = banco.segno();
        muore(bruno, 40);
        assertTrue(banco.da(segno).contains("[Bruno] /ctrova shows where your death chest is."));
    }

    private void prendeTutto(Giocatore g, int x) {
        g.openInventory(((Chest) banco.mondo().getBlockAt(x, 64, 0).getState()).getInventory());
        // The left click on slot 26, the last of a single chest's 27 slots, is what the tests
        // below count on to empty the chest. One tick lets the plugin react.
        g.clicca(26, ClickType.LEFT);
        banco.ticks(1);
    }

    /**
     * Job 25: the compass points to the latest chest, is never dropped with the rest, follows the
     * newest chest still there, and goes when none is left.
     */
    @Test
    void laBussolaPuntaAllUltimaCassa() {
        Giocatore carla = banco.entra("Carla");
        muore(carla, 30);
        ItemStack bussola = bussole(carla).get(0);
        // The lodestone target is the centre of the chest block at 30 64 0.
        assertEquals(new Location(banco.mondo(), 30.5, 64, 0.5), ((CompassMeta) bussola.getItemMeta()).getLodestone());

        muore(carla, 50);
        // The second death puts the compass neither into the new chest nor in twice. The one
        // compass now points at 50.5.
        assertFalse(Arrays.stream(AiutiMorte.dentro(banco, banco.plugin.chests.trova("world", 50, 64, 0)).getContents())
                .anyMatch(banco.plugin.bussola::eBussola));
        assertEquals(1, bussole(carla).size());
        assertEquals(50.5, ((CompassMeta) bussole(carla).get(0).getItemMeta()).getLodestone().getX());

        prendeTutto(carla, 50);
        // After 40 ticks the chest at 50 is gone, and the compass falls back to the newest chest
        // still there, at 30.
        banco.ticks(40);
        assertEquals(30.5, ((CompassMeta) bussole(carla).get(0).getItemMeta()).getLodestone().getX());
        prendeTutto(carla, 30);
        int segno = banco.segno();
        // With both chests emptied, the compass leaves the inventory and Carla is told.
        banco.ticks(40);
        assertTrue(bussole(carla).isEmpty());
        assertTrue(banco.da(segno).contains("[Carla] Your death chests are gone, and the compass with them."));
    }

    /** The compass cannot be dropped or stored (a chest, an item frame): it crumbles; a lodestone does not take it. */
    @Test
    void laBussolaNonSiLascia() {
        Giocatore dino = banco.entra("Dino");
        Giocatore elio = banco.entra("Elio");
        muore(dino, 30);
        muore(elio, 40);
        int segno = banco.segno();
        Item gettata = banco.mondo().dropItem(dino.getLocation(), bussole(dino).get(0));
        // Clearing the inventory leaves the compass only in the dropped item, as after a real
        // drop.
        dino.getInventory().clear();
        Bukkit.getPluginManager().callEvent(new PlayerDropItemEvent(dino, gettata));
        assertFalse(gettata.isValid());
        assertTrue(banco.da(segno).contains("[Dino] The compass can't be dropped or stored: it crumbled."));

        elio.openInventory(((Chest) banco.mondo().getBlockAt(40, 64, 0).getState()).getInventory());
        ItemStack sua = bussole(elio).get(0);
        elio.getInventory().clear();
        elio.setItemOnCursor(sua);
        // Placing the compass from the cursor into slot 5 of the open chest leaves both the cursor
        // and that slot without it.
        elio.clicca(5, ClickType.LEFT);
        banco.ticks(1);
        assertFalse(banco.plugin.bussola.eBussola(elio.getItemOnCursor()));
        assertTrue(AiutiMorte.dentro(banco, banco.plugin.chests.trova("world", 40, 64, 0)).getItem(5) == null);
        assertTrue(banco.da(segno).contains("[Elio] The compass can't be dropped or stored: it crumbled."));

        // Sulla magnetite l'uso e' annullato e la bussola resta; in una cornice si sbriciola.
        Giocatore fabio = banco.entra("Fabio");
        muore(fabio, 50);
        banco.mondo().getBlockAt(52, 64, 0).setType(Material.LODESTONE);
        PlayerInteractEvent magnetite = new PlayerInteractEvent(fabio, Action.RIGHT_CLICK_BLOCK,
                fabio.getInventory().getItemInMainHand(), banco.mondo().getBlockAt(52, 64, 0), BlockFace.UP);
        PlayerInteractEntityEvent cornice = new PlayerInteractEntityEvent(fabio,
                banco.mondo().spawn(fabio.getLocation(), ItemFrame.class), EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(magnetite);
        // Right-clicking the lodestone is cancelled and the compass stays.
        assertTrue(magnetite.isCancelled() && bussole(fabio).size() == 1);
        Bukkit.getPluginManager().callEvent(cornice);
        // Using it on an item frame is cancelled too, but the compass crumbles.
        assertTrue(cornice.isCancelled() && bussole(fabio).isEmpty());
    }
}
