// Part of the Paper stand-in: block data by material (Paper's BlockData kinds) and their collision shapes.
package finto;

import java.util.List;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.block.data.type.Chest;
import org.bukkit.block.data.type.Door;
import org.bukkit.util.BoundingBox;

public final class Blocchi {
    private Blocchi() {}

    public static BlockData dati(Material m) {
        String n = m.name();
        if (n.endsWith("_DOOR")) return new Porta(m);
        if (n.endsWith("_TRAPDOOR") || n.endsWith("_FENCE_GATE")) return new Apribile(m);
        if (m == Material.CHEST || m == Material.TRAPPED_CHEST) return new Cassa(m);
        if (m == Material.WATER || m == Material.LAVA) return new Liquido(m);
        if (m == Material.LADDER) return new Scala(m);
        // Every other material gets data with no properties, so stairs, slabs, beds and the like
        // lack their BlockData subtypes here.
        return new Semplice(m);
    }

    /** Solid blocks fill their cube, a chest a little less; open doors and gates and the rest have none. */
    public static List<BoundingBox> forma(BlockData d) {
        // In the game an open door or trapdoor still blocks a thin panel, and a closed door is a
        // thin slab, not a full cube.
        if (d instanceof Openable o && o.isOpen() || !d.getMaterial().isSolid()) return List.of();
        if (d instanceof Chest) return List.of(new BoundingBox(0.0625, 0, 0.0625, 0.9375, 0.875, 0.9375));
        return List.of(new BoundingBox(0, 0, 0, 1, 1, 1));
    }

    static class Semplice implements BlockData {
        private final Material tipo;

        Semplice(Material tipo) { this.tipo = tipo; }

        @Override public Material getMaterial() { return tipo; }

        @Override
        public Semplice clone() {
            try {
                return (Semplice) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public boolean equals(Object o) { return o != null && o.getClass() == getClass() && toString().equals(o.toString()); }

        @Override
        public int hashCode() { return toString().hashCode(); }

        /**
         * Subclasses add one bracket each with capitalised enum names, unlike the game's single
         * lower-case block-state list.
         */
        @Override
        public String toString() { return "minecraft:" + tipo.name().toLowerCase(); }
    }

    static class Girevole extends Semplice implements Directional {
        private BlockFace verso = BlockFace.NORTH;

        Girevole(Material tipo) { super(tipo); }

        @Override public BlockFace getFacing() { return verso; }
        @Override public void setFacing(BlockFace f) { verso = f; }
        @Override public String toString() { return super.toString() + "[facing=" + verso + "]"; }
    }

    static class Apribile extends Girevole implements Openable {
        private boolean aperto;

        Apribile(Material tipo) { super(tipo); }

        @Override public boolean isOpen() { return aperto; }
        @Override public void setOpen(boolean o) { aperto = o; }
        @Override public String toString() { return super.toString() + "[open=" + aperto + "]"; }
    }

    static final class Porta extends Apribile implements Door {
        private Half meta = Half.BOTTOM;

        Porta(Material tipo) { super(tipo); }

        @Override public Half getHalf() { return meta; }
        @Override public void setHalf(Half h) { meta = h; }
        @Override public String toString() { return super.toString() + "[half=" + meta + "]"; }
    }

    static final class Cassa extends Girevole implements Chest {
        private Type tipo = Type.SINGLE;
        private boolean bagnata;

        Cassa(Material m) { super(m); }

        @Override public Type getType() { return tipo; }
        @Override public void setType(Type t) { tipo = t; }
        @Override public boolean isWaterlogged() { return bagnata; }
        @Override public void setWaterlogged(boolean w) { bagnata = w; }
        @Override public String toString() { return super.toString() + "[type=" + tipo + ",waterlogged=" + bagnata + "]"; }
    }

    static final class Scala extends Girevole implements Waterlogged {
        private boolean bagnata;

        Scala(Material m) { super(m); }

        @Override public boolean isWaterlogged() { return bagnata; }
        @Override public void setWaterlogged(boolean w) { bagnata = w; }
        @Override public String toString() { return super.toString() + "[waterlogged=" + bagnata + "]"; }
    }

    static final class Liquido extends Semplice implements Levelled {
        private int livello;

        Liquido(Material m) { super(m); }

        @Override public int getLevel() { return livello; }
        /**
         * Accepts any level; the game rejects one outside its allowed range.
         */
        @Override public void setLevel(int l) { livello = l; }
        @Override public String toString() { return super.toString() + "[level=" + livello + "]"; }
    }
}
