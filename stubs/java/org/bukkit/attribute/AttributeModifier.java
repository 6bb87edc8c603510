// Stand-in for Paper's org.bukkit.attribute.AttributeModifier: a keyed change to an attribute.
package org.bukkit.attribute;

import org.bukkit.NamespacedKey;

public record AttributeModifier(NamespacedKey getKey, double getAmount, Operation getOperation) {
    public enum Operation { ADD_NUMBER }
}
