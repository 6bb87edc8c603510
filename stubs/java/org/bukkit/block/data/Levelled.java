// Stand-in for Paper's org.bukkit.block.data.Levelled: the level of a liquid, 0 for a source.
package org.bukkit.block.data;

public interface Levelled extends BlockData {
    int getLevel();

    void setLevel(int level);
}
