// Stand-in for Paper's org.bukkit.block.BlockState.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface BlockState {
    Block getBlock();

    default Material getType() { return getBlock().getType(); }
    default BlockData getBlockData() { return getBlock().getBlockData(); }
    default Location getLocation() { return getBlock().getLocation(); }
    default World getWorld() { return getBlock().getWorld(); }
    default int getX() { return getBlock().getX(); }
    default int getY() { return getBlock().getY(); }
    default int getZ() { return getBlock().getZ(); }

    /** The stand-in's states write through at once, so there is nothing left to apply. */
    default boolean update() { return true; }

    default boolean update(boolean force) { return true; }
}
