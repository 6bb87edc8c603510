// Stand-in for WorldGuard's com.sk89q.worldguard.protection.regions.RegionContainer: the regions of every world.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldguard.protection.ApplicableRegionSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RegionContainer {
    private final Map<String, Map<String, ProtectedRegion>> mondi = new HashMap<>();

    /** The regions of a world by id. */
    public Map<String, ProtectedRegion> regioni(String mondo) { return mondi.computeIfAbsent(mondo, m -> new LinkedHashMap<>()); }

    public RegionQuery createQuery() { return new RegionQuery(); }

    /** Asks which regions hold a spot. */
    public final class RegionQuery {
        public ApplicableRegionSet getApplicableRegions(com.sk89q.worldedit.util.Location l) {
            String mondo = l.world().getName();
            List<ProtectedRegion> dentro = new ArrayList<>();
            for (ProtectedRegion r : regioni(mondo).values()) {
                if (r.contains((int) Math.floor(l.x()), (int) Math.floor(l.y()), (int) Math.floor(l.z()))) dentro.add(r);
            }
            // Holds regions in insertion order; WorldGuard sorts the applicable regions by
            // priority.
            return new ApplicableRegionSet.Regioni(dentro);
        }
    }
}
