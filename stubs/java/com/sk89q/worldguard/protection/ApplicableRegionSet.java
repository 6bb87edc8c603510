// Stand-in for WorldGuard's com.sk89q.worldguard.protection.ApplicableRegionSet: the regions at a spot.
package com.sk89q.worldguard.protection;

import com.sk89q.worldguard.protection.association.RegionAssociable;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import java.util.Iterator;
import java.util.List;

public interface ApplicableRegionSet extends Iterable<ProtectedRegion> {
    int size();

    /** DENY wins over ALLOW; null when no region sets the flags. */
    StateFlag.State queryState(RegionAssociable subject, StateFlag... flags);

    /** The regions found. */
    record Regioni(List<ProtectedRegion> regioni) implements ApplicableRegionSet {
        @Override public int size() { return regioni.size(); }
        @Override public Iterator<ProtectedRegion> iterator() { return regioni.iterator(); }

        /**
         * Ignores the subject and region priority, so any DENY wins; WorldGuard lets
         * higher-priority regions override lower ones and applies group flags per subject.
         */
        @Override
        public StateFlag.State queryState(RegionAssociable subject, StateFlag... flags) {
            StateFlag.State stato = null;
            for (ProtectedRegion r : regioni) {
                for (StateFlag f : flags) {
                    StateFlag.State s = r.getFlag(f);
                    if (s == StateFlag.State.DENY) return s;
                    if (s != null) stato = s;
                }
            }
            if (stato == null) for (StateFlag f : flags) if (f.getDefault() != null) stato = f.getDefault();
            return stato;
        }
    }
}
