// Stand-in for Paper's org.bukkit.WorldBorder: a square border around a centre.
package org.bukkit;

public class WorldBorder {
    private double size = 59_999_968;
    private double centreX;
    private double centreZ;

    public boolean isInside(Location l) {
        double mezzo = size / 2;
        return Math.abs(l.getX() - centreX) <= mezzo && Math.abs(l.getZ() - centreZ) <= mezzo;
    }
}
