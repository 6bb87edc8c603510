// Stand-in for Paper's org.bukkit.entity.Ageable.
package org.bukkit.entity;

public interface Ageable extends Mob {
    boolean isAdult();

    void setBaby();
}
