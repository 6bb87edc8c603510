// Stand-in for Paper's org.bukkit.plugin.Plugin.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.util.logging.Logger;

/**
 * Paper's Plugin declares far more.
 */
public interface Plugin {
    String getName();

    Logger getLogger();

    File getDataFolder();

    boolean isEnabled();

    PluginMeta getPluginMeta();
}
