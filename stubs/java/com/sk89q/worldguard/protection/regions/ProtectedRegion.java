// Stand-in for WorldGuard's com.sk89q.worldguard.protection.regions.ProtectedRegion: a box of blocks with flags.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldguard.protection.flags.StateFlag;
import java.util.HashMap;
import java.util.Map;

/**
 * Concrete here, unlike WorldGuard's abstract ProtectedRegion; corners come as six ints in any
 * order.
 */
public class ProtectedRegion {
    private final String id;
    private final int[] min;
    private final int[] max;
    private final Map<StateFlag, StateFlag.State> flags = new HashMap<>();

    public ProtectedRegion(String id, int x1, int y1, int z1, int x2, int y2, int z2) {
        this.id = id;
        min = new int[] {Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2)};
        max = new int[] {Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2)};
    }

    public String getId() { return id; }

    public boolean contains(int x, int y, int z) {
        return x >= min[0] && x <= max[0] && y >= min[1] && y <= max[1] && z >= min[2] && z <= max[2];
    }

    public StateFlag.State getFlag(StateFlag flag) { return flags.get(flag); }

    public void setFlag(StateFlag flag, StateFlag.State value) {
        if (value == null) flags.remove(flag);
        else flags.put(flag, value);
    }
}
