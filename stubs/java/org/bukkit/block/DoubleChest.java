// Stand-in for Paper's org.bukkit.block.DoubleChest: the holder of a double chest's inventory.
package org.bukkit.block;

import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Only the snapshot-taking getLeftSide and getRightSide exist here; Paper also has forms without
 * an argument.
 */
public class DoubleChest implements InventoryHolder {
    private final DoubleChestInventory inventory;

    public DoubleChest(DoubleChestInventory inventory) { this.inventory = inventory; }

    @Override
    public Inventory getInventory() { return inventory; }

    public InventoryHolder getLeftSide(boolean snapshot) { return inventory.getLeftSide().getHolder(snapshot); }
    public InventoryHolder getRightSide(boolean snapshot) { return inventory.getRightSide().getHolder(snapshot); }
}
