// Stand-in for Paper's org.bukkit.inventory.ItemStack: a stack of a material with its meta and data components.
package org.bukkit.inventory;

import io.papermc.paper.datacomponent.DataComponentType;
import io.papermc.paper.datacomponent.DataComponentTypes;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.function.Consumer;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemStack implements Cloneable, Serializable {
    private Material type;
    private int amount;
    private finto.Meta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
        meta = finto.Meta.per(type);
    }

    public static ItemStack empty() { return new ItemStack(Material.AIR, 0); }

    public Material getType() { return type; }

    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public boolean isEmpty() { return type.isAir() || amount <= 0; }

    public int getMaxStackSize() {
        Integer n = getData(DataComponentTypes.MAX_STACK_SIZE);
        return n != null ? n : type.getMaxStackSize();
    }

    /** A copy of the meta; changes show only through setItemMeta. */
    public ItemMeta getItemMeta() { return isEmpty() ? null : meta.clone(); }

    /**
     * Always true here, whatever kind the meta is, and null resets to the material's blank meta;
     * Paper returns false when the meta does not fit the material.
     */
    public boolean setItemMeta(ItemMeta m) {
        meta = m == null ? finto.Meta.per(type) : (finto.Meta) m.clone();
        return true;
    }

    public boolean hasItemMeta() { return !meta.vuota(); }

    public boolean editMeta(Consumer<? super ItemMeta> modifica) { return editMeta(ItemMeta.class, modifica); }

    public <M extends ItemMeta> boolean editMeta(Class<M> classe, Consumer<? super M> modifica) {
        if (!classe.isInstance(meta)) return false;
        modifica.accept(classe.cast(meta));
        return true;
    }

    public PersistentDataContainer getPersistentDataContainer() { return meta.getPersistentDataContainer(); }

    public <T> T getData(DataComponentType.Valued<T> tipo) { return meta.componente(tipo); }
    public <T> void setData(DataComponentType.Valued<T> tipo, T valore) { meta.componente(tipo, valore); }
    public boolean hasData(DataComponentType tipo) { return meta.componente(tipo) != null; }
    public void unsetData(DataComponentType tipo) { meta.togli(tipo); }

    /** Same material and meta, whatever the amount. */
    public boolean isSimilar(ItemStack o) { return o != null && o.type == type && o.meta.equals(meta); }

    @Override
    public boolean equals(Object o) { return o instanceof ItemStack i && isSimilar(i) && i.amount == amount; }

    /**
     * Leaves the meta out, unlike Paper, whose hash also covers the meta.
     */
    @Override
    public int hashCode() { return type.hashCode() * 31 + amount; }

    @Override
    public ItemStack clone() {
        try {
            ItemStack c = (ItemStack) super.clone();
            c.meta = meta.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() { return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}"; }

    /** The items (nulls and empty stacks included) as bytes; deserializeItemsFromBytes reads them back. */
    public static byte[] serializeItemsAsBytes(ItemStack[] items) {
        // Java object serialization here, so the bytes are not Paper's format and cannot be read
        // back by Paper.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(b)) {
            out.writeObject(items);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return b.toByteArray();
    }

    public static ItemStack[] deserializeItemsFromBytes(byte[] bytes) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            ItemStack[] items = (ItemStack[]) in.readObject();
            for (int i = 0; i < items.length; i++) if (items[i] == null) items[i] = empty();
            return items;
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Not serialized items", e);
        }
    }
}
