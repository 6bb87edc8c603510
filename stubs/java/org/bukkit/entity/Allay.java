// Stand-in for Paper's org.bukkit.entity.Allay.
package org.bukkit.entity;

public interface Allay extends Mob {
}
