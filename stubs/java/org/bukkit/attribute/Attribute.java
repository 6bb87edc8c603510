// Stand-in for Paper's org.bukkit.attribute.Attribute: the attributes the plugin reads and changes.
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH, ATTACK_DAMAGE, FOLLOW_RANGE, MOVEMENT_SPEED, OXYGEN_BONUS, WATER_MOVEMENT_EFFICIENCY
}
