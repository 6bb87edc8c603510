// Stand-in for Paper's org.bukkit.HeightMap: only the constants the plugin uses.
package org.bukkit;

public enum HeightMap {
    MOTION_BLOCKING_NO_LEAVES
}
