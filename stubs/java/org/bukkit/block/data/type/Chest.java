// Stand-in for Paper's org.bukkit.block.data.type.Chest: a chest block, single or one half of a double.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Waterlogged;

public interface Chest extends Directional, Waterlogged {
    enum Type { SINGLE, LEFT, RIGHT }

    Type getType();

    void setType(Type type);
}
