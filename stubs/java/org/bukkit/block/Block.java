// Stand-in for Paper's org.bukkit.block.Block: a place in a world, reading and writing the world's state.
package org.bukkit.block;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Door;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }
    public Block getRelative(int dx, int dy, int dz) { return new Block(world, x + dx, y + dy, z + dz); }
    public Block getRelative(BlockFace f) { return getRelative(f, 1); }
    public Block getRelative(BlockFace f, int n) { return getRelative(f.getModX() * n, f.getModY() * n, f.getModZ() * n); }

    public Material getType() { return world.tipo(x, y, z); }
    public BlockData getBlockData() { return world.dati(x, y, z); }
    public void setType(Material m) { setBlockData(m.createBlockData(), true); }
    public void setType(Material m, boolean fisica) { setBlockData(m.createBlockData(), fisica); }
    public void setBlockData(BlockData d) { setBlockData(d, true); }

    /** With physics, a door's other half follows its opening, as the game does. */
    public void setBlockData(BlockData d, boolean fisica) {
        world.imposta(x, y, z, d);
        if (fisica && d instanceof Door porta) {
            Block altra = getRelative(porta.getHalf() == Door.Half.BOTTOM ? BlockFace.UP : BlockFace.DOWN);
            if (altra.getBlockData() instanceof Door a && a.getMaterial() == d.getMaterial() && a.isOpen() != porta.isOpen()) {
                a.setOpen(porta.isOpen());
                world.imposta(altra.x, altra.y, altra.z, a);
            }
        }
    }

    public BlockState getState() { return getState(true); }

    /**
     * This stub ignores the snapshot flag, while Paper's default state is a copy that changes the
     * world only on update.
     */
    public BlockState getState(boolean snapshot) {
        finto.Tile t = world.tile(x, y, z);
        return t != null ? t.stato() : new finto.Stato(this);
    }

    public boolean isEmpty() { return getType().isAir(); }
    public boolean isLiquid() { return getType() == Material.WATER || getType() == Material.LAVA; }
    public boolean isPassable() { return finto.Blocchi.forma(getBlockData()).isEmpty(); }

    public boolean isReplaceable() {
        Material m = getType();
        return m.isAir() || isLiquid() || m == Material.FIRE || m == Material.SOUL_FIRE;
    }

    public VoxelShape getCollisionShape() { return new VoxelShape(finto.Blocchi.forma(getBlockData())); }

    public BoundingBox getBoundingBox() {
        return isEmpty() ? new BoundingBox(x, y, z, x, y, z) : BoundingBox.of(this);
    }

    /** What breaking the block by hand gives: the block itself, and a container's contents. */
    public Collection<ItemStack> getDrops() {
        List<ItemStack> l = new ArrayList<>();
        Material m = getType();
        // Paper picks drops by loot table, so stone gives cobblestone, while this stub gives the
        // block's own item, or nothing for the types named here.
        if (m.isItem() && m != Material.BEDROCK && m != Material.BARRIER && !m.name().endsWith("PORTAL")) l.add(new ItemStack(m));
        return l;
    }

    /** Breaks the block and drops what it gives; false when there was nothing to break. */
    public boolean breakNaturally() {
        if (isEmpty() || isLiquid()) return false;
        Location centro = getLocation().add(0.5, 0.5, 0.5);
        List<ItemStack> roba = new ArrayList<>(getDrops());
        finto.Tile t = world.tile(x, y, z);
        if (t != null) for (ItemStack i : t.inventario().getContents()) if (i != null) roba.add(i);
        setType(Material.AIR);
        for (ItemStack i : roba) world.dropItemNaturally(centro, i);
        return true;
    }

    @Override
    public boolean equals(Object o) { return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z; }

    @Override
    public int hashCode() { return ((world.hashCode() * 31 + x) * 31 + y) * 31 + z; }

    @Override
    public String toString() { return "Block{" + world.getName() + "," + x + "," + y + "," + z + "=" + getType() + "}"; }
}
