// Stand-in for Paper's org.bukkit.inventory.PlayerInventory: 0-8 hotbar, 9-35 storage, 36-39 armour, 40 off hand.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory, EntityEquipment {
    ItemStack getItem(EquipmentSlot slot);
}
