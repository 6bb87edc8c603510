package it.f66.assedio;

import static it.f66.assedio.AiutiMorte.imposta;
import static it.f66.assedio.AiutiMorte.mob;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import finto.Giocatore;
import java.nio.file.Path;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Villager;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 18 and 19: the combat tag, and quitting while in combat. */
class CombattimentoTest {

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

    /** Entra e fa il login di AuthMe: chi esce senza login non e' un disertore. */
    private Giocatore entra(String nome) {
        Giocatore g = banco.entra(nome);
        banco.digita(g, "/login segreta");
        return g;
    }

    private Villager controfigura(String nome) {
        for (Villager v : banco.mondo().getEntitiesByClass(Villager.class)) if (nome.equals(v.getCustomName())) return v;
        return null;
    }

    /** Job 18: a hit tags the player once, with the message; in PvP both sides are tagged. */
    @Test
    void unColpoMetteInCombattimento() {
        Giocatore alice = entra("Alice");
        Giocatore bob = entra("Bob");
        Mob zombie = mob(banco, EntityType.ZOMBIE, 2, 0);
        int segno = banco.segno();
        alice.damage(2, zombie);
        alice.damage(2, zombie);
        String detto = banco.da(segno);
        assertEquals(1, detto.split("\\[Alice\\] In combat: don't log out for 30 s\\.", -1).length - 1, detto);
        assertTrue(banco.plugin.fineCombattimento(alice.getUniqueId()) > System.currentTimeMillis());

        // Senza include-mobs i colpi dei mob non contano; tra giocatori si' e per entrambi.
        imposta(banco, "combat.include-mobs", false);
        segno = banco.segno();
        bob.damage(2, zombie);
        assertFalse(banco.da(segno).contains("[Bob] In combat"));
        bob.damage(1, alice);
        assertTrue(banco.da(segno).contains("[Bob] In combat"));

        // Una freccia tirata da un giocatore mette in combattimento lui e il colpito.
        Giocatore dora = entra("Dora");
        Giocatore ezio = entra("Ezio");
        segno = banco.segno();
        ezio.damage(1, banco.mondo().spawn(ezio.getLocation(), AbstractArrow.class, a -> a.setShooter(dora)));
        String visto = banco.da(segno);
        assertTrue(visto.contains("[Dora] In combat") && visto.contains("[Ezio] In combat"), visto);
    }

    /** Job 19: a stand-in keeps the player's place; rejoining takes its health back. */
    @Test
    void laControfiguraRestaEPassaLaVita() {
        Giocatore elena = entra("Elena");
        elena.getInventory().setItem(39, new ItemStack(Material.IRON_HELMET));
        elena.damage(4, mob(banco, EntityType.ZOMBIE, 2, 0));
        int segno = banco.segno();
        banco.server.esce(elena);
        assertTrue(banco.da(segno).contains("[Assedio] Elena quit: a stand-in stays 30 s"));
        Villager stand = controfigura("Elena");
        assertEquals(16, stand.getHealth());
        assertEquals(Material.IRON_HELMET, stand.getEquipment().getArmorContents()[3].getType());

        stand.damage(6);
        elena = entra("Elena");
        banco.ticks(1);
        assertEquals(10, elena.getHealth());
        assertNull(controfigura("Elena"));
    }

    /** Job 19: when the stand-in times out its health is kept for the next join. */
    @Test
    void laVitaDellaControfiguraScadutaTornaAlRientro() throws InterruptedException {
        imposta(banco, "combat.linger-seconds", 1);
        Giocatore fabio = entra("Fabio");
        banco.server.esce(fabio);
        controfigura("Fabio").damage(5);
        banco.ticks(21);
        assertNull(controfigura("Fabio"));
        Giocatore tornato = entra("Fabio");
        assertTrue(AiutiMorte.aspetta(banco, () -> tornato.getHealth() == 15));
    }

    /** Job 19: a killed stand-in leaves a chest, and its player dies when he comes back. */
    @Test
    void controfiguraUccisaCassaEMorteAlRientro() {
        Giocatore carla = entra("Carla");
        Giocatore dino = entra("Dino");
        carla.getInventory().addItem(new ItemStack(Material.BREAD, 7));
        banco.server.esce(carla);
        int segno = banco.segno();
        controfigura("Carla").damage(100);
        assertTrue(banco.da(segno).contains("[Dino] Carla's stand-in was killed: Carla dies on coming back."));
        Assedio.DeathChest cassa = AiutiMorte.cassa(banco);
        assertEquals(new ItemStack(Material.BREAD, 7), AiutiMorte.dentro(banco, cassa).getItem(0));

        segno = banco.segno();
        carla = entra("Carla");
        banco.ticks(1);
        assertTrue(carla.isDead());
        assertTrue(carla.getInventory().isEmpty());
        assertTrue(banco.da(segno).contains("[Carla] Your items are in a chest at " + cassa.x + " " + cassa.y + " " + cassa.z + " (world)."));
    }

    /** Job 19: with no stand-in, quitting while tagged kills; untagged, creative and restart quits do not. */
    @Test
    void senzaControfiguraChiEsceInCombattimentoMuore() {
        imposta(banco, "combat.linger-seconds", 0);
        Giocatore gina = entra("Gina");
        Giocatore ivo = entra("Ivo");
        Giocatore luca = entra("Luca");
        gina.getInventory().addItem(new ItemStack(Material.BREAD, 3));
        gina.damage(1, mob(banco, EntityType.ZOMBIE, 2, 0));
        int segno = banco.segno();
        banco.server.esce(gina);
        assertTrue(gina.isDead());
        assertTrue(banco.da(segno).contains("[Ivo] Gina logged out in combat and died."));
        assertEquals(new ItemStack(Material.BREAD, 3), AiutiMorte.dentro(banco, AiutiMorte.cassa(banco)).getItem(0));

        banco.server.esce(ivo);
        assertFalse(ivo.isDead());
        luca.damage(1, ivo);
        luca.setGameMode(GameMode.CREATIVE);
        banco.server.esce(luca);
        assertFalse(luca.isDead());
        // Chi esce per il riavvio del server non viene punito.
        Giocatore olga = entra("Olga");
        olga.damage(1, mob(banco, EntityType.ZOMBIE, 2, 0));
        Bukkit.getPluginManager().callEvent(new PlayerKickEvent(olga, Component.text("restart"), PlayerKickEvent.Cause.RESTART_COMMAND));
        banco.server.esce(olga);
        assertFalse(olga.isDead());
    }

    /** AuthMe: quitting before logging in leaves no stand-in, unless the player had taken his stand-in back. */
    @Test
    void senzaLoginNienteControfigura() {
        Giocatore pia = banco.entra("Pia");
        banco.server.esce(pia);
        assertNull(controfigura("Pia"));
        banco.server.esce(entra("Quinto"));
        Giocatore quinto = banco.entra("Quinto");
        banco.server.esce(quinto);
        assertTrue(controfigura("Quinto") != null);
    }

    /** A stand-in follows the world's PvP rule (only damage from players is held back); no totem saves it, it never turns into another mob. */
    @Test
    void laControfiguraSegueIlPvpDelMondo() {
        Giocatore marta = entra("Marta");
        Giocatore nino = entra("Nino");
        marta.getInventory().setItemInMainHand(new ItemStack(Material.TOTEM_OF_UNDYING));
        banco.server.esce(marta);
        Villager stand = controfigura("Marta");
        banco.mondo().setPVP(false);
        stand.damage(3, nino);
        assertEquals(20, stand.getHealth());
        stand.damage(3, mob(banco, EntityType.ZOMBIE, 2, 0));
        assertEquals(17, stand.getHealth());
        EntityTransformEvent muta = new EntityTransformEvent(stand, List.of());
        Bukkit.getPluginManager().callEvent(muta);
        assertTrue(muta.isCancelled());
        stand.damage(20, mob(banco, EntityType.ZOMBIE, 2, 0));
        assertTrue(stand.isDead());
    }
}
