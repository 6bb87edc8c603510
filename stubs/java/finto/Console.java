// Part of the Paper stand-in: the server console as a command sender (Paper's ConsoleCommandSender).
package finto;

import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

public final class Console implements CommandSender {
    @Override public String getName() { return "CONSOLE"; }
    @Override public void sendMessage(String m) { Server.di().scrivi("[Console] " + Entita.senzaColori(m)); }
    @Override public void sendMessage(Component m) { sendMessage(Server.testo(m)); }
    @Override public boolean isOp() { return true; }
    @Override public void setOp(boolean op) {}
    /**
     * Grants every permission; the real console is denied those whose default is false.
     */
    @Override public boolean hasPermission(String p) { return true; }
    @Override public PermissionAttachment addAttachment(Plugin plugin, String p, boolean v) { return new PermissionAttachment(plugin); }
    @Override public void removeAttachment(PermissionAttachment a) {}
}
