// Stand-in for Paper's org.bukkit.Bukkit: static access to the running stand-in server.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private Bukkit() {}

    private static finto.Server s() { return finto.Server.di(); }

    public static Server getServer() { return s(); }
    public static PluginManager getPluginManager() { return s().getPluginManager(); }
    public static BukkitScheduler getScheduler() { return s().getScheduler(); }
    public static ServicesManager getServicesManager() { return s().servizi(); }
    public static int getCurrentTick() { return s().tickAttuale(); }
    public static List<World> getWorlds() { return s().mondi(); }
    public static World getWorld(String nome) { return s().mondo(nome); }

    public static World getWorld(UUID id) {
        for (World w : s().mondi()) if (w.getUID().equals(id)) return w;
        return null;
    }
    public static Collection<? extends Player> getOnlinePlayers() { return s().giocatori(); }
    public static Player getPlayer(UUID id) { return s().giocatore(id); }
    public static Player getPlayerExact(String nome) { return s().giocatore(nome); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return s().conosciuto(id); }
    public static Entity getEntity(UUID id) { return s().entita(id); }
    public static WorldBorder createWorldBorder() { return new WorldBorder(); }

    /**
     * No size check here; Bukkit rejects a chest size that is not a multiple of 9 from 9 to 54.
     */
    public static Inventory createInventory(InventoryHolder holder, int dimensione, Component titolo) {
        finto.Inventario i = new finto.Inventario(dimensione, org.bukkit.event.inventory.InventoryType.CHEST, holder);
        i.titolo = titolo;
        return i;
    }
}
