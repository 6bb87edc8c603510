package it.f66.assedio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import finto.Giocatore;
import java.nio.file.Path;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LimboRiavvioTest {

    @TempDir
    Path cartella;

    /** Job 32: lo spegnimento libera chi e' dentro, chi esce per un riavvio no; dopo un crash chi rientra con la visita di prima esce, con la sua roba. */
    @Test
    void spegnimentoECrashChiudonoLeVisite() throws Exception {
        Banco primo = LimboTest.avvia(cartella);
        Giocatore dan = primo.entra("Dan");
        dan.getInventory().addItem(new ItemStack(Material.EMERALD));
        LimboTest.manda(primo, dan, null);
        // Ivy esce per un riavvio, come con /restart: al rientro la visita continua.
        Giocatore ivy = primo.entra("Ivy");
        LimboTest.manda(primo, ivy, null);
        Bukkit.getPluginManager().callEvent(new PlayerKickEvent(ivy, Component.text("restart"), PlayerKickEvent.Cause.RESTART_COMMAND));
        primo.server.esce(ivy);
        primo.close();
        LimboTest.contiene(primo.uscita(), "[Assedio] Dan left the limbo from level_0: SERVER after 0 min");
        assertEquals("world", LimboTest.mondo(dan));
        assertEquals(new ItemStack(Material.EMERALD), dan.getInventory().getItem(0));

        Banco secondo = Banco.avvia(cartella);
        int segno = secondo.segno();
        ivy = secondo.entra("Ivy");
        secondo.ticks(10);
        LimboTest.contiene(secondo.da(segno), "[Assedio] Ivy is back: the limbo goes on in level_0");
        assertEquals("bkrms_level_0", LimboTest.mondo(ivy));
        Giocatore eve = secondo.entra("Eve");
        eve.getInventory().addItem(new ItemStack(Material.STICK));
        LimboTest.manda(secondo, eve, null);
        assertEquals("bkrms_level_0", LimboTest.mondo(eve));
        // Il crash: il processo muore, i plugin smettono di ascoltare senza essere spenti.
        for (Plugin p : secondo.server.getPluginManager().getPlugins()) HandlerList.unregisterAll(p);

        try (Banco terzo = Banco.avvia(cartella)) {
            int s = terzo.segno();
            eve = terzo.entra("Eve");
            terzo.ticks(5);
            LimboTest.contiene(terzo.da(s), "[Assedio] Eve was in the limbo before a crash: freed",
                "[Eve] The server let you out of the limbo.");
            assertEquals("world", LimboTest.mondo(eve));
            assertEquals(new ItemStack(Material.STICK), eve.getInventory().getItem(0));
        }
    }
}
