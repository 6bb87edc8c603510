// Stand-in for Paper's io.papermc.paper.datacomponent.DataComponentTypes: the item components the plugin sets.
package io.papermc.paper.datacomponent;

import io.papermc.paper.datacomponent.item.Consumable;
import io.papermc.paper.datacomponent.item.ItemLore;
import io.papermc.paper.datacomponent.item.PotionContents;
import net.kyori.adventure.text.Component;

public final class DataComponentTypes {
    public static final DataComponentType.Valued<Component> CUSTOM_NAME = new DataComponentType.Valued<>("custom_name");
    public static final DataComponentType.Valued<ItemLore> LORE = new DataComponentType.Valued<>("lore");
    public static final DataComponentType.Valued<Integer> MAX_STACK_SIZE = new DataComponentType.Valued<>("max_stack_size");
    public static final DataComponentType.Valued<Consumable> CONSUMABLE = new DataComponentType.Valued<>("consumable");
    public static final DataComponentType.Valued<PotionContents> POTION_CONTENTS =
            new DataComponentType.Valued<>("potion_contents");
    /**
     * Typed as Object here, while Paper types this component with its own UseRemainder value.
     */
    public static final DataComponentType.Valued<Object> USE_REMAINDER = new DataComponentType.Valued<>("use_remainder");

    private DataComponentTypes() {}
}
