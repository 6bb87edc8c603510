// Stand-in for Paper's org.bukkit.potion.PotionEffectType: the effects the plugin gives.
package org.bukkit.potion;

public enum PotionEffectType {
    BLINDNESS, DARKNESS, NAUSEA, REGENERATION, RESISTANCE, SLOWNESS
}
