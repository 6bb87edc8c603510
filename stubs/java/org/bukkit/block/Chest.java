// Stand-in for Paper's org.bukkit.block.Chest: the block entity of a chest.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public interface Chest extends TileState, InventoryHolder {
    /** The whole inventory: both halves for a double chest. */
    @Override
    Inventory getInventory();

    /** This block's own 27 slots. */
    Inventory getBlockInventory();

    void setCustomName(String name);
}
