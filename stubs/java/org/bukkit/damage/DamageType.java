// Stand-in for Paper's org.bukkit.damage.DamageType: the kinds of damage the plugin and the stand-in deal.
package org.bukkit.damage;

public enum DamageType {
    GENERIC, FALL, LAVA, IN_FIRE, ON_FIRE, HOT_FLOOR, CAMPFIRE, MOB_ATTACK, PLAYER_ATTACK, ARROW
}
