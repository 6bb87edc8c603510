// Stand-in for Paper's org.bukkit.event.entity.EntityBreakDoorEvent: a mob breaks a door.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.HandlerList;

public class EntityBreakDoorEvent extends EntityChangeBlockEvent {
    public EntityBreakDoorEvent(LivingEntity entity, Block door) {
        super(entity, door, org.bukkit.Material.AIR.createBlockData());
    }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) entity; }

    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() { return HANDLERS; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }
}
