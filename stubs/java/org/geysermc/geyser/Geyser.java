// Stand-in for Geyser-Spigot: a player who joins with a name starting with "." (the prefix Floodgate gives Bedrock
// names, e.g. "join .Bob") plays from Bedrock until he quits; the others play from Java.
package org.geysermc.geyser;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.geyser.api.GeyserApi;

public final class Geyser extends JavaPlugin implements GeyserApi, Listener {
    private final Set<UUID> bedrock = new HashSet<>();

    @Override
    public void onEnable() { getServer().getPluginManager().registerEvents(this, this); }

    @Override
    public boolean isBedrockPlayer(UUID uuid) { return bedrock.contains(uuid); }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent e) {
        if (e.getPlayer().getName().startsWith(".")) bedrock.add(e.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) { bedrock.remove(e.getPlayer().getUniqueId()); }
}
