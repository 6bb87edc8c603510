// Part of the Paper stand-in: a mob (Paper's Mob) with its target and pathfinder, walking its path each tick.
package finto;

import com.destroystokyo.paper.entity.Pathfinder;
import java.util.UUID;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;

public class Creatura extends Vivente implements Mob {
    private LivingEntity bersaglio;
    private final Guida guida = new Guida();
    /** Blocks walked per tick. */
    double passo = 0.15;

    protected Creatura(EntityType tipo, UUID id, Location pos, double larghezza, double altezza, double vita) {
        super(tipo, id, pos, larghezza, altezza, vita);
        // Every monster gets follow range 35 here; in the game it depends on the kind, such as 16
        // for a skeleton.
        if (this instanceof Monster) attributi.get(Attribute.FOLLOW_RANGE).setBaseValue(35);
    }

    @Override public LivingEntity getTarget() { return bersaglio; }
    @Override public Pathfinder getPathfinder() { return guida; }

    /** Sets the target, firing EntityTargetLivingEntityEvent as the server does for a plugin's call. */
    @Override
    public void setTarget(LivingEntity t) { punta(t, EntityTargetEvent.TargetReason.CUSTOM); }

    void punta(LivingEntity t, EntityTargetEvent.TargetReason perche) {
        if (t == bersaglio) return;
        EntityTargetLivingEntityEvent e = new EntityTargetLivingEntityEvent(this, t, perche);
        Server.di().getPluginManager().callEvent(e);
        if (!e.isCancelled()) bersaglio = e.getTarget();
    }

    @Override
    public void tick() {
        super.tick();
        if (!ia || !isValid()) return;
        if (bersaglio != null && (bersaglio.isDead() || !bersaglio.isValid() || bersaglio.getWorld() != getWorld()
                || bersaglio instanceof Player p && (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR))) {
            punta(null, EntityTargetEvent.TargetReason.FORGOT_TARGET);
        }
        if (bersaglio == null && this instanceof Monster) cercaGiocatore();
        if (bersaglio != null && (guida.inseguito == bersaglio ? vissuti % 10 == 0 : !guida.hasPath())) {
            guida.segui((Percorso) guida.findPath(bersaglio), bersaglio);
        }
        guida.cammina();
    }

    /** A monster with nobody to chase takes the nearest player it sees within its follow range. */
    private void cercaGiocatore() {
        double raggio = getAttribute(Attribute.FOLLOW_RANGE).getValue();
        Player scelto = null;
        for (Player p : getWorld().getPlayers()) {
            if (p.isDead() || p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) continue;
            double d = p.getLocation().distanceSquared(getLocation());
            if (d <= raggio * raggio && hasLineOfSight(p)
                    && (scelto == null || d < scelto.getLocation().distanceSquared(getLocation()))) scelto = p;
        }
        if (scelto != null) punta(scelto, EntityTargetEvent.TargetReason.CLOSEST_PLAYER);
    }

    /** The mob's pathfinder: A* over walkable cells, and the path it follows. */
    final class Guida implements Pathfinder {
        Percorso corrente;
        LivingEntity inseguito;
        private boolean apre;
        private boolean passa = true;

        @Override
        public PathResult findPath(Location meta) {
            return meta.getWorld() != getWorld() ? null
                    : Percorso.cerca(Creatura.this, meta, (int) Math.max(16, getAttribute(Attribute.FOLLOW_RANGE).getValue()), apre, passa);
        }

        @Override public PathResult findPath(LivingEntity meta) { return findPath(meta.getLocation()); }

        @Override
        public boolean moveTo(PathResult p) { return segui((Percorso) p, null); }

        @Override public boolean moveTo(Location meta) { return segui((Percorso) findPath(meta), null); }
        @Override public boolean moveTo(LivingEntity meta) { return segui((Percorso) findPath(meta), meta); }
        /**
         * The speed is ignored; Paper scales the mob's movement by it.
         */
        @Override public boolean moveTo(LivingEntity meta, double velocita) { return moveTo(meta); }

        boolean segui(Percorso p, LivingEntity chi) {
            corrente = p;
            inseguito = chi;
            return p != null && p.getPoints().size() > 0;
        }

        @Override public boolean hasPath() { return corrente != null && corrente.getNextPoint() != null; }
        @Override public PathResult getCurrentPath() { return hasPath() ? corrente : null; }
        @Override public boolean canOpenDoors() { return apre; }
        @Override public void setCanOpenDoors(boolean a) { apre = a; }
        @Override public boolean canPassDoors() { return passa; }
        @Override public void setCanPassDoors(boolean p) { passa = p; }

        /** One step along the path, when the next cell is still free. */
        void cammina() {
            if (!hasPath()) return;
            Location punto = corrente.getNextPoint();
            Location qui = getLocation();
            double dx = punto.getX() + 0.5 - qui.getX(), dz = punto.getZ() + 0.5 - qui.getZ();
            double d = Math.hypot(dx, dz);
            if (d < 0.2) {
                if (punto.getBlockY() > qui.getBlockY() && !libero(qui.getX(), punto.getBlockY(), qui.getZ())) return;
                if (punto.getBlockY() > qui.getY()) pos.setY(punto.getBlockY());
                corrente.avanza();
                return;
            }
            double s = Math.min(passo, d);
            double nx = qui.getX() + dx / d * s, nz = qui.getZ() + dz / d * s;
            double y = Math.max(qui.getY(), punto.getBlockY() > qui.getBlockY() && libero(nx, punto.getBlockY(), nz) ? punto.getBlockY() : qui.getY());
            if (!libero(nx, y, nz)) return;
            pos.setX(nx);
            pos.setZ(nz);
            pos.setY(y);
            pos.setDirection(new org.bukkit.util.Vector(dx, 0, dz));
        }
    }
}
