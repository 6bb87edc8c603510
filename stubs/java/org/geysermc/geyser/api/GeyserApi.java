// Stand-in for Geyser's API (org.geysermc.geyser.api.GeyserApi): which players play from Bedrock.
package org.geysermc.geyser.api;

import java.util.UUID;
import org.bukkit.Bukkit;

public interface GeyserApi {
    static GeyserApi api() { return (GeyserApi) Bukkit.getPluginManager().getPlugin("Geyser-Spigot"); }

    boolean isBedrockPlayer(UUID uuid);
}
