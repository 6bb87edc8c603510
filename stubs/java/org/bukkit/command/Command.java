// Stand-in for Paper's org.bukkit.command.Command: a command's name, aliases, usage and permission.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    private final List<String> aliases;
    private final String usage;
    private final String permission;

    protected Command(String name, List<String> aliases, String usage, String permission) {
        this.name = name;
        this.aliases = aliases;
        this.usage = usage;
        this.permission = permission;
    }

    public String getName() { return name; }
    public String getUsage() { return usage; }
    public String getPermission() { return permission; }

    /** Runs the command for the sender; false when it was not used right. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
