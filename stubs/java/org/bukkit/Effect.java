// Stand-in for Paper's org.bukkit.Effect: only the constants the plugin uses.
package org.bukkit;

public enum Effect {
    DESTROY_BLOCK, DESTROY_BLOCK_WITH_SOUND
}
