// Stand-in for WorldGuard's com.sk89q.worldguard.protection.flags.registry.FlagRegistry: the flags by name.
package com.sk89q.worldguard.protection.flags.registry;

import com.sk89q.worldguard.protection.flags.Flag;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class FlagRegistry {
    private final Map<String, Flag<?>> flags = new LinkedHashMap<>();

    /**
     * Accepts flags at any time; WorldGuard refuses them after startup.
     */
    public void register(Flag<?> flag) {
        if (flags.putIfAbsent(flag.getName().toLowerCase(Locale.ROOT), flag) != null) {
            throw new FlagConflictException("A flag already exists by the name " + flag.getName());
        }
    }

    public Flag<?> get(String name) { return flags.get(name.toLowerCase(Locale.ROOT)); }
}
