// Stand-in for Paper's org.bukkit.event.entity.EntityTargetEvent: a mob changes target.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityTargetEvent extends EntityEvent implements Cancellable {
    /**
     * Only five reasons exist in this stub; Paper's TargetReason has more, such as TEMPT and
     * CLOSEST_ENTITY.
     */
    public enum TargetReason { CLOSEST_PLAYER, TARGET_ATTACKED_OWNER, TARGET_ATTACKED_ENTITY, FORGOT_TARGET, CUSTOM }

    private Entity target;
    private final TargetReason reason;

    public EntityTargetEvent(Entity entity, Entity target, TargetReason reason) {
        super(entity);
        this.target = target;
        this.reason = reason;
    }

    public Entity getTarget() { return target; }
    public TargetReason getReason() { return reason; }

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
