// Stand-in for Paper's org.bukkit.block.BlockState.
package org.bukkit.block;

public interface BlockState {
    Block getBlock();

    /** The stand-in's states write through at once, so there is nothing left to apply. */
    default boolean update(boolean force) { return true; }
}
