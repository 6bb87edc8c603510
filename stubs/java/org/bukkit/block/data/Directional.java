// Stand-in for Paper's org.bukkit.block.data.Directional.
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

public interface Directional extends BlockData {
    /**
     * Paper also offers getFaces.
     */
    BlockFace getFacing();

    void setFacing(BlockFace facing);
}
