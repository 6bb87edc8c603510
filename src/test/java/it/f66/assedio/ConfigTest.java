package it.f66.assedio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** config.yml brought up to the jar's version when the plugin starts. */
class ConfigTest {

    @TempDir
    Path cartella;

    /**
     * Job 6: a version 2 file with Italian keys gets the current keys and version; the user's values
     * stay and reach the plugin, old defaults (25.0 as much as 25) give way to the new ones, and the
     * texts that moved to lang/ are dropped.
     */
    @Test
    void configDiVersioneDueAggiornata() throws Exception {
        Path file = Files.createDirectories(cartella.resolve("plugins/Assedio")).resolve("config.yml");
        Files.writeString(file, """
                config-version: 2
                tempi:
                  abilitato: false
                  avviso-ms: 50
                dati:
                  secondi-fra-salvataggi: 60
                limbo:
                  chance: 0.3
                  max-minutes: 25.0
                  falls-needed: 6
                tower:
                  message: "&cNo!"
                trash:
                  enabled: false
                  title: Bidone
                """);
        try (Banco banco = Banco.avvia(cartella)) {
            int segno = banco.segno();
            banco.console("assedio timings");
            String uscita = banco.uscita();
            assertTrue(uscita.contains("[Assedio] config.yml updated from version 2 to 10 (your values are kept)"), uscita);
            assertTrue(uscita.contains(": chance 0.08 after 6 falls in 20 min, truce 24.0 h, at most 80 min"), uscita);
            assertTrue(uscita.contains(", trash false, "), uscita);
            assertTrue(banco.da(segno).startsWith("[Console] Timings are off (timings.enabled)"), banco.da(segno));
        }
        YamlConfiguration nuovo = YamlConfiguration.loadConfiguration(file.toFile());
        assertEquals(10, nuovo.getInt("config-version"));
        assertFalse(nuovo.getBoolean("timings.enabled"));
        assertEquals(50, nuovo.getInt("timings.warn-ms"));
        assertEquals(0, nuovo.getInt("timings.csv-seconds"));
        assertEquals(60, nuovo.getInt("data.save-interval-seconds"));
        assertEquals(0.08, nuovo.getDouble("limbo.chance"));
        assertEquals(80, nuovo.getInt("limbo.max-minutes"));
        assertFalse(nuovo.contains("tempi") || nuovo.contains("dati") || nuovo.contains("tower.message")
                || nuovo.contains("trash.title"), nuovo.saveToString());
    }

    /**
     * A file at the jar's version is left as it is; an old default counts only if a version after
     * the file's replaced it, and Windows line ends stay; a broken file is reported and kept.
     */
    @Test
    void fileAttualeVersioniEFileRotto() throws Exception {
        Path file = Files.createDirectories(cartella.resolve("plugins/Assedio")).resolve("config.yml");
        String attuale = "config-version: 10\nlanguage: en\n";
        Files.writeString(file, attuale);
        try (Banco banco = Banco.avvia(cartella)) {
            assertEquals(attuale, Files.readString(file));
            assertEquals("it", Config.linguaDi("language: it\n"));
            assertNull(Config.linguaDi("language: [it"));

            Files.writeString(file, "config-version: 5\r\nlimbo:\r\n  chance: 0.3\r\n  max-minutes: 40\r\n");
            Config.aggiorna(banco.plugin, List.of(), Assedio.TRADUZIONE);
            String testo = Files.readString(file);
            assertFalse(testo.replace("\r\n", "").contains("\n"));
            YamlConfiguration nuovo = YamlConfiguration.loadConfiguration(file.toFile());
            assertEquals(0.3, nuovo.getDouble("limbo.chance"));
            assertEquals(80, nuovo.getInt("limbo.max-minutes"));

            String rotto = "config-version: 2\ntempi: [\n";
            Files.writeString(file, rotto);
            int segno = banco.segno();
            Config.aggiorna(banco.plugin, List.of(), Assedio.TRADUZIONE);
            assertTrue(banco.da(segno).startsWith("[Assedio] WARNING config.yml not updated"), banco.da(segno));
            assertEquals(rotto, Files.readString(file));
        }
    }
}
