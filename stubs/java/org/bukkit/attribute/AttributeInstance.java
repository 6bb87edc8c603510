// Stand-in for Paper's org.bukkit.attribute.AttributeInstance: a base value and the modifiers added to it.
package org.bukkit.attribute;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;

public class AttributeInstance {
    private double base;
    private final Map<NamespacedKey, AttributeModifier> modifiche = new LinkedHashMap<>();

    public AttributeInstance(double base) { this.base = base; }

    public double getBaseValue() { return base; }
    public void setBaseValue(double base) { this.base = base; }
    public AttributeModifier getModifier(NamespacedKey key) { return modifiche.get(key); }
    public void removeModifier(NamespacedKey key) { modifiche.remove(key); }

    public void addTransientModifier(AttributeModifier m) {
        if (modifiche.containsKey(m.getKey())) throw new IllegalArgumentException("Modifier is already applied: " + m.getKey());
        modifiche.put(m.getKey(), m);
    }

    /**
     * Unlike Paper, this sum is not clamped to the attribute's allowed range.
     */
    public double getValue() {
        double v = base;
        for (AttributeModifier m : modifiche.values()) v += m.getAmount();
        return v;
    }
}
