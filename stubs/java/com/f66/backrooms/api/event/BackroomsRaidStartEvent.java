// Stand-in for the Backrooms plugin's event BackroomsRaidStartEvent: a raid started for a player.
package com.f66.backrooms.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class BackroomsRaidStartEvent extends Event {
    private final Player player;

    public BackroomsRaidStartEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() { return player; }

    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() { return HANDLERS; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }
}
