// Part of the Paper stand-in: a chest's block entity (Paper's org.bukkit.block.Chest state): items, name, data.
package finto;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;

public final class Tile {
    private final Block blocco;
    private final Cassa stato = new Cassa();
    private final Inventario inventario = new Inventario(27, InventoryType.CHEST, stato);
    private final Dati dati = new Dati();
    private Component nome;

    public Tile(Block blocco) { this.blocco = blocco; }

    /** The blocks that keep a block entity here. */
    public static boolean serve(Material m) { return m == Material.CHEST || m == Material.TRAPPED_CHEST; }

    public Chest stato() { return stato; }

    public Inventario inventario() { return inventario; }

    /** The other half of a double chest, or null for a single one. */
    private Tile compagna() {
        if (!(blocco.getBlockData() instanceof org.bukkit.block.data.type.Chest c) || c.getType() == org.bukkit.block.data.type.Chest.Type.SINGLE) return null;
        BlockFace lato = ruota(c.getFacing(), c.getType() == org.bukkit.block.data.type.Chest.Type.LEFT);
        Block b = blocco.getRelative(lato);
        Tile t = b.getWorld().tile(b.getX(), b.getY(), b.getZ());
        return t != null && b.getBlockData() instanceof org.bukkit.block.data.type.Chest a
                && a.getFacing() == c.getFacing() && a.getType() != c.getType() && a.getType() != org.bukkit.block.data.type.Chest.Type.SINGLE ? t : null;
    }

    /** A LEFT half finds its mate clockwise of its facing, a RIGHT half anticlockwise. */
    private static BlockFace ruota(BlockFace f, boolean orario) {
        BlockFace[] giro = {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST};
        for (int i = 0; i < 4; i++) if (giro[i] == f) return giro[(i + (orario ? 1 : 3)) % 4];
        return f;
    }

    private final class Cassa implements Chest {
        @Override public Block getBlock() { return blocco; }
        @Override public Dati getPersistentDataContainer() { return dati; }
        @Override public Inventory getBlockInventory() { return inventario; }
        /**
         * The name lands on the block at once here, while on Paper a state's changes reach the
         * block only through update().
         */
        @Override public void setCustomName(String n) { nome = n == null ? null : LegacyComponentSerializer.legacySection().deserialize(n); }

        @Override
        public Inventory getInventory() {
            Tile altra = compagna();
            if (altra == null) return inventario;
            boolean sinistra = ((org.bukkit.block.data.type.Chest) blocco.getBlockData()).getType() == org.bukkit.block.data.type.Chest.Type.LEFT;
            return sinistra ? new Inventario.Doppio(inventario, altra.inventario) : new Inventario.Doppio(altra.inventario, inventario);
        }

        @Override
        public boolean equals(Object o) { return o instanceof Cassa c && c.getBlock().equals(blocco); }

        @Override
        public int hashCode() { return blocco.hashCode(); }
    }
}
