// Stand-in for WorldEdit's com.sk89q.worldedit.util.Location: a position in a world, as WorldGuard queries it.
package com.sk89q.worldedit.util;

import org.bukkit.World;

public record Location(World world, double x, double y, double z) {
}
