// Stand-in for the Backrooms plugin's event BackroomsRaidEnterEvent: a player is about to enter a raid.
package com.f66.backrooms.api.event;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class BackroomsRaidEnterEvent extends Event implements Cancellable {
    private final Player player;

    public BackroomsRaidEnterEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() { return player; }

    private Component refusal;

    /** Keeps the player out, with the reason shown to him. */
    public void refuse(Component reason) {
        refusal = reason;
        setCancelled(true);
    }

    public Component getRefusal() { return refusal; }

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
