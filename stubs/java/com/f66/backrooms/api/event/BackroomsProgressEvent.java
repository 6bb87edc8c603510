// Stand-in for the Backrooms plugin's event BackroomsProgressEvent: a player made progress.
package com.f66.backrooms.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class BackroomsProgressEvent extends Event {
    private final Player player;
    private final String what;

    public BackroomsProgressEvent(Player player, String what) {
        this.player = player;
        this.what = what;
    }

    public Player getPlayer() { return player; }

    public String getWhat() { return what; }

    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() { return HANDLERS; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }
}
