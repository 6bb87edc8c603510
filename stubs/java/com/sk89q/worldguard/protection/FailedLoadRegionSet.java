// Stand-in for WorldGuard's com.sk89q.worldguard.protection.FailedLoadRegionSet: the answer when a world's regions failed to load (the stand-in's regions never fail: the plugin only checks for it).
package com.sk89q.worldguard.protection;

import com.sk89q.worldguard.protection.association.RegionAssociable;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import java.util.Collections;
import java.util.Iterator;

public final class FailedLoadRegionSet implements ApplicableRegionSet {
    @Override public int size() { return 0; }
    @Override public Iterator<ProtectedRegion> iterator() { return Collections.emptyIterator(); }
    @Override public StateFlag.State queryState(RegionAssociable subject, StateFlag... flags) { return StateFlag.State.DENY; }
}
