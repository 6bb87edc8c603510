// Stand-in for Paper's org.bukkit.Chunk: a 16x16 column of a world, with its own persistent data.
package org.bukkit;

import java.util.List;
import org.bukkit.generator.structure.GeneratedStructure;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * A final class here, while in Bukkit Chunk is an interface.
 */
public final class Chunk {
    private final World world;
    private final int x;
    private final int z;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public static long getChunkKey(int x, int z) { return (long) x & 0xffffffffL | ((long) z & 0xffffffffL) << 32; }

    public static long getChunkKey(Location l) { return getChunkKey(l.getBlockX() >> 4, l.getBlockZ() >> 4); }

    public long getChunkKey() { return getChunkKey(x, z); }
    public int getX() { return x; }
    public int getZ() { return z; }
    public PersistentDataContainer getPersistentDataContainer() { return world.datiChunk(x, z); }

    /** The structures of the world that touch this chunk. */
    public List<GeneratedStructure> getStructures() {
        org.bukkit.util.BoundingBox riquadro = new org.bukkit.util.BoundingBox(x << 4, world.getMinHeight(), z << 4,
                (x << 4) + 16, world.getMaxHeight(), (z << 4) + 16);
        return world.strutture().stream().filter(s -> s.getBoundingBox().overlaps(riquadro)).toList();
    }

    @Override
    public boolean equals(Object o) { return o instanceof Chunk c && c.world == world && c.x == x && c.z == z; }

    @Override
    public int hashCode() { return world.hashCode() * 31 + Long.hashCode(getChunkKey()); }
}
