// Stand-in for Paper's org.bukkit.Particle: only the constants the plugin uses.
package org.bukkit;

public enum Particle {
    BLOCK
}
