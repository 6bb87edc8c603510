// Stand-in for Paper's org.bukkit.util.BoundingBox: an axis-aligned box with its real arithmetic.
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.block.Block;

public class BoundingBox implements Cloneable {
    private double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
    }

    public static BoundingBox of(Block b) {
        return new BoundingBox(b.getX(), b.getY(), b.getZ(), b.getX() + 1, b.getY() + 1, b.getZ() + 1);
    }

    public static BoundingBox of(Location c, double x, double y, double z) {
        return new BoundingBox(c.getX() - x, c.getY() - y, c.getZ() - z, c.getX() + x, c.getY() + y, c.getZ() + z);
    }

    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMinZ() { return minZ; }
    public double getMaxX() { return maxX; }
    public double getMaxY() { return maxY; }
    public double getMaxZ() { return maxZ; }
    public double getCenterX() { return (minX + maxX) / 2; }
    public double getCenterZ() { return (minZ + maxZ) / 2; }

    public boolean overlaps(BoundingBox o) {
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
    }

    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    public boolean contains(Vector v) { return contains(v.getX(), v.getY(), v.getZ()); }

    /**
     * Negative amounts can leave a minimum above its maximum here, where Paper stops shrinking at
     * zero size, at the centre.
     */
    public BoundingBox expand(double x, double y, double z) {
        minX -= x; minY -= y; minZ -= z; maxX += x; maxY += y; maxZ += z;
        return this;
    }

    public BoundingBox expand(double d) { return expand(d, d, d); }

    public BoundingBox shift(double x, double y, double z) {
        minX += x; minY += y; minZ += z; maxX += x; maxY += y; maxZ += z;
        return this;
    }

    @Override
    public BoundingBox clone() {
        try {
            return (BoundingBox) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "BoundingBox[" + minX + "," + minY + "," + minZ + " -> " + maxX + "," + maxY + "," + maxZ + "]";
    }
}
