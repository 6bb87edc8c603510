// Stand-in for Paper's org.bukkit.event.entity.PlayerDeathEvent: a player dies.
package org.bukkit.event.entity;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends EntityDeathEvent implements Cancellable {
    private Component deathMessage;
    private boolean keepInventory;
    private boolean keepLevel;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, int exp, Component deathMessage) {
        super(player, null, drops, exp);
        this.deathMessage = deathMessage;
    }

    @Override
    public Player getEntity() { return (Player) entity; }

    public Player getPlayer() { return (Player) entity; }
    public Component deathMessage() { return deathMessage; }
    public void deathMessage(Component message) { deathMessage = message; }
    /**
     * Nothing in this stub sets keepInventory, so this always gives false, unlike Paper, where
     * setKeepInventory can change it.
     */
    public boolean getKeepInventory() { return keepInventory; }
    public void setKeepLevel(boolean keep) { keepLevel = keep; }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
