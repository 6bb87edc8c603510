// Stand-in for Paper's org.bukkit.SoundCategory: only the constants the plugin uses.
package org.bukkit;

public enum SoundCategory {
    AMBIENT, HOSTILE, PLAYERS
}
