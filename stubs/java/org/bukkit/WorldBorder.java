// Stand-in for Paper's org.bukkit.WorldBorder: a square border around 0, 0.
package org.bukkit;

public class WorldBorder {
    private static final double MEZZO = 59_999_968 / 2.0;

    public boolean isInside(Location l) {
        return Math.abs(l.getX()) <= MEZZO && Math.abs(l.getZ()) <= MEZZO;
    }
}
