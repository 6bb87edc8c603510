// Stand-in for Paper's org.bukkit.event.entity.EntityTransformEvent: an entity turns into another.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Unlike Paper's, this stub has no getter for the new entities or the transform reason.
 */
public class EntityTransformEvent extends EntityEvent implements Cancellable {
    private final List<Entity> transformed;

    public EntityTransformEvent(Entity original, List<Entity> transformed) {
        super(original);
        this.transformed = transformed;
    }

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
