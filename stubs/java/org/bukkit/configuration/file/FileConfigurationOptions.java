// Stand-in for Paper's org.bukkit.configuration.file.FileConfigurationOptions.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The comment lines at the top (header) and at the bottom (footer) of the file, one entry a line
 * without the "# ": an empty entry is a bare "#", a null entry a blank line.
 */
public class FileConfigurationOptions {

    private List<String> testa = List.of();
    private List<String> piede = List.of();

    protected FileConfigurationOptions() {
    }

    public List<String> getHeader() {
        return testa;
    }

    public FileConfigurationOptions setHeader(List<String> value) {
        testa = copia(value);
        return this;
    }

    public List<String> getFooter() {
        return piede;
    }

    public FileConfigurationOptions setFooter(List<String> value) {
        piede = copia(value);
        return this;
    }

    private static List<String> copia(List<String> righe) {
        // ArrayList and not List.copyOf: null entries (blank lines) are allowed.
        return righe == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(righe));
    }
}
