// Stand-in for the Backrooms plugin's API service (com.f66.backrooms.api.BackroomsApi), as Assedio calls it.
package com.f66.backrooms.api;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface BackroomsApi {
    /** A spawn being prepared: a spot at once, the exact one later. */
    record FarSpawn(Location center, CompletableFuture<Location> exact) {}

    List<String> levels();
    boolean isRegenerating(String level);
    Location farSpawn(String level, UUID exclude);
    FarSpawn farSpawnPrepared(String level, UUID exclude);
    void enter(Player p, String level, Location spawn);
    void despawnFor(Player p);
    void leave(Player p);
    void moveTo(Player p, String level);
    List<ItemStack> kitFor(String level);
    List<String> activeExits(Player p);
    void silenceFear(Player p, int seconds);
    boolean noclip(Player p);
    String levelOf(World w);
    void notice(Player p, Component... lines);
    boolean hunted(Player p);
    boolean threatened(Player p);
    boolean threat(Player p, String kind);
    boolean staffFree(Player p);
    void pauseFear(Player p, boolean on);
    boolean fearPaused(Player p);
    void refillStamina(Player p);
    void regenerateWhenEmpty(String level);
}
