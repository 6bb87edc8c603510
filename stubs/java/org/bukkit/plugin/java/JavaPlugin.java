// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin: a plugin's data folder, config, commands and logger.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin, TabExecutor {
    private PluginMeta meta;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;
    private FileConfiguration config;

    /** What the server's loader hands the plugin before onLoad; the host's part. */
    public final void init(PluginMeta meta, File dataFolder, Logger logger) {
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    /** Switches the plugin on or off, calling onEnable or onDisable; the host's part. */
    public final void setEnabled(boolean on) {
        if (on == enabled) return;
        enabled = on;
        try {
            if (on) onEnable();
            else onDisable();
        } catch (RuntimeException | LinkageError e) {
            logger.log(Level.SEVERE, "Error while " + (on ? "enabling " : "disabling ") + getName(), e);
        }
    }

    public void onLoad() {}
    public void onEnable() {}
    public void onDisable() {}

    @Override public final String getName() { return meta.getName(); }
    @Override public final PluginMeta getPluginMeta() { return meta; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final Logger getLogger() { return logger; }
    @Override public final boolean isEnabled() { return enabled; }
    public final Server getServer() { return Bukkit.getServer(); }

    /** A resource of the plugin's jar, or null. */
    public InputStream getResource(String nome) { return getClass().getClassLoader().getResourceAsStream(nome); }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getResource("config.yml")) {
            // No resource returns quietly here, where Paper throws IllegalArgumentException when
            // the jar lacks config.yml.
            if (in == null) return;
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads config.yml from the data folder, with the jar's config.yml behind it as defaults. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream in = getResource("config.yml");
        if (in != null) config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
    }

    public PluginCommand getCommand(String nome) {
        Command c = finto.Server.di().comando(nome);
        // Looks up the bare name only; Paper also tries the plugin's name, a colon and the name
        // before giving null.
        return c instanceof PluginCommand pc && pc.getPlugin() == this ? pc : null;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) { return null; }
}
