// Stand-in for WorldGuard's com.sk89q.worldguard.protection.flags.registry.FlagConflictException.
package com.sk89q.worldguard.protection.flags.registry;

public class FlagConflictException extends RuntimeException {
    public FlagConflictException(String message) { super(message); }
}
