// Stand-in for Paper's org.bukkit.block.data.Bisected: a block of two halves.
package org.bukkit.block.data;

public interface Bisected extends BlockData {
    enum Half { TOP, BOTTOM }

    Half getHalf();

    void setHalf(Half half);
}
