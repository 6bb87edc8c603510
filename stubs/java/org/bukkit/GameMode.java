// Stand-in for Paper's org.bukkit.GameMode: only the constants the plugin uses.
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
