// Stand-in for the MMS plugin: each player's phase (/mms fase) and the limbo chase. cacciaLimbo starts it; it ends
// unhurt when its foreboding and chase time are over, or with /mms fine <player> <hits>, firing
// CacciaLimboFinitaEvent; fermaCaccia stops it without the event.
package it.f66.mms;

import it.f66.mms.api.CacciaLimboFinitaEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class Mms extends JavaPlugin {
    private final Map<UUID, Integer> fasi = new HashMap<>();
    private final Map<UUID, BukkitTask> cacce = new HashMap<>();

    public int fase(UUID player) { return fasi.getOrDefault(player, 0); }

    public boolean cacciaLimbo(Player p, int presagio, int caccia) {
        if (cacce.containsKey(p.getUniqueId())) return false;
        cacce.put(p.getUniqueId(), getServer().getScheduler().runTaskLater(this, () -> fine(p, 0), (presagio + caccia) * 20L));
        getLogger().info("Chase of " + p.getName() + ": " + presagio + " s foreboding, " + caccia + " s chase");
        return true;
    }

    public boolean cacciaAttiva(Player p) { return cacce.containsKey(p.getUniqueId()); }

    public void fermaCaccia(Player p) {
        BukkitTask t = cacce.remove(p.getUniqueId());
        if (t != null) t.cancel();
    }

    private boolean fine(Player p, int colpi) {
        if (!cacciaAttiva(p)) return false;
        fermaCaccia(p);
        getServer().getPluginManager().callEvent(new CacciaLimboFinitaEvent(p, colpi));
        return true;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Player p = args.length == 3 ? Bukkit.getPlayerExact(args[1]) : null;
        if (p == null || !args[2].matches("\\d+")) return false;
        if (args[0].equalsIgnoreCase("fase")) {
            fasi.put(p.getUniqueId(), Integer.parseInt(args[2]));
            sender.sendMessage("Phase of " + p.getName() + ": " + args[2]);
        } else if (args[0].equalsIgnoreCase("fine")) {
            sender.sendMessage(fine(p, Integer.parseInt(args[2])) ? "Chase of " + p.getName() + " ended." : p.getName() + " is not chased.");
        } else {
            return false;
        }
        return true;
    }
}
