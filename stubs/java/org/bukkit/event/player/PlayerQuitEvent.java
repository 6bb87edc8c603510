// Stand-in for Paper's org.bukkit.event.player.PlayerQuitEvent: a player disconnects.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Unlike Paper's, the quit message cannot be read or changed, and there is no reason.
 */
public class PlayerQuitEvent extends PlayerEvent {
    private Component message;

    public PlayerQuitEvent(Player player, Component message) {
        super(player);
        this.message = message;
    }

    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() { return HANDLERS; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }
}
