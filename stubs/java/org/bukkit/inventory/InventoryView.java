// Stand-in for Paper's org.bukkit.inventory.InventoryView: what a player has open, above his own inventory.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public record InventoryView(Inventory top, HumanEntity player) {
    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return player.getInventory(); }
    public HumanEntity getPlayer() { return player; }

    /** The item at a raw slot: the top inventory's slots first, then the player's. */
    public ItemStack getItem(int raw) {
        return raw < top.getSize() ? top.getItem(raw) : getBottomInventory().getItem(raw - top.getSize());
    }
}
