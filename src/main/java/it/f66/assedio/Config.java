package it.f66.assedio;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Aggiornamento di config.yml fra le versioni del plugin. Il config.yml del jar porta
 * {@code config-version}; un file dell'utente piu' vecchio si porta a quella versione: chiavi
 * nuove dal jar, vecchi default sostituiti, i valori dell'utente conservati SEMPRE.
 */
final class Config {

    /** Le lingue che il jar porta con se' in lang/. */
    static final List<String> LINGUE = List.of("en", "it");

    private static final String VERSIONE = "config-version";

    /** I default cambiati nel tempo: li imposta onEnable prima di {@link #aggiorna}. */
    static List<Valore> valori = List.of();

    /** Il default che la versione {@code versione} ha sostituito per {@code chiave}. */
    record Valore(int versione, String chiave, Object valore) {}

    /**
     * Sotto {@code versione} le chiavi erano in italiano: {@code parole} rinomina ogni pezzo del
     * percorso, {@code percorsi} i percorsi interi; le chiavi {@code tolte} spariscono (i loro
     * testi stanno ora nei file lang/).
     */
    record Traduzione(int versione, Map<String, String> parole, Map<String, String> percorsi, List<String> tolte) {

        /** Il percorso in inglese: "tempi.abilitato" diventa "timings.enabled". */
        String traduci(String chiave) {
            String intero = percorsi.get(chiave);
            if (intero != null) return intero;
            StringBuilder nuovo = new StringBuilder();
            for (String pezzo : chiave.split("\\.", -1)) {
                if (nuovo.length() > 0) nuovo.append('.');
                nuovo.append(parole.getOrDefault(pezzo, pezzo));
            }
            return nuovo.toString();
        }
    }

    private Config() {
    }

    /**
     * Porta il config.yml dell'utente alla versione del jar e lo riscrive; un file gia' alla
     * versione del jar non si tocca. {@code via}: chiavi da togliere. Un errore si segnala nel
     * log e il file resta com'e'.
     */
    static void aggiorna(JavaPlugin plugin, List<String> via, Traduzione traduzione) {
        File file = new File(plugin.getDataFolder(), "config.yml");
        try (InputStream in = plugin.getResource("config.yml")) {
            if (in == null || !file.isFile()) return;
            String testoJar = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String testoTuo = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            YamlConfiguration jar = leggi(testoJar);
            YamlConfiguration tuo = leggi(testoTuo);
            // Nessuna config-version: e' un file di prima delle versioni, cioe' 0.
            int da = tuo.getInt(VERSIONE, 0);
            int a = jar.getInt(VERSIONE, 0);
            if (da >= a) return;
            boolean italiano = da < traduzione.versione();
            // Si parte dal jar (sue chiavi, suo ordine, suoi commenti, nuova config-version) e
            // sopra si rimettono i valori dell'utente.
            YamlConfiguration risultato = leggi(testoJar);
            for (String chiave : tuo.getKeys(true)) {
                if (tuo.isConfigurationSection(chiave) || chiave.equals(VERSIONE)) continue;
                String nuova = italiano ? traduzione.traduci(chiave) : chiave;
                if (via.contains(nuova) || italiano && (traduzione.tolte().contains(chiave)
                        || traduzione.tolte().contains(nuova))) continue;
                Object valore = tuo.get(chiave);
                // Un vecchio default mai toccato lascia il posto al valore nuovo del jar.
                if (jar.contains(nuova) && vecchioDefault(nuova, valore, da)) continue;
                risultato.set(nuova, valore);
            }
            // La versione cambia sempre qui, quindi c'e' sempre qualcosa da scrivere. Prima un
            // file accanto, poi lo spostamento: una scrittura fallita lascia intatto il vecchio.
            String out = fineRiga(risultato.saveToString(), testoTuo);
            Path nuovo = file.toPath().resolveSibling("config.yml.nuovo");
            Files.writeString(nuovo, out, StandardCharsets.UTF_8);
            Files.move(nuovo, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            plugin.getLogger().info(Lang.di(
                    "config.yml aggiornato dalla versione " + da + " alla " + a + " (i tuoi valori restano)",
                    "config.yml updated from version " + da + " to " + a + " (your values are kept)"));
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, Lang.di(
                    "config.yml non aggiornato", "config.yml not updated"), e);
        }
    }

    /** Vero se il valore e' un default che una versione dopo {@code da} ha sostituito. */
    private static boolean vecchioDefault(String chiave, Object valore, int da) {
        for (Valore v : valori) {
            if (da < v.versione() && v.chiave().equals(chiave) && uguali(valore, v.valore())) return true;
        }
        return false;
    }

    /** I numeri si confrontano come numeri: 25 e 25.0 sono lo stesso default. */
    private static boolean uguali(Object a, Object b) {
        if (a instanceof Number x && b instanceof Number y) return x.doubleValue() == y.doubleValue();
        return Objects.equals(a, b);
    }

    /** Il valore di {@code language} nel testo grezzo di config.yml, o null. */
    static String linguaDi(String testo) {
        try {
            return leggi(testo).getString("language");
        } catch (InvalidConfigurationException e) {
            return null;
        }
    }

    /** Il testo nuovo con i fine riga del file attuale (\r\n o \n). */
    static String fineRiga(String nuovo, String attuale) {
        String lf = nuovo.replace("\r\n", "\n");
        return attuale != null && attuale.contains("\r\n") ? lf.replace("\n", "\r\n") : lf;
    }

    /** Testo YAML in configurazione. */
    static YamlConfiguration leggi(String testo) throws InvalidConfigurationException {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(testo);
        return yaml;
    }
}
