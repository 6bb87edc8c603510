// Stand-in for Paper's org.bukkit.block.data.Openable.
package org.bukkit.block.data;

public interface Openable extends BlockData {
    boolean isOpen();

    void setOpen(boolean open);
}
