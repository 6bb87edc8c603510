// Stand-in for Paper's org.bukkit.inventory.DoubleChestInventory: two chest halves seen as one.
package org.bukkit.inventory;

public interface DoubleChestInventory extends Inventory {
    Inventory getLeftSide();

    Inventory getRightSide();
}
