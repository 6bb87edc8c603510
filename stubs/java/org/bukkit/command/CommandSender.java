// Stand-in for Paper's org.bukkit.command.CommandSender: who runs a command, and hears the answer.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

public interface CommandSender extends Audience {
    String getName();

    void sendMessage(String message);

    boolean isOp();

    void setOp(boolean op);

    boolean hasPermission(String permission);

    PermissionAttachment addAttachment(Plugin plugin, String permission, boolean value);

    void removeAttachment(PermissionAttachment attachment);
}
