// Stand-in for Paper's org.bukkit.configuration.file.YamlConfiguration.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * A configuration as YAML text, through SnakeYAML: block style, 2-space indent. Comments are kept
 * only at the top (header) and at the bottom (footer) of the text.
 */
public class YamlConfiguration extends FileConfiguration {

    /** The file, or an empty configuration if it is missing or broken. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (NoSuchFileException e) {
            // a missing file is simply empty
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Bukkit").warning("Cannot load " + file + ": " + e.getMessage());
        }
        return yaml;
    }

    /** The text of the reader, or an empty configuration if it is broken. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            StringWriter testo = new StringWriter();
            reader.transferTo(testo);
            yaml.loadFromString(testo.toString());
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Bukkit").warning("Cannot load configuration from stream: " + e.getMessage());
        }
        return yaml;
    }

    @Override
    public String saveToString() {
        DumperOptions opzioni = new DumperOptions();
        opzioni.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        opzioni.setIndent(2);
        String corpo = new Yaml(opzioni).dump(mappa(this));
        StringBuilder testo = new StringBuilder();
        if (!options().getHeader().isEmpty()) {
            scriviCommenti(testo, options().getHeader());
            testo.append('\n');
        }
        // An empty configuration is an empty text, not "{}".
        if (!corpo.equals("{}\n")) testo.append(corpo);
        scriviCommenti(testo, options().getFooter());
        return testo.toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object letto;
        try {
            letto = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (letto != null && !(letto instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.", null);
        }
        map.clear();
        if (letto != null) riempi(this, (Map<?, ?>) letto);
        // Header: the comment (and blank) lines before the first value; footer: those after the last.
        List<String> righe = contents.lines().toList();
        int inizio = 0;
        while (inizio < righe.size() && commento(righe.get(inizio))) inizio++;
        int fine = righe.size();
        while (fine > inizio && commento(righe.get(fine - 1))) fine--;
        options().setHeader(leggiCommenti(righe.subList(0, inizio)));
        options().setFooter(leggiCommenti(righe.subList(fine, righe.size())));
    }

    /** Nested maps become sections, as Bukkit does; keys with '.' are split into paths. */
    private static void riempi(ConfigurationSection sezione, Map<?, ?> valori) {
        for (Map.Entry<?, ?> voce : valori.entrySet()) {
            String chiave = String.valueOf(voce.getKey());
            if (voce.getValue() instanceof Map<?, ?> sotto) riempi(sezione.createSection(chiave), sotto);
            else sezione.set(chiave, voce.getValue());
        }
    }

    /** Sections back to plain maps, for SnakeYAML. */
    private static Map<String, Object> mappa(ConfigurationSection sezione) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, Object> voce : sezione.getValues(false).entrySet()) {
            m.put(voce.getKey(), voce.getValue() instanceof ConfigurationSection s ? mappa(s) : voce.getValue());
        }
        return m;
    }

    /** Only lines starting with '#' in the first column count, so text in a block scalar never does. */
    private static boolean commento(String riga) {
        return riga.isBlank() || riga.startsWith("#");
    }

    private static List<String> leggiCommenti(List<String> righe) {
        List<String> commenti = new ArrayList<>();
        for (String riga : righe) {
            if (riga.isBlank()) commenti.add(null);
            else {
                String testo = riga.substring(1);
                commenti.add(testo.startsWith(" ") ? testo.substring(1) : testo);
            }
        }
        // The blank lines that only separate the comments from the values are not kept.
        while (!commenti.isEmpty() && commenti.get(0) == null) commenti.remove(0);
        while (!commenti.isEmpty() && commenti.get(commenti.size() - 1) == null) commenti.remove(commenti.size() - 1);
        return commenti;
    }

    private static void scriviCommenti(StringBuilder testo, List<String> commenti) {
        for (String riga : commenti) {
            if (riga == null) testo.append('\n');
            else if (riga.isEmpty()) testo.append("#\n");
            else testo.append("# ").append(riga).append('\n');
        }
    }
}
