// Stand-in for EssentialsX: each player's last location, which his death sets to the death spot (with
// essentials.back.ondeath), and /back (eback, return, ereturn), which teleports him there.
package essentials;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.plugin.java.JavaPlugin;

public final class Essentials extends JavaPlugin implements Listener {
    /** What Essentials keeps of a player. */
    public static final class User {
        private Location ultimo;

        public Location getLastLocation() { return ultimo == null ? null : ultimo.clone(); }
        public void setLastLocation(Location l) { ultimo = l == null ? null : l.clone(); }
    }

    private final Map<UUID, User> utenti = new HashMap<>();

    @Override
    public void onEnable() { getServer().getPluginManager().registerEvents(this, this); }

    public User getUser(Player p) { return utenti.computeIfAbsent(p.getUniqueId(), u -> new User()); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMorte(PlayerDeathEvent e) {
        if (e.getEntity().hasPermission("essentials.back.ondeath")) getUser(e.getEntity()).setLastLocation(e.getEntity().getLocation());
    }

    /** /back: a teleport to the last location, which listeners may move or cancel. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage("Only players can go back.");
        } else if (getUser(p).getLastLocation() == null) {
            p.sendMessage("You have no last location to return to.");
        } else if (p.teleport(getUser(p).getLastLocation(), TeleportCause.COMMAND)) {
            p.sendMessage("Returning to previous location.");
        }
        return true;
    }
}
