// Stand-in for WorldGuard's com.sk89q.worldguard.WorldGuard: the flag registry and the region container.
package com.sk89q.worldguard;

import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;
import com.sk89q.worldguard.protection.regions.RegionContainer;

public final class WorldGuard {
    private static final WorldGuard ISTANZA = new WorldGuard();

    private final FlagRegistry flags = new FlagRegistry();
    private final RegionContainer regioni = new RegionContainer();

    private WorldGuard() {}

    public static WorldGuard getInstance() { return ISTANZA; }

    public FlagRegistry getFlagRegistry() { return flags; }

    public Piattaforma getPlatform() { return () -> regioni; }

    /** Stand-in for WorldGuard's platform: where the regions are. */
    public interface Piattaforma {
        RegionContainer getRegionContainer();
    }
}
