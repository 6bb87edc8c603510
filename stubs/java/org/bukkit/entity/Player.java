// Stand-in for Paper's org.bukkit.entity.Player.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.inventory.ItemStack;

public interface Player extends HumanEntity, org.bukkit.OfflinePlayer {
    boolean isOnline();

    boolean isFlying();

    Location getRespawnLocation();

    Location getRespawnLocation(boolean load);

    void playSound(Location where, Sound sound, float volume, float pitch);

    void playSound(Location where, Sound sound, SoundCategory category, float volume, float pitch);

    void sendBlockDamage(Location where, float progress, int source);

    void openBook(ItemStack book);

    void updateInventory();

    void saveData();

    Spigot spigot();

    /** The part of the player that Spigot added. */
    interface Spigot {
        /**
         * Paper's Player.Spigot is a nested class extending Entity.Spigot, not an interface.
         */
        void respawn();
    }
}
