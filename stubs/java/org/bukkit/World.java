// Stand-in for Paper's org.bukkit.World: a flat world that holds its blocks, block entities, chunks and entities.
package org.bukkit;

import io.papermc.paper.block.fluid.FluidData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.generator.structure.GeneratedStructure;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class World {
    public enum Environment { NORMAL, NETHER, THE_END }

    /** The flat ground: bedrock at the bottom, stone, three of dirt, grass on top at this height. */
    public static final int SUOLO = 63;

    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final Environment environment;
    private final Map<Long, BlockData> blocchi = new HashMap<>();
    private final Map<Long, finto.Tile> tile = new HashMap<>();
    private final Map<UUID, Entity> entita = new LinkedHashMap<>();
    private final Set<Long> caricati = new HashSet<>();
    private final Map<Long, Set<Plugin>> biglietti = new HashMap<>();
    private final Map<Long, PersistentDataContainer> datiChunk = new HashMap<>();
    private final Map<String, Object> regole = new HashMap<>();
    private final List<GeneratedStructure> strutture = new ArrayList<>();
    private final WorldBorder bordo = new WorldBorder();
    private Location spawn;
    private boolean pvp = true;

    public World(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
        spawn = new Location(this, 0.5, SUOLO + 1, 0.5);
    }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public Environment getEnvironment() { return environment; }
    /**
     * This stub gives these two heights for every environment, while in Paper the Nether and the
     * End run from 0 to 256.
     */
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }
    public Location getSpawnLocation() { return spawn.clone(); }
    public boolean getPVP() { return pvp; }
    public void setPVP(boolean pvp) { this.pvp = pvp; }
    public WorldBorder getWorldBorder() { return bordo; }

    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) { return (T) regole.getOrDefault(rule.getName(), rule.getDefault()); }

    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        regole.put(rule.getName(), value);
        return true;
    }

    /* === blocks === */

    static long chiave(int x, int y, int z) {
        return ((long) x & 0x3ffffffL) << 38 | ((long) z & 0x3ffffffL) << 12 | (long) y & 0xfffL;
    }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    /** What the generator puts at that height. */
    private Material generato(int y) {
        if (y < getMinHeight() || y >= getMaxHeight()) return Material.VOID_AIR;
        if (y == getMinHeight()) return Material.BEDROCK;
        if (y < SUOLO - 3) return Material.STONE;
        if (y < SUOLO) return Material.DIRT;
        return y == SUOLO ? Material.GRASS_BLOCK : Material.AIR;
    }

    /** The block data at that spot; the caller gets its own copy. */
    public BlockData dati(int x, int y, int z) {
        caricati.add(Chunk.getChunkKey(x >> 4, z >> 4));
        BlockData d = blocchi.get(chiave(x, y, z));
        return d != null ? d.clone() : generato(y).createBlockData();
    }

    public Material tipo(int x, int y, int z) {
        BlockData d = blocchi.get(chiave(x, y, z));
        return d != null ? d.getMaterial() : generato(y);
    }

    /** Sets the block; a block entity stays only while the block keeps its type. */
    public void imposta(int x, int y, int z, BlockData d) {
        caricati.add(Chunk.getChunkKey(x >> 4, z >> 4));
        long k = chiave(x, y, z);
        Material prima = tipo(x, y, z);
        blocchi.put(k, d.clone());
        if (prima != d.getMaterial()) tile.remove(k);
        if (finto.Tile.serve(d.getMaterial())) tile.computeIfAbsent(k, q -> new finto.Tile(getBlockAt(x, y, z)));
    }

    /** The block entity at that spot, or null. */
    public finto.Tile tile(int x, int y, int z) { return tile.get(chiave(x, y, z)); }

    /**
     * The height map argument is ignored here, while Paper finds the column's top by the given
     * map.
     */
    public int getHighestBlockYAt(int x, int z, HeightMap map) {
        int cima = SUOLO;
        for (long k : blocchi.keySet()) {
            int y = (int) (k << 52 >> 52);
            if (y > cima && (int) (k >> 38) == x && (int) (k << 26 >> 38) == z) cima = y;
        }
        for (int y = cima; y > getMinHeight(); y--) {
            Material m = tipo(x, y, z);
            if (m.isSolid() || m == Material.WATER || m == Material.LAVA) return y;
        }
        return getMinHeight();
    }

    public FluidData getFluidData(int x, int y, int z) {
        BlockData d = dati(x, y, z);
        Fluid f = d.getMaterial() == Material.WATER || d instanceof Waterlogged w && w.isWaterlogged() ? Fluid.WATER
                : d.getMaterial() == Material.LAVA ? Fluid.LAVA : Fluid.EMPTY;
        return () -> f;
    }

    /* === chunks === */

    public boolean isChunkLoaded(int x, int z) { return caricati.contains(Chunk.getChunkKey(x, z)); }

    public boolean loadChunk(int x, int z) {
        caricati.add(Chunk.getChunkKey(x, z));
        return true;
    }

    /** Unloads a chunk no ticket and no player holds; the host's part. */
    public boolean unloadChunk(int x, int z) {
        long k = Chunk.getChunkKey(x, z);
        if (biglietti.containsKey(k)) return false;
        for (Player p : getPlayers()) {
            if (Math.abs((p.getLocation().getBlockX() >> 4) - x) <= finto.Server.VISTA
                    && Math.abs((p.getLocation().getBlockZ() >> 4) - z) <= finto.Server.VISTA) return false;
        }
        return caricati.remove(k);
    }

    public Chunk getChunkAt(int x, int z) {
        loadChunk(x, z);
        return new Chunk(this, x, z);
    }

    public Chunk[] getLoadedChunks() {
        return caricati.stream().map(k -> new Chunk(this, (int) (long) k, (int) (k >> 32))).toArray(Chunk[]::new);
    }

    /** A loaded chunk answers at once; another is loaded on the next tick, as the server would. */
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate) {
        // The generate flag is ignored here, while Paper completes the future with null for a
        // chunk not yet generated when the flag is false.
        if (isChunkLoaded(x, z)) return CompletableFuture.completedFuture(new Chunk(this, x, z));
        CompletableFuture<Chunk> futuro = new CompletableFuture<>();
        finto.Server.di().dopo(1, () -> futuro.complete(getChunkAt(x, z)));
        return futuro;
    }

    public CompletableFuture<Chunk> getChunkAtAsync(Location l) {
        return getChunkAtAsync(l.getBlockX() >> 4, l.getBlockZ() >> 4, true);
    }

    public void getChunkAtAsync(int x, int z, boolean generate, Consumer<Chunk> callback) {
        getChunkAtAsync(x, z, generate).thenAccept(callback);
    }

    public boolean addPluginChunkTicket(int x, int z, Plugin plugin) {
        loadChunk(x, z);
        return biglietti.computeIfAbsent(Chunk.getChunkKey(x, z), k -> new HashSet<>()).add(plugin);
    }

    public boolean removePluginChunkTicket(int x, int z, Plugin plugin) {
        long k = Chunk.getChunkKey(x, z);
        Set<Plugin> s = biglietti.get(k);
        if (s == null || !s.remove(plugin)) return false;
        if (s.isEmpty()) biglietti.remove(k);
        return true;
    }

    PersistentDataContainer datiChunk(int x, int z) {
        return datiChunk.computeIfAbsent(Chunk.getChunkKey(x, z), k -> new finto.Dati());
    }

    /** Structures placed in this world (the host's part: the stand-in generates none). */
    public List<GeneratedStructure> strutture() { return strutture; }

    /* === entities === */

    public void aggiungi(Entity e) {
        entita.put(e.getUniqueId(), e);
        loadChunk(e.getLocation().getBlockX() >> 4, e.getLocation().getBlockZ() >> 4);
    }

    public void togli(Entity e) { entita.remove(e.getUniqueId()); }

    public List<Entity> getEntities() { return new ArrayList<>(entita.values()); }

    public List<Player> getPlayers() {
        List<Player> l = new ArrayList<>();
        for (Entity e : entita.values()) if (e instanceof Player p) l.add(p);
        return l;
    }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> c) {
        List<T> l = new ArrayList<>();
        for (Entity e : entita.values()) if (c.isInstance(e)) l.add(c.cast(e));
        return l;
    }

    public Collection<Entity> getEntitiesByClasses(Class<?>... classi) {
        List<Entity> l = new ArrayList<>();
        for (Entity e : entita.values()) {
            for (Class<?> c : classi) {
                if (c.isInstance(e)) {
                    l.add(e);
                    break;
                }
            }
        }
        return l;
    }

    public Collection<Entity> getNearbyEntities(BoundingBox box, Predicate<? super Entity> filtro) {
        List<Entity> l = new ArrayList<>();
        for (Entity e : entita.values()) {
            if (e.getBoundingBox().overlaps(box) && (filtro == null || filtro.test(e))) l.add(e);
        }
        return l;
    }

    public Collection<Entity> getNearbyEntities(BoundingBox box) { return getNearbyEntities(box, null); }

    public Collection<Entity> getNearbyEntities(Location l, double x, double y, double z, Predicate<? super Entity> filtro) {
        return getNearbyEntities(BoundingBox.of(l, x, y, z), filtro);
    }

    public <T extends Entity> Collection<T> getNearbyEntitiesByType(Class<T> c, Location l, double x, double y, double z) {
        List<T> out = new ArrayList<>();
        for (Entity e : getNearbyEntities(BoundingBox.of(l, x, y, z), c::isInstance)) out.add(c.cast(e));
        return out;
    }

    public Collection<Player> getNearbyPlayers(Location l, double raggio) {
        return getNearbyEntitiesByType(Player.class, l, raggio, raggio, raggio);
    }

    /** Builds an entity without adding it to the world. */
    public <T extends Entity> T createEntity(Location l, Class<T> c) {
        return c.cast(finto.Specie.crea(finto.Specie.tipo(c), l));
    }

    public <T extends Entity> T spawn(Location l, Class<T> c, Consumer<? super T> prima) {
        T e = createEntity(l, c);
        if (prima != null) prima.accept(e);
        ((finto.Entita) e).entra();
        return e;
    }

    public <T extends Entity> T spawn(Location l, Class<T> c) { return spawn(l, c, null); }

    public Entity spawnEntity(Location l, EntityType tipo) {
        Entity e = finto.Specie.crea(tipo, l);
        ((finto.Entita) e).entra();
        return e;
    }

    public Item dropItem(Location l, ItemStack item) {
        return spawn(l, Item.class, i -> i.setItemStack(item));
    }

    /**
     * This stub gives no random offset, unlike Paper's natural drop.
     */
    public Item dropItemNaturally(Location l, ItemStack item) { return dropItem(l, item); }

    public FallingBlock spawnFallingBlock(Location l, BlockData data) {
        return spawn(l, FallingBlock.class, f -> ((finto.Specie.Cadente) f).dati = data.clone());
    }

    /* === rays === */

    /** Walks the ray in small steps; the first solid block or matching entity box is the hit. */
    public RayTraceResult rayTrace(Location start, Vector dir, double max, FluidCollisionMode fluidi,
                                   boolean ignoraPassabili, double larghezza, Predicate<? super Entity> filtro) {
        // The fluid mode is ignored here, and a null filter means no entity is hit, while Paper
        // then considers every entity.
        Vector d = dir.clone().normalize();
        for (double t = 0; t <= max; t += 0.05) {
            Vector p = start.toVector().add(d.clone().multiply(t));
            Block b = getBlockAt(p.getBlockX(), p.getBlockY(), p.getBlockZ());
            if (!b.isPassable() || !ignoraPassabili && !b.isEmpty()) {
                return new RayTraceResult(p, b, faccia(p, b), null);
            }
            if (filtro != null) {
                for (Entity e : entita.values()) {
                    if (e.getBoundingBox().clone().expand(larghezza).contains(p) && filtro.test(e)) {
                        return new RayTraceResult(p, null, null, e);
                    }
                }
            }
        }
        return null;
    }

    private static org.bukkit.block.BlockFace faccia(Vector p, Block b) {
        double dx = p.getX() - (b.getX() + 0.5), dy = p.getY() - (b.getY() + 0.5), dz = p.getZ() - (b.getZ() + 0.5);
        double ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
        if (ay >= ax && ay >= az) return dy > 0 ? org.bukkit.block.BlockFace.UP : org.bukkit.block.BlockFace.DOWN;
        if (ax >= az) return dx > 0 ? org.bukkit.block.BlockFace.EAST : org.bukkit.block.BlockFace.WEST;
        return dz > 0 ? org.bukkit.block.BlockFace.SOUTH : org.bukkit.block.BlockFace.NORTH;
    }

    /* === sounds and effects: nobody hears them here === */

    public void playSound(Location l, Sound s, float volume, float pitch) {}
    /**
     * These bodies do nothing, while in Paper nearby players get the sound, effect or particles.
     */
    public void playSound(Location l, Sound s, SoundCategory c, float volume, float pitch) {}
    public <T> void playEffect(Location l, Effect e, T data) {}

    public <T> void spawnParticle(Particle p, Location l, int n, double dx, double dy, double dz, double speed, T data) {}

    @Override
    public String toString() { return "World{" + name + "}"; }
}
