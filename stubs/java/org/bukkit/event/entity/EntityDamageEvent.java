// Stand-in for Paper's org.bukkit.event.entity.EntityDamageEvent: an entity takes damage.
package org.bukkit.event.entity;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    /**
     * Only these twelve causes exist in this stub; Paper's DamageCause has more, such as DROWNING
     * and SUFFOCATION.
     */
    public enum DamageCause { CUSTOM, ENTITY_ATTACK, PROJECTILE, FALL, FIRE, FIRE_TICK, LAVA, HOT_FLOOR, CAMPFIRE, THORNS, VOID, KILL }

    private final DamageCause cause;
    private final DamageSource source;
    private double damage;

    public EntityDamageEvent(Entity damagee, DamageCause cause, DamageSource source, double damage) {
        super(damagee);
        this.cause = cause;
        this.source = source;
        this.damage = damage;
    }

    public DamageCause getCause() { return cause; }
    public DamageSource getDamageSource() { return source; }
    public double getDamage() { return damage; }
    public void setDamage(double damage) { this.damage = damage; }

    /** The damage after armour and the like; the stand-in has none of them. */
    public double getFinalDamage() { return damage; }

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
