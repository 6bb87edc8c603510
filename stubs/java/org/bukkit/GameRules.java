// Stand-in for Paper's org.bukkit.GameRules: the one game rule the plugin reads.
package org.bukkit;

public final class GameRules {
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keepInventory", false);

    private GameRules() {}
}
