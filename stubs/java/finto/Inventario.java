// Part of the Paper stand-in: an inventory (Paper's Inventory) and its player, crafting and double-chest kinds.
package finto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Inventario implements Inventory {
    private final ItemStack[] slot;
    private final InventoryType tipo;
    private final InventoryHolder holder;
    final List<HumanEntity> spettatori = new ArrayList<>();
    /** The title its window shows, when it has one. */
    public net.kyori.adventure.text.Component titolo;

    public Inventario(int dimensione, InventoryType tipo, InventoryHolder holder) {
        slot = new ItemStack[dimensione];
        this.tipo = tipo;
        this.holder = holder;
    }

    /** Adds or removes someone who has this inventory open. */
    void vedi(HumanEntity h, boolean si) {
        spettatori.remove(h);
        if (si) spettatori.add(h);
    }

    static boolean vuoto(ItemStack i) { return i == null || i.isEmpty(); }

    @Override public int getSize() { return slot.length; }
    @Override public ItemStack getItem(int i) { return vuoto(slot[i]) ? null : slot[i]; }
    @Override public void setItem(int i, ItemStack item) { slot[i] = vuoto(item) ? null : item.clone(); }
    @Override public InventoryType getType() { return tipo; }
    @Override public InventoryHolder getHolder(boolean snapshot) { return holder; }
    @Override public List<HumanEntity> getViewers() { return new ArrayList<>(spettatori); }
    @Override public void clear() { for (int i = 0; i < getSize(); i++) setItem(i, null); }
    @Override public boolean isEmpty() { return Arrays.stream(getContents()).allMatch(Inventario::vuoto); }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] c = new ItemStack[getSize()];
        for (int i = 0; i < c.length; i++) c[i] = getItem(i);
        return c;
    }

    @Override
    public void setContents(ItemStack[] items) {
        for (int i = 0; i < getSize(); i++) setItem(i, i < items.length ? items[i] : null);
    }

    /** The slots addItem and firstEmpty use. */
    int slotRiempibili() { return getSize(); }

    @Override
    public int firstEmpty() {
        for (int i = 0; i < slotRiempibili(); i++) if (getItem(i) == null) return i;
        return -1;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> avanzi = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            ItemStack item = items[n];
            if (vuoto(item)) continue;
            int resto = item.getAmount();
            int max = item.getMaxStackSize();
            for (int i = 0; i < slotRiempibili() && resto > 0; i++) {
                ItemStack c = getItem(i);
                if (c != null && c.isSimilar(item) && c.getAmount() < max) {
                    int messi = Math.min(resto, max - c.getAmount());
                    c = c.clone();
                    c.setAmount(c.getAmount() + messi);
                    setItem(i, c);
                    resto -= messi;
                }
            }
            for (int i = 0; i < slotRiempibili() && resto > 0; i++) {
                if (getItem(i) == null) {
                    ItemStack c = item.clone();
                    c.setAmount(Math.min(resto, max));
                    setItem(i, c);
                    resto -= c.getAmount();
                }
            }
            if (resto > 0) {
                ItemStack a = item.clone();
                a.setAmount(resto);
                avanzi.put(n, a);
            }
        }
        return avanzi;
    }

    /** A player's inventory: 0-8 hotbar, 9-35 storage, 36-39 boots to helmet, 40 off hand. */
    public static final class DelGiocatore extends Inventario implements PlayerInventory, org.bukkit.inventory.EntityEquipment {
        /**
         * Never assigned, so the main hand is always hotbar slot 0 in this stub, while in Paper it
         * follows the slot the player has selected.
         */
        private int mano;

        public DelGiocatore(InventoryHolder holder) { super(41, InventoryType.PLAYER, holder); }

        @Override int slotRiempibili() { return 36; }
        /**
         * Every slot other than the main hand gives the off-hand item here, armor slots included,
         * while Paper returns the item in the slot asked for.
         */
        @Override public ItemStack getItem(org.bukkit.inventory.EquipmentSlot s) { return s == org.bukkit.inventory.EquipmentSlot.HAND ? getItemInMainHand() : getItemInOffHand(); }
        @Override public ItemStack getItemInMainHand() { return pieno(getItem(mano)); }
        @Override public void setItemInMainHand(ItemStack i) { setItem(mano, i); }
        @Override public ItemStack getItemInOffHand() { return pieno(getItem(40)); }
        @Override public void setItemInOffHand(ItemStack i) { setItem(40, i); }
        @Override public ItemStack[] getArmorContents() { return Arrays.copyOfRange(getContents(), 36, 40); }

        @Override
        public void setArmorContents(ItemStack[] items) {
            for (int i = 0; i < 4; i++) setItem(36 + i, i < items.length ? items[i] : null);
        }
    }

    static ItemStack pieno(ItemStack i) { return i == null ? ItemStack.empty() : i; }

    /** The 2x2 crafting grid of a player's own inventory: slot 0 the result, 1-4 the grid. */
    public static final class Tavolo extends Inventario implements CraftingInventory {
        public Tavolo(InventoryHolder holder) { super(5, InventoryType.CRAFTING, holder); }

        @Override public ItemStack[] getMatrix() { return Arrays.copyOfRange(getContents(), 1, 5); }

        @Override
        public void setMatrix(ItemStack[] items) {
            for (int i = 0; i < 4; i++) setItem(1 + i, i < items.length ? items[i] : null);
        }
    }

    /** The two halves of a double chest seen as one: the left half's 27 slots, then the right half's. */
    public static final class Doppio extends Inventario implements DoubleChestInventory {
        private final Inventario sinistra;
        private final Inventario destra;
        private final DoubleChest holder = new DoubleChest(this);

        public Doppio(Inventario sinistra, Inventario destra) {
            super(0, InventoryType.CHEST, null);
            this.sinistra = sinistra;
            this.destra = destra;
        }

        private Inventario lato(int i) { return i < sinistra.getSize() ? sinistra : destra; }
        private int dentro(int i) { return i < sinistra.getSize() ? i : i - sinistra.getSize(); }

        @Override public Inventory getLeftSide() { return sinistra; }
        @Override public Inventory getRightSide() { return destra; }
        @Override public int getSize() { return sinistra.getSize() + destra.getSize(); }
        @Override public ItemStack getItem(int i) { return lato(i).getItem(dentro(i)); }
        @Override public void setItem(int i, ItemStack item) { lato(i).setItem(dentro(i), item); }
        @Override public InventoryHolder getHolder(boolean snapshot) { return holder; }

        @Override
        void vedi(HumanEntity h, boolean si) {
            sinistra.vedi(h, si);
            destra.vedi(h, si);
        }

        @Override
        public List<HumanEntity> getViewers() {
            List<HumanEntity> l = new ArrayList<>();
            for (HumanEntity h : sinistra.spettatori) if (!l.contains(h)) l.add(h);
            for (HumanEntity h : destra.spettatori) if (!l.contains(h)) l.add(h);
            return l;
        }

        @Override
        public boolean equals(Object o) { return o instanceof Doppio d && d.sinistra == sinistra && d.destra == destra; }

        @Override
        public int hashCode() { return sinistra.hashCode() * 31 + destra.hashCode(); }
    }
}
