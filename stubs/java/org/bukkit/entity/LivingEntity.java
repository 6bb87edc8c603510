// Stand-in for Paper's org.bukkit.entity.LivingEntity.
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.Location;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.Attribute;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

/**
 * Health and damage methods are declared here directly, while in Paper they come from Damageable,
 * and the attribute methods come from Attributable.
 */
public interface LivingEntity extends Entity, ProjectileSource {
    double getHealth();
    void setHealth(double health);
    double getAbsorptionAmount();
    AttributeInstance getAttribute(Attribute attribute);
    void registerAttribute(Attribute attribute);
    void damage(double amount);
    void damage(double amount, Entity source);
    Player getKiller();
    /**
     * Paper declares this on Entity, where it also serves entities that are not living.
     */
    EntityDamageEvent getLastDamageCause();
    void setNoDamageTicks(int ticks);
    Location getEyeLocation();
    boolean hasLineOfSight(Entity other);
    boolean addPotionEffect(PotionEffect effect);
    boolean addPotionEffects(Collection<PotionEffect> effects);
    void removePotionEffect(PotionEffectType type);
    PotionEffect getPotionEffect(PotionEffectType type);
    Collection<PotionEffect> getActivePotionEffects();
    EntityEquipment getEquipment();
    void setAI(boolean ai);
    void setRemoveWhenFarAway(boolean remove);
    void setCanPickupItems(boolean pickup);
    int getMaximumAir();
    void setRemainingAir(int air);
    boolean isClimbing();
    boolean isGliding();
    void swingMainHand();
}
