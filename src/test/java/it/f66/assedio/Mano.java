package it.f66.assedio;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Levelled;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.inventory.ItemStack;

/** Per i test: un config.yml scritto prima dell'avvio, e la mano di un giocatore con gli eventi che il server lancia. */
final class Mano {

    private Mano() {
    }

    /** Avvia il server con un config.yml alla versione del jar che porta solo queste chiavi (YAML). */
    static Banco avvia(Path cartella, String chiavi) throws Exception {
        String jar = new String(Mano.class.getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8);
        String versione = jar.lines().filter(r -> r.startsWith("config-version:")).findFirst().orElseThrow();
        Path dati = cartella.resolve("plugins/Assedio");
        Files.createDirectories(dati);
        Files.writeString(dati.resolve("config.yml"), versione + "\n" + chiavi);
        return Banco.avvia(cartella);
    }

    /** Il giocatore posa un blocco: il server lo mette, lancia BlockPlaceEvent e lo toglie se qualcuno lo annulla. */
    static boolean posa(Player chi, Block dove, Material cosa) {
        dove.setType(cosa);
        BlockPlaceEvent e = new BlockPlaceEvent(dove, dove.getRelative(BlockFace.DOWN), new ItemStack(cosa), chi);
        Bukkit.getPluginManager().callEvent(e);
        if (e.isCancelled()) dove.setType(Material.AIR);
        return !e.isCancelled();
    }

    /** Il giocatore svuota un secchio d'acqua: l'evento, la sorgente e l'acqua che ne scorre da un lato. */
    static void svuota(Player chi, Block dove) {
        Bukkit.getPluginManager().callEvent(new PlayerBucketEmptyEvent(chi, dove, Material.WATER_BUCKET));
        dove.setType(Material.WATER);
        Levelled scorre = (Levelled) Material.WATER.createBlockData();
        scorre.setLevel(1);
        dove.getRelative(1, 0, 0).setBlockData(scorre);
    }
}
