// Stand-in for the Backrooms plugin's event BackroomsRaidLeaveEvent: a player left a raid.
package com.f66.backrooms.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class BackroomsRaidLeaveEvent extends Event {
    private final Player player;

    public BackroomsRaidLeaveEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() { return player; }

    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() { return HANDLERS; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }
}
