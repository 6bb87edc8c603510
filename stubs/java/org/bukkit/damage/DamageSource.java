// Stand-in for Paper's org.bukkit.damage.DamageSource: the kind of damage, who caused it and what struck.
package org.bukkit.damage;

import org.bukkit.entity.Entity;

public record DamageSource(DamageType getDamageType, Entity getCausingEntity, Entity getDirectEntity) {
}
