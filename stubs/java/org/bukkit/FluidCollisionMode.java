// Stand-in for Paper's org.bukkit.FluidCollisionMode: only the constants the plugin uses.
package org.bukkit;

public enum FluidCollisionMode {
    NEVER
}
