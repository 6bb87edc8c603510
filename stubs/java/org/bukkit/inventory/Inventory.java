// Stand-in for Paper's org.bukkit.inventory.Inventory: numbered slots of items.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface Inventory {
    int getSize();

    /** The item in the slot, null when empty. */
    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack item);

    /** Fills similar stacks first, then empty slots; what did not fit comes back by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    void clear();

    int firstEmpty();

    boolean isEmpty();

    InventoryType getType();

    InventoryHolder getHolder(boolean snapshot);

    List<HumanEntity> getViewers();
}
