// Stand-in for Paper's org.bukkit.event.player.PlayerRespawnEvent: a dead player comes back.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerRespawnEvent extends PlayerEvent {
    private Location respawnLocation;
    private final boolean bed;

    public PlayerRespawnEvent(Player player, Location respawnLocation, boolean bed) {
        super(player);
        this.respawnLocation = respawnLocation;
        this.bed = bed;
    }

    public Location getRespawnLocation() { return respawnLocation; }
    /**
     * This stub stores the given location unchecked; Bukkit rejects null and keeps a copy.
     */
    public void setRespawnLocation(Location l) { respawnLocation = l; }

    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() { return HANDLERS; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }
}
