// Stand-in for Paper's org.bukkit.inventory.EntityEquipment: what an entity holds and wears.
package org.bukkit.inventory;

public interface EntityEquipment {
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    ItemStack getItemInOffHand();

    void setItemInOffHand(ItemStack item);

    /** Boots, leggings, chestplate, helmet. */
    ItemStack[] getArmorContents();

    void setArmorContents(ItemStack[] items);

    /**
     * These ignore the chance; in Paper they set the slot's drop chance.
     */
    default void setHelmetDropChance(float chance) {}
    default void setChestplateDropChance(float chance) {}
    default void setLeggingsDropChance(float chance) {}
    default void setBootsDropChance(float chance) {}
    default void setItemInMainHandDropChance(float chance) {}
    default void setItemInOffHandDropChance(float chance) {}
}
