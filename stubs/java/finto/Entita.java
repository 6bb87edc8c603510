// Part of the Paper stand-in: an entity (Paper's Entity) with its place, motion, data and a simple physics.
package finto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class Entita implements Entity {
    protected final EntityType tipo;
    protected final UUID id;
    protected Location pos;
    protected Vector vel = new Vector();
    protected final double larghezza;
    protected final double altezza;
    protected boolean nelMondo;
    protected boolean rimossa;
    protected boolean aTerra;
    protected Dati dati = new Dati();
    protected int vissuti;
    protected int fuoco;
    protected int gelo;
    protected float caduta;
    protected String nome;
    private final Map<String, List<MetadataValue>> metadati = new HashMap<>();
    /** Whether gravity and velocity move it. */
    protected boolean fisica = true;
    CreatureSpawnEvent.SpawnReason motivo = CreatureSpawnEvent.SpawnReason.CUSTOM;

    protected Entita(EntityType tipo, UUID id, Location pos, double larghezza, double altezza) {
        this.tipo = tipo;
        this.id = id;
        this.pos = pos.clone();
        this.larghezza = larghezza;
        this.altezza = altezza;
    }

    static String senzaColori(String s) { return s.replaceAll("[§&][0-9a-fk-orx]", ""); }

    /** Enters the world; a creature fires CreatureSpawnEvent first, and stays out if it is cancelled. */
    public void entra() {
        if (this instanceof LivingEntity l && !(this instanceof Giocatore)) {
            CreatureSpawnEvent e = new CreatureSpawnEvent(l, motivo);
            Server.di().getPluginManager().callEvent(e);
            if (e.isCancelled()) return;
        }
        nelMondo = true;
        rimossa = false;
        pos.getWorld().aggiungi(this);
    }

    /** One tick of the entity's life. */
    public void tick() {
        vissuti++;
        if (fuoco > 0) fuoco--;
        if (gelo > 0) gelo--;
        if (fisica) muovi();
    }

    /* === physics: gravity, velocity, collisions with block shapes === */

    protected BoundingBox box(double x, double y, double z) {
        double m = larghezza / 2;
        return new BoundingBox(x - m, y, z - m, x + m, y + altezza, z + m);
    }

    /** Whether the entity's box at that spot touches no block's collision shape. */
    protected boolean libero(double x, double y, double z) {
        BoundingBox b = box(x, y, z);
        World w = pos.getWorld();
        for (int bx = (int) Math.floor(b.getMinX()); bx <= (int) Math.floor(b.getMaxX() - 1e-7); bx++) {
            for (int by = (int) Math.floor(b.getMinY()); by <= (int) Math.floor(b.getMaxY() - 1e-7); by++) {
                for (int bz = (int) Math.floor(b.getMinZ()); bz <= (int) Math.floor(b.getMaxZ() - 1e-7); bz++) {
                    for (BoundingBox f : Blocchi.forma(w.dati(bx, by, bz))) {
                        if (f.clone().shift(bx, by, bz).overlaps(b)) return false;
                    }
                }
            }
        }
        return true;
    }

    protected void muovi() {
        double x = pos.getX(), y = pos.getY(), z = pos.getZ();
        aTerra = !libero(x, y - 0.01, z);
        if (aTerra && vel.getY() < 0) vel.setY(0);
        // No air drag is applied to the fall speed, whereas the game multiplies vertical speed by
        // 0.98 each tick.
        if (!aTerra) vel.setY(Math.max(-3.9, vel.getY() - 0.08));
        if (vel.isZero()) return;
        if (libero(x + vel.getX(), y, z)) x += vel.getX();
        else vel.setX(0);
        if (libero(x, y, z + vel.getZ())) z += vel.getZ();
        else vel.setZ(0);
        double ny = y + vel.getY();
        if (libero(x, ny, z)) {
            if (vel.getY() < 0) caduta -= (float) vel.getY();
            y = ny;
        } else {
            if (vel.getY() < 0) {
                while (libero(x, y - 0.05, z)) y -= 0.05;
                atterra();
            }
            vel.setY(0);
        }
        pos.setX(x);
        pos.setY(y);
        pos.setZ(z);
        double attrito = aTerra ? 0.6 : 0.91;
        vel.setX(vel.getX() * attrito);
        vel.setZ(vel.getZ() * attrito);
        if (Math.abs(vel.getX()) < 0.003) vel.setX(0);
        if (Math.abs(vel.getZ()) < 0.003) vel.setZ(0);
    }

    /** Lands after a fall. */
    protected void atterra() {
        aTerra = true;
        caduta = 0;
    }

    /* === Entity === */

    @Override public UUID getUniqueId() { return id; }
    @Override public EntityType getType() { return tipo; }
    @Override public Location getLocation() { return pos.clone(); }

    @Override
    public Location getLocation(Location into) {
        if (into == null) return null;
        into.setWorld(pos.getWorld());
        into.setX(pos.getX());
        into.setY(pos.getY());
        into.setZ(pos.getZ());
        into.setYaw(pos.getYaw());
        into.setPitch(pos.getPitch());
        return into;
    }

    @Override public World getWorld() { return pos.getWorld(); }
    @Override public BoundingBox getBoundingBox() { return box(pos.getX(), pos.getY(), pos.getZ()); }
    @Override public boolean isDead() { return rimossa; }
    @Override public boolean isValid() { return nelMondo && !isDead(); }

    @Override
    public void remove() {
        rimossa = true;
        nelMondo = false;
        pos.getWorld().togli(this);
    }

    @Override public boolean teleport(Location to) { return teleport(to, TeleportCause.PLUGIN); }

    @Override
    public boolean teleport(Location to, TeleportCause cause) {
        // Always moves and returns true, with any cause; the game returns false for a removed
        // entity or one carrying passengers.
        sposta(to);
        return true;
    }

    /** Moves the entity, from one world to another too. */
    protected void sposta(Location to) {
        World prima = pos.getWorld();
        pos = to.clone();
        vel.zero();
        caduta = 0;
        if (nelMondo && prima != to.getWorld()) {
            prima.togli(this);
            to.getWorld().aggiungi(this);
        }
    }

    @Override public CompletableFuture<Boolean> teleportAsync(Location to) { return teleportAsync(to, TeleportCause.PLUGIN); }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location to, TeleportCause cause) {
        // Completes at once; Paper completes the future only after the target chunks load, often
        // on a later tick.
        return CompletableFuture.completedFuture(teleport(to, cause));
    }

    @Override public Vector getVelocity() { return vel.clone(); }
    @Override public void setVelocity(Vector v) { vel = v.clone(); }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> l = new ArrayList<>(getWorld().getNearbyEntities(getBoundingBox().expand(x, y, z)));
        l.remove(this);
        return l;
    }

    @Override public String getCustomName() { return nome; }
    @Override public void setCustomName(String n) { nome = n; }
    /**
     * Ignored here; the game keeps whether the name shows.
     */
    @Override public void setCustomNameVisible(boolean v) {}
    @Override public boolean isOnGround() { return aTerra || !libero(pos.getX(), pos.getY() - 0.01, pos.getZ()); }
    /**
     * Only the WATER block at the feet counts here; the game also counts waterlogged blocks and
     * any overlap of the box with water.
     */
    @Override public boolean isInWater() { return pos.getBlock().getType() == org.bukkit.Material.WATER; }

    @Override
    public boolean isUnderWater() {
        Block occhi = getWorld().getBlockAt(pos.getBlockX(), (int) Math.floor(pos.getY() + altezza * 0.85), pos.getBlockZ());
        return occhi.getType() == org.bukkit.Material.WATER;
    }

    @Override public boolean isInLava() { return pos.getBlock().getType() == org.bukkit.Material.LAVA; }
    @Override public int getTicksLived() { return vissuti; }
    @Override public int getFireTicks() { return fuoco; }
    @Override public void setFireTicks(int t) { fuoco = t; }
    @Override public void setFreezeTicks(int t) { gelo = t; }
    @Override public float getFallDistance() { return caduta; }
    @Override public void setFallDistance(float d) { caduta = d; }
    @Override public boolean isInsideVehicle() { return false; }
    @Override public boolean leaveVehicle() { return false; }
    @Override public List<MetadataValue> getMetadata(String k) { return new ArrayList<>(metadati.getOrDefault(k, List.of())); }
    /**
     * Appends every value, where Bukkit replaces the value an owning plugin already set under that
     * key.
     */
    @Override public void setMetadata(String k, MetadataValue v) { metadati.computeIfAbsent(k, q -> new ArrayList<>()).add(v); }
    /**
     * Ignored here, like the silent setting below; the game keeps both.
     */
    @Override public void setPersistent(boolean p) {}
    @Override public void setSilent(boolean s) {}
    @Override public Dati getPersistentDataContainer() { return dati; }

    /* === CommandSender: an entity hears nothing, and may do only what everyone may === */

    @Override public String getName() { return nome != null ? nome : tipo.name().toLowerCase(); }
    @Override public void sendMessage(String m) {}
    @Override public void sendMessage(Component m) {}
    @Override public boolean isOp() { return false; }
    @Override public void setOp(boolean op) {}
    @Override public boolean hasPermission(String p) { return Server.di().getPluginManager().perDefault(p, isOp()); }
    @Override public PermissionAttachment addAttachment(Plugin plugin, String p, boolean v) { return new PermissionAttachment(plugin); }
    @Override public void removeAttachment(PermissionAttachment a) {}

    @Override
    public String toString() { return getClass().getSimpleName() + "{" + getName() + " at " + pos.getX() + "," + pos.getY() + "," + pos.getZ() + "}"; }
}
