// Stand-in for Paper's org.bukkit.event.block.BlockPlaceEvent: a player places a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private final Block against;
    private final ItemStack item;
    private final Player player;

    public BlockPlaceEvent(Block placed, Block against, ItemStack item, Player player) {
        super(placed);
        // Against and item are kept but no getter returns them, unlike Bukkit's getBlockAgainst
        // and getItemInHand.
        this.against = against;
        this.item = item;
        this.player = player;
    }

    public Block getBlockPlaced() { return block; }
    public Player getPlayer() { return player; }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() { return HANDLERS; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }
}
