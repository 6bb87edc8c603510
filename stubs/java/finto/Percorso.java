// Part of the Paper stand-in: a mob's walking path (Paper's Pathfinder.PathResult) and the A* search behind it.
package finto;

import com.destroystokyo.paper.entity.Pathfinder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Openable;

public final class Percorso implements Pathfinder.PathResult {
    private static final int MAX_NODI = 4000;

    private final List<Location> punti;
    private final boolean arriva;
    private int indice;

    Percorso(List<Location> punti, boolean arriva) {
        this.punti = punti;
        this.arriva = arriva;
        indice = punti.size() > 1 ? 1 : 0;
    }

    @Override public List<Location> getPoints() { return new ArrayList<>(punti); }
    @Override public int getNextPointIndex() { return indice; }
    @Override public Location getNextPoint() { return indice < punti.size() ? punti.get(indice).clone() : null; }
    @Override public Location getFinalPoint() { return punti.isEmpty() ? null : punti.get(punti.size() - 1).clone(); }
    @Override public boolean canReachFinalPoint() { return arriva; }

    void avanza() { indice++; }

    /** Whether a mob may stand in that cell: room for its body and something under its feet. Ladders are not
     *  walked: like the game's, the path never leads up or onto one. */
    static boolean calpestabile(World w, int x, int y, int z, int alto, boolean apre, boolean passa) {
        for (int i = 0; i < alto; i++) if (!attraversabile(w.dati(x, y + i, z), apre, passa)) return false;
        return w.tipo(x, y - 1, z).isSolid() || w.tipo(x, y, z) == Material.WATER;
    }

    private static boolean attraversabile(BlockData d, boolean apre, boolean passa) {
        if (d instanceof Openable o && d.getMaterial().name().endsWith("_DOOR")) return o.isOpen() ? passa : apre && !d.getMaterial().name().startsWith("IRON_");
        return Blocchi.forma(d).isEmpty() && d.getMaterial() != Material.LAVA;
    }

    private record Nodo(int x, int y, int z) {
        long chiave() { return ((long) x & 0x3ffffffL) << 38 | ((long) z & 0x3ffffffL) << 12 | (long) y & 0xfffL; }
    }

    /** A* from the mob's cell toward the goal; when the goal cannot be reached, the path ends at the closest cell. */
    static Percorso cerca(Creatura mob, Location meta, int raggio, boolean apre, boolean passa) {
        World w = mob.getWorld();
        int alto = (int) Math.ceil(mob.altezza);
        Location da = mob.getLocation();
        Nodo inizio = new Nodo(da.getBlockX(), da.getBlockY(), da.getBlockZ());
        Nodo fine = new Nodo(meta.getBlockX(), meta.getBlockY(), meta.getBlockZ());
        Map<Long, Nodo> padre = new HashMap<>();
        Map<Long, Double> costo = new HashMap<>();
        PriorityQueue<Object[]> coda = new PriorityQueue<>((a, b) -> Double.compare((double) a[1], (double) b[1]));
        costo.put(inizio.chiave(), 0.0);
        coda.add(new Object[] {inizio, stima(inizio, fine)});
        Nodo migliore = inizio;
        int visti = 0;
        while (!coda.isEmpty() && visti++ < MAX_NODI) {
            Nodo n = (Nodo) coda.poll()[0];
            if (stima(n, fine) < stima(migliore, fine)) migliore = n;
            if (n.equals(fine)) break;
            // Only the four straight neighbours are tried, so paths never cut corners, while the
            // game's walking pathfinder also takes diagonal steps.
            int[][] lati = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
            for (int[] l : lati) {
                for (int dy = 1; dy >= -3; dy--) {
                    Nodo v = new Nodo(n.x + l[0], n.y + dy, n.z + l[1]);
                    if (Math.abs(v.x - inizio.x) > raggio || Math.abs(v.z - inizio.z) > raggio) continue;
                    if (dy == 1 && !attraversabile(w.dati(n.x, n.y + alto, n.z), apre, passa)) continue;
                    if (dy < 0 && !libera(w, v.x, v.y + 1, v.z, -dy, apre, passa)) continue;
                    if (!calpestabile(w, v.x, v.y, v.z, alto, apre, passa)) continue;
                    double c = costo.get(n.chiave()) + 1 + (dy != 0 ? 0.5 : 0);
                    if (c < costo.getOrDefault(v.chiave(), Double.MAX_VALUE)) {
                        costo.put(v.chiave(), c);
                        padre.put(v.chiave(), n);
                        coda.add(new Object[] {v, c + stima(v, fine)});
                    }
                    break;
                }
            }
        }
        List<Location> punti = new ArrayList<>();
        for (Nodo n = migliore; n != null; n = padre.get(n.chiave())) punti.add(0, new Location(w, n.x, n.y, n.z));
        boolean arriva = Math.abs(migliore.x - fine.x) + Math.abs(migliore.z - fine.z) <= 1 && Math.abs(migliore.y - fine.y) <= 1;
        return new Percorso(punti, arriva);
    }

    private static boolean libera(World w, int x, int y, int z, int quanti, boolean apre, boolean passa) {
        for (int i = 0; i < quanti; i++) if (!attraversabile(w.dati(x, y + i, z), apre, passa)) return false;
        return true;
    }

    private static double stima(Nodo a, Nodo b) {
        return Math.abs(a.x - b.x) + Math.abs(a.y - b.y) + Math.abs(a.z - b.z);
    }
}
