// Stand-in for Paper's org.bukkit.projectiles.ProjectileSource: who shot a projectile.
package org.bukkit.projectiles;

public interface ProjectileSource {
}
