// Stand-in for Paper's org.bukkit.Fluid: only the constants the plugin uses.
package org.bukkit;

public enum Fluid {
    EMPTY, WATER, LAVA
}
