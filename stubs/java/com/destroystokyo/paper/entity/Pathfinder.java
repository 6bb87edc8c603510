// Stand-in for Paper's com.destroystokyo.paper.entity.Pathfinder: finds and follows a mob's walking path.
package com.destroystokyo.paper.entity;

import java.util.List;
import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;

public interface Pathfinder {
    /** A path: its points, which one the mob walks to next, and whether it ends at the goal. */
    interface PathResult {
        List<Location> getPoints();

        int getNextPointIndex();

        Location getNextPoint();

        Location getFinalPoint();

        boolean canReachFinalPoint();
    }

    PathResult findPath(Location goal);

    PathResult findPath(LivingEntity goal);

    boolean moveTo(PathResult path);

    boolean moveTo(Location goal);

    boolean moveTo(LivingEntity goal);

    boolean moveTo(LivingEntity goal, double speed);

    boolean hasPath();

    PathResult getCurrentPath();

    boolean canOpenDoors();

    void setCanOpenDoors(boolean can);

    boolean canPassDoors();

    void setCanPassDoors(boolean can);
}
