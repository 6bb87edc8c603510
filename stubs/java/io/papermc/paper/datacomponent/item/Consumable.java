// Stand-in for Paper's io.papermc.paper.datacomponent.item.Consumable: how an item is eaten or drunk.
package io.papermc.paper.datacomponent.item;

import io.papermc.paper.datacomponent.item.consumable.ItemUseAnimation;
import java.io.Serializable;
import net.kyori.adventure.key.Key;

/**
 * A record here holding the sound as a string, while Paper's Consumable is an interface whose
 * sound is a Key.
 */
public record Consumable(float consumeSeconds, ItemUseAnimation animation, String sound, boolean hasConsumeParticles)
        implements Serializable {
    public static Builder consumable() { return new Builder(); }

    public static final class Builder {
        private float secondi = 1.6f;
        private ItemUseAnimation animazione = ItemUseAnimation.EAT;
        private String suono = "minecraft:entity.generic.eat";
        private boolean particelle = true;

        public Builder consumeSeconds(float s) { secondi = s; return this; }
        public Builder animation(ItemUseAnimation a) { animazione = a; return this; }
        public Builder sound(Key k) { suono = k.asString(); return this; }
        public Builder hasConsumeParticles(boolean p) { particelle = p; return this; }
        public Consumable build() { return new Consumable(secondi, animazione, suono, particelle); }
    }
}
