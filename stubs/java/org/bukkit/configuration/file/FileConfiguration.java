// Stand-in for Paper's org.bukkit.configuration.file.FileConfiguration.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

/** A configuration that is read from and written to text. */
public abstract class FileConfiguration extends MemorySection implements Configuration {

    private Configuration difetti;
    private final FileConfigurationOptions opzioni = new FileConfigurationOptions();

    @Override
    public void setDefaults(Configuration defaults) {
        difetti = defaults;
    }

    @Override
    public Configuration getDefaults() {
        return difetti;
    }

    public FileConfigurationOptions options() {
        return opzioni;
    }

    /** Writes the text in UTF-8, creating the missing folders. */
    public void save(File file) throws IOException {
        File cartella = file.getAbsoluteFile().getParentFile();
        if (cartella != null) Files.createDirectories(cartella.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public abstract String saveToString();

    /** Replaces the values (and header and footer) with those of the text. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
