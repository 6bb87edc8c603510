// Stand-in for Paper's org.bukkit.entity.EntityType: only the entities the plugin, its config and the tests use.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ZOMBIE, HUSK, DROWNED, ZOMBIE_VILLAGER, SKELETON, STRAY, CREEPER, SPIDER, ENDERMAN, RAVAGER, WARDEN, VEX,
    COW, PIG, SHEEP, CHICKEN, WOLF, CAT, VILLAGER, IRON_GOLEM, ALLAY, ARMOR_STAND, ITEM, ARROW, TRIDENT,
    FALLING_BLOCK, BLOCK_DISPLAY, ITEM_FRAME
}
