// Stand-in for the Backrooms plugin's event BackroomsExitFoundEvent: a player found an exit.
package com.f66.backrooms.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class BackroomsExitFoundEvent extends Event implements Cancellable {
    private final Player player;
    private final String exitId;

    public BackroomsExitFoundEvent(Player player, String exitId) {
        this.player = player;
        this.exitId = exitId;
    }

    public Player getPlayer() { return player; }

    public String getExitId() { return exitId; }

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
