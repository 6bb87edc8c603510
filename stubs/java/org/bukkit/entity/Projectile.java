// Stand-in for Paper's org.bukkit.entity.Projectile.
package org.bukkit.entity;

public interface Projectile extends Entity {
    org.bukkit.projectiles.ProjectileSource getShooter();

    void setShooter(org.bukkit.projectiles.ProjectileSource shooter);
}
