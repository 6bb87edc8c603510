// Stand-in for Paper's org.bukkit.permissions.PermissionAttachment: permissions a plugin sets on someone.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.plugin.Plugin;

public class PermissionAttachment {
    private final Plugin plugin;
    private final Map<String, Boolean> permessi = new LinkedHashMap<>();

    public PermissionAttachment(Plugin plugin) { this.plugin = plugin; }

    public Map<String, Boolean> getPermissions() { return permessi; }
    /**
     * Only stores it; Bukkit also recalculates the holder's permissions.
     */
    public void setPermission(String name, boolean value) { permessi.put(name.toLowerCase(), value); }
}
