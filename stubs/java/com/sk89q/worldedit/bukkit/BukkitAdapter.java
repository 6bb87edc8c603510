// Stand-in for WorldEdit's com.sk89q.worldedit.bukkit.BukkitAdapter: Bukkit positions to WorldEdit ones.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.util.Location;

public final class BukkitAdapter {
    private BukkitAdapter() {}

    public static Location adapt(org.bukkit.Location l) { return new Location(l.getWorld(), l.getX(), l.getY(), l.getZ()); }
}
