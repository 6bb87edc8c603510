// Stand-in for Paper's org.bukkit.event.player.PlayerArmorStandManipulateEvent: a player takes or puts an item on an armour stand.
package org.bukkit.event.player;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Unlike Paper's, this stub has no getArmorStandItem or getSlot, so only the player's item is
 * known.
 */
public class PlayerArmorStandManipulateEvent extends PlayerInteractEntityEvent {
    private final ItemStack playerItem;

    public PlayerArmorStandManipulateEvent(Player player, ArmorStand stand, ItemStack playerItem, EquipmentSlot hand) {
        super(player, stand, hand);
        this.playerItem = playerItem;
    }

    public ItemStack getPlayerItem() { return playerItem; }

    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() { return HANDLERS; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }
}
