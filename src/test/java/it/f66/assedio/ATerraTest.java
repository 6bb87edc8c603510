/*
 * Tests for ATerra, run through a Banco harness started fresh in a temporary folder before each
 * test and closed after it. Fake players join, take damage, type commands, let ticks pass, quit
 * and rejoin. Each test then checks the sent messages, health, the "a-terra" persistent key,
 * inventories and the death chests. The crash test starts a second Banco on the same folder, so
 * what the first run saved is read back.
 */
package it.f66.assedio;

import static it.f66.assedio.AiutiMorte.aspetta;
import static it.f66.assedio.AiutiMorte.cassa;
import static it.f66.assedio.AiutiMorte.dentro;
import static it.f66.assedio.AiutiMorte.imposta;
import static it.f66.assedio.AiutiMorte.mob;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import finto.Giocatore;
import java.nio.file.Path;
import java.util.Arrays;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 22: downed players. */
class ATerraTest {

    @TempDir
    Path cartella;
    Banco banco;

    @BeforeEach
    void avvia() throws Exception {
        banco = Banco.avvia(cartella);
    }

    @AfterEach
    void chiudi() {
        banco.close();
    }

    /**
     * A NamespacedKey equals another with the same namespace and key, so this finds exactly the
     * marker ATerra sets while a player is down.
     */
    private boolean chiave(Giocatore g) {
        return g.getPersistentDataContainer().has(new NamespacedKey(banco.plugin, "a-terra"), PersistentDataType.BYTE);
    }

    /**
     * ItemStack equality includes the amount, so BREAD x5 matches only a stack of exactly five.
     */
    private static boolean ha(Giocatore g, ItemStack item) {
        return Arrays.asList(g.getInventory().getContents()).contains(item);
    }

    /** Job 22: a lethal hit by a zombie downs the player with his items beside him; /rialza raises him. */
    @Test
    void unColpoMortaleMetteATerraERialzaLoRimette() throws InterruptedException {
        Giocatore alice = banco.entra("Alice");
        Giocatore bob = banco.entra("Bob");
        alice.getInventory().addItem(new ItemStack(Material.BREAD, 5));
        alice.getInventory().setItem(39, new ItemStack(Material.IRON_HELMET));
        // With 2 health and a 10-point hit, the final damage is at least health plus absorption,
        // so onDanno cancels the hit and downs her instead.
        alice.setHealth(2);
        int segno = banco.segno();
        alice.damage(10, mob(banco, EntityType.ZOMBIE, 3, 0));
        assertFalse(alice.isDead());
        assertTrue(chiave(alice));
        // Empty because her items, the worn helmet included, went into the chest beside her.
        assertTrue(alice.getInventory().isEmpty());
        Assedio.DeathChest c = cassa(banco);
        assertTrue(c.downed);
        // The chest sits one step along x or z from the origin column, because the blocks at her
        // feet and head are excluded.
        assertEquals(1, Math.abs(c.x) + Math.abs(c.z));
        assertEquals(new ItemStack(Material.BREAD, 5), dentro(banco, c).getItem(0));
        assertTrue(banco.da(segno).contains("[Alice] You are down! Someone within 3.0 blocks can raise you with /rialza Alice"));
        assertTrue(banco.da(segno).contains("[Bob] Alice is down! Get close and type /rialza Alice."));
        // A terra non si prende altro danno; con un totem in mano non si va a terra.
        alice.damage(5, bob);
        assertEquals(1, alice.getHealth());
        // A totem in either hand makes onDanno return without downing, so Bob is not down
        // afterwards.
        bob.getInventory().setItemInOffHand(new ItemStack(Material.TOTEM_OF_UNDYING));
        bob.setHealth(2);
        bob.damage(10, mob(banco, EntityType.ZOMBIE, 3, 0));
        assertFalse(banco.plugin.aTerra(bob));
        assertEquals(1, bob.getHealth());

        segno = banco.segno();
        banco.digita(bob, "/rialza Alice");
        assertTrue(banco.da(segno).contains("[Bob] You raised Alice."));
        assertTrue(banco.da(segno).contains("[Alice] You are back on your feet."));
        // VITA_RIALZATO is 6, below the default maximum of 20, so the min() keeps 6.
        assertEquals(6, alice.getHealth());
        assertFalse(chiave(alice));
        assertTrue(ha(alice, new ItemStack(Material.BREAD, 5)) && ha(alice, new ItemStack(Material.IRON_HELMET)));
        // rialza emptied the marked chest and removed its block.
        assertEquals(Material.AIR, banco.mondo().getBlockAt(c.x, c.y, c.z).getType());
        // Receipts are dropped later in a casseSubito task, so this polls until the chest store is
        // empty.
        assertTrue(aspetta(banco, banco.plugin.chests::vuoto));
    }

    /** Siege mobs leave a downed player: the zombie after him no longer breaks into his shelter. */
    @Test
    void gliAssediantiLoLasciano() {
        Giocatore nina = banco.entra("Nina");
        java.util.List<org.bukkit.block.Block> riparo = new java.util.ArrayList<>();
        // Builds a dirt box around the column x=0, z=0: walls from y 64 to 66 and a roof at y 66
        // over the centre.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) for (int y = 64; y <= 66; y++)
            if (x != 0 || z != 0 || y == 66) riparo.add(banco.mondo().getBlockAt(x, y, z));
        riparo.forEach(b -> b.setType(Material.DIRT));
        banco.console("aterra Nina");
        mob(banco, EntityType.ZOMBIE, 5, 0).setTarget(nina);
        // 200 ticks is 10 seconds, well within the default 60-second bleed, so she is still down
        // when the shelter is checked.
        banco.ticks(200);
        assertTrue(riparo.stream().allMatch(b -> b.getType() == Material.DIRT));
    }

    /** Left alone he bleeds out and dies, one fall counted for the limbo; his chest becomes an ordinary death chest. */
    @Test
    void dissanguato() {
        // 1 second gives dissanguaTick 20; tick() takes 2 per call, so about ten calls bring
        // restano to zero.
        imposta(banco, "downed.bleed-seconds", 1, "limbo.debug", true);
        Giocatore carla = banco.entra("Carla");
        carla.getInventory().addItem(new ItemStack(Material.BREAD, 2));
        banco.console("aterra Carla");
        assertTrue(banco.plugin.aTerra(carla));
        int segno = banco.segno();
        banco.ticks(20);
        assertTrue(banco.da(segno).contains("[Carla] You bled out."));
        // The limbo debug line shows one fall, counted by caduta() in mettiGiu.
        assertTrue(banco.da(segno).matches("(?s).*\\[limbo\\] Carla dice [0-9.]+ \\(falls 1,.*"));
        assertTrue(carla.isDead());
        assertFalse(chiave(carla));
        Assedio.DeathChest c = cassa(banco);
        assertFalse(c.downed);
        // nonPiuATerra set a finite expiry of now plus chestExpireMillis, which here is more than
        // 14 minutes.
        assertTrue(c.expires > System.currentTimeMillis() + 14 * 60_000L && c.expires != Long.MAX_VALUE);
        assertEquals(new ItemStack(Material.BREAD, 2), dentro(banco, c).getItem(0));
    }

    /** /roulette: with chance 1 he gets up with his items, with chance 0 he gives up and dies. */
    @Test
    void roulette() {
        Giocatore dario = banco.entra("Dario");
        Giocatore ezio = banco.entra("Ezio");
        // Moved away so the two chests do not compete for the same blocks; his chest is later
        // looked up at 9, 64, 8.
        ezio.teleport(new Location(banco.mondo(), 8.5, 64, 8.5));
        dario.getInventory().addItem(new ItemStack(Material.BREAD));
        ezio.getInventory().addItem(new ItemStack(Material.STICK));
        banco.console("aterra Dario");
        banco.console("aterra Ezio");

        // nextDouble() is always below 1.0, so the roulette always raises him.
        imposta(banco, "downed.roulette-chance", 1.0);
        int segno = banco.segno();
        banco.digita(dario, "/roulette");
        assertTrue(banco.da(segno).contains("[Dario] The roulette spares you: you are back on your feet."));
        assertFalse(banco.plugin.aTerra(dario));
        assertTrue(ha(dario, new ItemStack(Material.BREAD)));

        // nextDouble() is never below 0.0, so he always gives up and muori runs.
        imposta(banco, "downed.roulette-chance", 0.0);
        banco.digita(ezio, "/roulette");
        assertTrue(banco.da(segno).contains("[Ezio] The roulette says no: you give up."));
        assertTrue(ezio.isDead());
        assertFalse(banco.plugin.chests.trova("world", 9, 64, 8).downed);
    }

    /** Each command answers a wrong use: no name, unknown name, not downed, too far, you are down, not for you. */
    @Test
    void usiSbagliati() {
        Giocatore fede = banco.entra("Fede");
        Giocatore gino = banco.entra("Gino");
        Giocatore ilio = banco.entra("Ilio");
        // 20 blocks is far beyond the 3.0 revive distance, which gives the too-far message.
        ilio.teleport(new Location(banco.mondo(), 20.5, 64, 0.5));
        int segno = banco.segno();
        banco.digita(fede, "/rialza");
        banco.digita(fede, "/rialza Nessuno");
        banco.digita(fede, "/rialza Gino");
        banco.digita(fede, "/roulette");
        banco.console("aterra Gino");
        banco.digita(ilio, "/rialza Gino");
        banco.digita(gino, "/rialza Gino");
        // The second /aterra fails because puoCadere refuses a player who is already down.
        banco.console("aterra Gino");
        // Creative mode also fails puoCadere.
        ilio.setGameMode(GameMode.CREATIVE);
        banco.console("aterra Ilio");
        // Fede lacks the permission for /aterra, so the command is refused before onCommand runs.
        banco.digita(fede, "/aterra Ilio");
        String detto = banco.da(segno);
        for (String riga : new String[] {"[Fede] Usage: /rialza <player>", "[Fede] Nessuno is not an online player.",
                "[Fede] Gino is not down.", "[Fede] /roulette is only for downed players.", "[Console] Gino is down.",
                "[Ilio] You must be within 3.0 blocks of Gino.", "[Gino] You are down yourself.",
                "[Console] Gino cannot go down now.", "[Console] Ilio cannot go down now.",
                "[Fede] I'm sorry, but you do not have permission"}) {
            assertTrue(detto.contains(riga), riga);
        }
        // Lo staff e la console rialzano da lontano.
        banco.console("rialza Gino");
        assertFalse(banco.plugin.aTerra(gino));
    }

    /** Quitting while down kills; a key left over from a crash goes at join; shutdown raises everyone. */
    @Test
    void uscitaIngressoESpegnimento() {
        Giocatore luca = banco.entra("Luca");
        banco.console("aterra Luca");
        // Quitting while down goes through muori: he dies and the key is removed.
        banco.server.esce(luca);
        assertTrue(luca.isDead());
        assertFalse(chiave(luca));

        Giocatore marta = banco.entra("Marta");
        // Sets the key by hand, as if a crash had left it; onEntra removes it at the next join.
        marta.getPersistentDataContainer().set(new NamespacedKey(banco.plugin, "a-terra"), PersistentDataType.BYTE, (byte) 1);
        banco.server.esce(marta);
        marta = banco.entra("Marta");
        assertFalse(chiave(marta));

        marta.getInventory().addItem(new ItemStack(Material.BREAD, 4));
        banco.console("aterra Marta");
        // Closing the harness raises whoever is still down, so she is alive and has her bread
        // back.
        banco.close();
        assertFalse(marta.isDead());
        assertFalse(chiave(marta));
        assertTrue(ha(marta, new ItemStack(Material.BREAD, 4)));
    }

    /** A crash leaves the downed chest behind: at his next join it is an ordinary death chest. */
    @Test
    void dopoUnCrashLaCassaATerraTornaNormale() throws Exception {
        Giocatore nina = banco.entra("Nina");
        nina.getInventory().addItem(new ItemStack(Material.BREAD, 2));
        banco.console("aterra Nina");
        boolean[] salvate = {false};
        // This task runs after the pending chest saves, so waiting for it guarantees the downed
        // chest is on disk.
        banco.plugin.casseSubito(() -> salvate[0] = true);
        assertTrue(aspetta(banco, () -> salvate[0]));
        // Il crash: i plugin smettono di ascoltare senza essere spenti.
        for (org.bukkit.plugin.Plugin p : banco.server.getPluginManager().getPlugins()) org.bukkit.event.HandlerList.unregisterAll(p);
        banco = Banco.avvia(cartella);
        assertTrue(banco.plugin.chests.qualcunoATerra());
        // On join, onEntra turns her chest, still marked downed, into an ordinary death chest with
        // an expiry.
        nina = banco.entra("Nina");
        Assedio.DeathChest cassa = cassa(banco);
        assertFalse(cassa.downed);
        assertTrue(cassa.expires < Long.MAX_VALUE);
        assertFalse(banco.plugin.chests.qualcunoATerra());
        assertFalse(chiave(nina));
    }
}
