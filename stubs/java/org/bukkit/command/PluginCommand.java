// Stand-in for Paper's org.bukkit.command.PluginCommand: a command a plugin.yml declares.
package org.bukkit.command;

import java.util.List;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin plugin;
    private CommandExecutor executor;

    public PluginCommand(String name, List<String> aliases, String usage, String permission, Plugin plugin) {
        super(name, aliases, usage, permission);
        this.plugin = plugin;
        executor = (CommandExecutor) plugin;
    }

    public Plugin getPlugin() { return plugin; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor == null ? (CommandExecutor) plugin : executor; }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // A disabled plugin gives false here, while Paper throws a CommandException.
        if (!plugin.isEnabled()) return false;
        if (getPermission() != null && !sender.hasPermission(getPermission())) {
            sender.sendMessage(Component.text("I'm sorry, but you do not have permission to perform this command.",
                    NamedTextColor.RED));
            return true;
        }
        boolean ok = executor.onCommand(sender, this, label, args);
        if (!ok && getUsage() != null) sender.sendMessage(getUsage().replace("<command>", label));
        return ok;
    }

    /** What the executor proposes; null lets the server propose player names. */
    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        return executor instanceof TabCompleter t ? t.onTabComplete(sender, this, label, args) : null;
    }
}
