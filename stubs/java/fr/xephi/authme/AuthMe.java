// Stand-in for AuthMe: a player counts as not authenticated from his join until he types /login (any password);
// /authme unrestricted <player> exempts a name from logging in. The state is dropped after the quit (MONITOR),
// so the quit's other listeners still see it.
package fr.xephi.authme;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class AuthMe extends JavaPlugin implements Listener {
    private final Set<UUID> autenticati = new HashSet<>();
    private final Set<String> liberi = new HashSet<>();

    @Override
    public void onEnable() { getServer().getPluginManager().registerEvents(this, this); }

    public boolean autenticato(Player p) { return autenticati.contains(p.getUniqueId()); }

    public boolean libero(Player p) { return liberi.contains(p.getName().toLowerCase(Locale.ROOT)); }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) { autenticati.remove(e.getPlayer().getUniqueId()); }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equals("login")) {
            if (!(sender instanceof Player p) || args.length != 1) return false;
            autenticati.add(p.getUniqueId());
            p.sendMessage("Successful login!");
        } else if (args.length == 2 && args[0].equalsIgnoreCase("unrestricted")) {
            liberi.add(args[1].toLowerCase(Locale.ROOT));
            sender.sendMessage(args[1] + " need not log in.");
        } else {
            return false;
        }
        return true;
    }
}
