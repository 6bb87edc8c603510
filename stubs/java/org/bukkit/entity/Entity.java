// Stand-in for Paper's org.bukkit.entity.Entity.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Metadata and custom-name methods are declared here directly, while in Paper they come from
 * Metadatable and Nameable. Code typed to those interfaces will not accept this Entity.
 */
public interface Entity extends CommandSender, PersistentDataHolder {
    UUID getUniqueId();
    EntityType getType();
    Location getLocation();
    Location getLocation(Location into);
    World getWorld();
    BoundingBox getBoundingBox();
    boolean isDead();
    boolean isValid();
    void remove();
    boolean teleport(Location to);
    boolean teleport(Location to, TeleportCause cause);
    CompletableFuture<Boolean> teleportAsync(Location to);
    CompletableFuture<Boolean> teleportAsync(Location to, TeleportCause cause);
    Vector getVelocity();
    void setVelocity(Vector v);
    List<Entity> getNearbyEntities(double x, double y, double z);
    String getCustomName();
    void setCustomName(String name);
    void setCustomNameVisible(boolean visible);
    boolean isOnGround();
    boolean isInWater();
    boolean isUnderWater();
    boolean isInLava();
    int getTicksLived();
    int getFireTicks();
    void setFireTicks(int ticks);
    void setFreezeTicks(int ticks);
    float getFallDistance();
    void setFallDistance(float distance);
    boolean isInsideVehicle();
    boolean leaveVehicle();
    List<MetadataValue> getMetadata(String key);
    void setMetadata(String key, MetadataValue value);
    void setPersistent(boolean persistent);
    void setSilent(boolean silent);
}
