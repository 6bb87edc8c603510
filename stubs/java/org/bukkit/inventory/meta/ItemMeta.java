// Stand-in for Paper's org.bukkit.inventory.meta.ItemMeta: an item's name, lore and persistent data.
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends PersistentDataHolder, Cloneable {
    void displayName(Component name);

    List<Component> lore();

    void lore(List<Component> lore);

    ItemMeta clone();
}
