// Stand-in for Paper's org.bukkit.entity.Mob: a living entity with a target and a pathfinder.
package org.bukkit.entity;

import com.destroystokyo.paper.entity.Pathfinder;

public interface Mob extends LivingEntity {
    LivingEntity getTarget();

    void setTarget(LivingEntity target);

    Pathfinder getPathfinder();
}
