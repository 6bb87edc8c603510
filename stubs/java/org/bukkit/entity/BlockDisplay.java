// Stand-in for Paper's org.bukkit.entity.BlockDisplay.
package org.bukkit.entity;

/**
 * Extends Entity directly here, while in Paper these setters come from Display.
 */
public interface BlockDisplay extends Entity {
    void setBlock(org.bukkit.block.data.BlockData block);

    void setTransformation(org.bukkit.util.Transformation transformation);

    void setTeleportDuration(int ticks);
}
