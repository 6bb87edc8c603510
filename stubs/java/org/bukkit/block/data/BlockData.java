// Stand-in for Paper's org.bukkit.block.data.BlockData: a block's type with its states.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {
    Material getMaterial();

    BlockData clone();
}
