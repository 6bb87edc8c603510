// Stand-in for the Backrooms plugin's event BackroomsLevelRegenerateEvent: a level is about to be rebuilt.
package com.f66.backrooms.api.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class BackroomsLevelRegenerateEvent extends Event {
    private final String level;

    public BackroomsLevelRegenerateEvent(String level) { this.level = level; }

    public String getLevel() { return level; }

    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() { return HANDLERS; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }
}
