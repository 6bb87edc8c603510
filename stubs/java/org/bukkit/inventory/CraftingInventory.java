// Stand-in for Paper's org.bukkit.inventory.CraftingInventory: the crafting grid of a player's own inventory.
package org.bukkit.inventory;

public interface CraftingInventory extends Inventory {
    ItemStack[] getMatrix();

    void setMatrix(ItemStack[] items);
}
