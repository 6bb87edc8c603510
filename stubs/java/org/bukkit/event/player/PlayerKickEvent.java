// Stand-in for Paper's org.bukkit.event.player.PlayerKickEvent: a player is kicked.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerKickEvent extends PlayerEvent implements Cancellable {
    /**
     * Only three causes exist in this stub; Paper's Cause has more, such as WHITELIST and BANNED.
     */
    public enum Cause { PLUGIN, RESTART_COMMAND, UNKNOWN }

    private final Component reason;
    private final Cause cause;

    public PlayerKickEvent(Player player, Component reason, Cause cause) {
        super(player);
        this.reason = reason;
        this.cause = cause;
    }

    public Cause getCause() { return cause; }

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
