// Stand-in for the MMS plugin's event CacciaLimboFinitaEvent: a player's limbo chase ended, with the hits he took.
package it.f66.mms.api;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class CacciaLimboFinitaEvent extends Event {
    private final Player player;
    private final int colpi;

    public CacciaLimboFinitaEvent(Player player, int colpi) {
        this.player = player;
        this.colpi = colpi;
    }

    public Player getPlayer() { return player; }

    public int getColpi() { return colpi; }

    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() { return HANDLERS; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }
}
