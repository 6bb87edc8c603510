// Stand-in for Paper's com.destroystokyo.paper.event.player.PlayerPostRespawnEvent: fired once a respawn is done.
package com.destroystokyo.paper.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class PlayerPostRespawnEvent extends PlayerEvent {
    private final Location respawned;

    /**
     * Unlike Paper's event, this stub takes no bed-spawn flag and offers no isBedSpawn.
     */
    public PlayerPostRespawnEvent(Player player, Location respawned) {
        super(player);
        this.respawned = respawned;
    }

    public Location getRespawnedLocation() { return respawned.clone(); }

    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() { return HANDLERS; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }
}
