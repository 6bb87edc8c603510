// Stand-in for the WorldGuard plugin: its /rg command defines regions and sets their state flags.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import java.util.Locale;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.java.JavaPlugin;

public final class WorldGuardPlugin extends JavaPlugin {
    /**
     * /rg define ID X1 Y1 Z1 X2 Y2 Z2 — a region in the sender's world (the first world for the console);
     * /rg flag ID FLAG allow|deny|none.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String mondo = sender instanceof Entity e ? e.getWorld().getName() : Bukkit.getWorlds().get(0).getName();
        var regioni = WorldGuard.getInstance().getPlatform().getRegionContainer().regioni(mondo);
        if (args.length == 8 && args[0].equalsIgnoreCase("define")) {
            int[] c = new int[6];
            for (int i = 0; i < 6; i++) c[i] = Integer.parseInt(args[2 + i]);
            regioni.put(args[1], new ProtectedRegion(args[1], c[0], c[1], c[2], c[3], c[4], c[5]));
            sender.sendMessage("Region " + args[1] + " defined.");
            return true;
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("flag") && regioni.containsKey(args[1])
                && WorldGuard.getInstance().getFlagRegistry().get(args[2]) instanceof StateFlag f) {
            String v = args[3].toUpperCase(Locale.ROOT);
            regioni.get(args[1]).setFlag(f, v.equals("NONE") ? null : StateFlag.State.valueOf(v));
            sender.sendMessage("Region flag " + f.getName() + " set on " + args[1] + " to " + args[3] + ".");
            return true;
        }
        return false;
    }
}
