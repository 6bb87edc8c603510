// Stand-in for Paper's org.bukkit.entity.Item.
package org.bukkit.entity;

public interface Item extends Entity {
    org.bukkit.inventory.ItemStack getItemStack();

    void setItemStack(org.bukkit.inventory.ItemStack item);

    int getPickupDelay();

    boolean isUnlimitedLifetime();
}
