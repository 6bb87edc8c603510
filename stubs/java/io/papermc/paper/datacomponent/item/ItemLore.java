// Stand-in for Paper's io.papermc.paper.datacomponent.item.ItemLore: the lines under an item's name.
package io.papermc.paper.datacomponent.item;

import java.util.List;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;

public record ItemLore(List<Component> lines) {
    public static ItemLore lore(List<? extends ComponentLike> lines) {
        return new ItemLore(lines.stream().map(ComponentLike::asComponent).toList());
    }
}
