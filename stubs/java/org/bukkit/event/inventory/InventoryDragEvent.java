// Stand-in for Paper's org.bukkit.event.inventory.InventoryDragEvent: items dragged over slots.
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryEvent implements Cancellable {
    private final ItemStack oldCursor;
    private final Map<Integer, ItemStack> slots;

    public InventoryDragEvent(InventoryView view, ItemStack oldCursor, Map<Integer, ItemStack> slots) {
        super(view);
        this.oldCursor = oldCursor;
        this.slots = slots;
    }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    /**
     * This stub returns the stored stack itself, unlike Bukkit, which returns a copy, so edits
     * here reach the caller's stack.
     */
    public ItemStack getOldCursor() { return oldCursor; }
    public Set<Integer> getRawSlots() { return slots.keySet(); }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() { return HANDLERS; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }
}
