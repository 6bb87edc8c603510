// Stand-in for Paper's org.bukkit.event.player.PlayerBucketEmptyEvent: a player empties a bucket.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Unlike Paper, where it extends PlayerBucketEvent, this stub has no clicked face, hand or
 * resulting item.
 */
public class PlayerBucketEmptyEvent extends PlayerEvent implements Cancellable {
    private final Block block;
    private final Material bucket;

    public PlayerBucketEmptyEvent(Player player, Block block, Material bucket) {
        super(player);
        this.block = block;
        this.bucket = bucket;
    }

    public Block getBlock() { return block; }
    public Material getBucket() { return bucket; }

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
