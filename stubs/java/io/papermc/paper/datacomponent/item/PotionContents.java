// Stand-in for Paper's io.papermc.paper.datacomponent.item.PotionContents: a potion's colour and effects.
package io.papermc.paper.datacomponent.item;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.Color;
import org.bukkit.potion.PotionEffect;

public record PotionContents(Color customColor, List<PotionEffect> customEffects) implements Serializable {
    /**
     * Only colour and custom effects can be set, while Paper's builder also takes a base potion
     * type.
     */
    public static Builder potionContents() { return new Builder(); }

    public static final class Builder {
        private Color colore;
        private final List<PotionEffect> effetti = new ArrayList<>();

        public Builder customColor(Color c) { colore = c; return this; }
        public Builder addCustomEffect(PotionEffect e) { effetti.add(e); return this; }
        public PotionContents build() { return new PotionContents(colore, List.copyOf(effetti)); }
    }
}
