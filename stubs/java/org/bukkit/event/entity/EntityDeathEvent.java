// Stand-in for Paper's org.bukkit.event.entity.EntityDeathEvent: a living entity dies.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Unlike Paper's, this event cannot be cancelled, and the experience given to setDroppedExp has no
 * getter.
 */
public class EntityDeathEvent extends EntityEvent {
    private final DamageSource source;
    private final List<ItemStack> drops;
    private int exp;

    public EntityDeathEvent(LivingEntity entity, DamageSource source, List<ItemStack> drops, int exp) {
        super(entity);
        this.source = source;
        this.drops = drops;
        this.exp = exp;
    }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) entity; }

    public List<ItemStack> getDrops() { return drops; }
    public void setDroppedExp(int exp) { this.exp = exp; }

    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() { return HANDLERS; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }
}
