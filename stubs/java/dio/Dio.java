// Stand-in for the Dio plugin: each player's activity (set with /dio attivita) and pauses by reason, Dio's areas
// (/dio area, in the sender's world), its voice lines (sent to the player as "Dio: <voice>") and /dio implora.
package dio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class Dio extends JavaPlugin {
    private record Area(String mondo, int[] c) {
        boolean contiene(Location l) {
            return l.getWorld().getName().equals(mondo) && dentro(l.getBlockX(), c[0], c[3]) && dentro(l.getBlockY(), c[1], c[4])
                    && dentro(l.getBlockZ(), c[2], c[5]);
        }

        static boolean dentro(int v, int a, int b) { return v >= Math.min(a, b) && v <= Math.max(a, b); }
    }

    private final Map<UUID, String> attivita = new HashMap<>();
    private final Map<UUID, Set<String>> pause = new HashMap<>();
    private final List<Area> aree = new ArrayList<>();

    public void pausa(UUID player, String motivo, boolean si) {
        Set<String> p = pause.computeIfAbsent(player, u -> new TreeSet<>());
        if (si) p.add(motivo);
        else p.remove(motivo);
    }

    public String attivitaDi(UUID player) { return attivita.get(player); }

    public void chiudiSenzaPenali(UUID player) {
        String a = attivita.remove(player);
        if (a != null) getLogger().info("Activity " + a + " of " + Bukkit.getOfflinePlayer(player).getName() + " closed without penalties");
    }

    public boolean voce(Player p, String voce) {
        p.sendMessage("Dio: " + voce);
        return true;
    }

    public Boolean areaDio(Location l) { return aree.stream().anyMatch(a -> a.contiene(l)); }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1 && args[0].equalsIgnoreCase("implora")) {
            sender.sendMessage("Dio hears you.");
            return true;
        }
        if (!sender.hasPermission("dio.admin")) {
            sender.sendMessage("You may not use this.");
            return true;
        }
        Player p = args.length >= 2 ? Bukkit.getPlayerExact(args[1]) : null;
        if (args.length == 3 && args[0].equalsIgnoreCase("attivita") && p != null) {
            if (args[2].equalsIgnoreCase("none")) attivita.remove(p.getUniqueId());
            else attivita.put(p.getUniqueId(), args[2]);
            sender.sendMessage("Activity of " + p.getName() + ": " + args[2]);
        } else if (args.length == 2 && args[0].equalsIgnoreCase("stato") && p != null) {
            sender.sendMessage(p.getName() + ": activity " + attivita.getOrDefault(p.getUniqueId(), "none") + ", paused for "
                    + pause.getOrDefault(p.getUniqueId(), Set.of()));
        } else if (args.length == 7 && args[0].equalsIgnoreCase("area")) {
            int[] c = new int[6];
            for (int i = 0; i < 6; i++) c[i] = Integer.parseInt(args[1 + i]);
            aree.add(new Area(sender instanceof Entity e ? e.getWorld().getName() : Bukkit.getWorlds().get(0).getName(), c));
            sender.sendMessage("Area of Dio added.");
        } else {
            return false;
        }
        return true;
    }
}
