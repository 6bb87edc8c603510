package it.f66.assedio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Testi traducibili. I file vivono nella cartella lang/ del plugin come YAML: si cambiano li',
 * senza ricompilare. L'inglese e' la base: ogni chiave che manca nella lingua scelta torna a
 * quella.
 *
 * <p>Colori e formattazione: codici legacy con '&amp;', anche a forma esadecimale.
 */
final class Lang {

    /** La lingua che fa da riserva per ogni testo mancante. */
    static final String BASE = "en";

    /** Codice in uso: "en" finche' non e' stato scelto altrimenti. */
    private static volatile String lingua = BASE;

    /** Cache dei testi: si ricostruisce solo quando cambia la lingua. */
    private static volatile Map<String, Object> testi;

    private static final LegacyComponentSerializer AMP =
            LegacyComponentSerializer.builder().character('&').hexColors().build();

    private Lang() {
    }

    /** Sceglie la lingua in base al codice; vuoto o null -> inglese. */
    static void imposta(String codice) {
        // Null or blank falls back to English. Trimming and lowercasing with Locale.ROOT make "
        // IT" and "it" pick the same lang/it.yml, whatever the server's default locale is.
        String nuovo = codice == null || codice.isBlank() ? BASE : codice.trim().toLowerCase(Locale.ROOT);
        // The cache is dropped only on a real change, so setting the same code again keeps the
        // loaded texts.
        if (!nuovo.equals(lingua)) {
            lingua = nuovo;
            testi = null; // si ricarica al prossimo giro
        }
    }

    /** Il codice della lingua in uso. */
    static String lingua() {
        return lingua;
    }

    /**
     * Carica i testi da lang/&lt;codice&gt;.yml, poggiato sull'inglese del jar: cio' che il file
     * non dice resta quello di default. Un file rovinato si segnala e si va con i testi del jar.
     */
    static void carica(Plugin plugin, String codice) {
        // This runs first so the code below sees the normalised code. The cache is replaced at the
        // end either way.
        imposta(codice);
        Logger log = plugin.getLogger();
        Map<String, Object> mappa = new HashMap<>();
        try {
            // Merge order matters because each later put wins: jar English, then jar language,
            // then the user file.
            unisci(mappa, dalJar(BASE));
            if (!BASE.equals(lingua)) unisci(mappa, dalJar(lingua));
            // Le lingue del pacchetto si AGGIORNANO per codice: nuove chiavi dal jar, modifiche
            // dell'utente conservate.
            for (String c : Config.LINGUE) {
                // Each packaged language is updated on its own, so one broken file doesn't stop
                // the others or the load.
                try {
                    aggiornaFile(plugin.getDataFolder(), c, dalJarTesto(c), log);
                } catch (Throwable e) {
                    log.log(Level.WARNING, di(
                            "lang/" + c + ".yml non aggiornato",
                            "lang/" + c + ".yml not updated"), e);
                }
            }
            // Lingua fuori pacchetto: basta mettere lang/<codice>.yml — se manca, inglese e un avviso
            if (!Config.LINGUE.contains(lingua) && dalJarTesto(lingua) == null
                    && !new File(plugin.getDataFolder(), "lang/" + lingua + ".yml").isFile()) {
                log.warning(di("lingua '" + lingua + "' sconosciuta: manca lang/" + lingua + ".yml, uso l'inglese",
                        "unknown language '" + lingua + "': lang/" + lingua + ".yml is missing, using English"));
            }
            // LA MODIFICA DELL'UTENTE vince sempre, anche se la chiave esiste nel jar.
            File f = new File(plugin.getDataFolder(), "lang/" + lingua + ".yml");
            // The user file is merged last, so its values override both jar layers.
            if (f.isFile()) unisci(mappa, leggi(Files.readString(f.toPath(), StandardCharsets.UTF_8)));
        } catch (Throwable e) {
            log.log(Level.WARNING, di(
                    "lang/" + lingua + ".yml non letto, uso i testi del jar",
                    "lang/" + lingua + ".yml could not be read, using the built-in texts"), e);
        }
        // The cache is always replaced, even after a failure.
        testi = mappa;
    }

    /** Il testo di quella chiave, con %segnaposto% sostituiti (coppie chiave,valore). */
    static String t(CommandSender who, String chiave, Object... segnaposto) {
        // A missing key shows the key itself, never null.
        Object v = mappa().get(chiave);
        // Una lista in lang/ e' a righe multiple: unite con "\n".
        String testo = v instanceof List<?> righe ? String.join("\n", righe.stream().map(String::valueOf).toList())
                : v == null ? chiave : String.valueOf(v);
        return sostituisci(testo, segnaposto);
    }

    /** {@link #t} gia' colorato: pronto per sendMessage. */
    static Component c(CommandSender who, String chiave, Object... segnaposto) {
        return AMP.deserialize(t(who, chiave, segnaposto));
    }

    /** Una chiave a righe multiple (lista in lang/), una stringa per riga. */
    static List<String> righe(CommandSender who, String chiave, Object... segnaposto) {
        Object v = mappa().get(chiave);
        List<String> out = new ArrayList<>();
        if (v instanceof List<?> righe) {
            for (Object r : righe) out.add(sostituisci(String.valueOf(r), segnaposto));
        } else {
            out.add(sostituisci(v == null ? chiave : String.valueOf(v), segnaposto));
        }
        return out;
    }

    /** Colori ('&amp;' ed esadecimali) su un testo gia' pronto. */
    static Component colori(String testo) {
        return AMP.deserialize(testo);
    }

    /** La lingua in uso come Locale: italiano, altrimenti ROOT. */
    static Locale locale() {
        // Only "it" gets its own Locale; every other language, packaged or not, uses ROOT.
        return "it".equals(lingua) ? Locale.ITALY : Locale.ROOT;
    }

    /** Un testo SOLO italiano o inglese secondo la lingua. */
    static String di(String italiano, String inglese) {
        // Only Italian switches; any other language gets the English text.
        return "it".equals(lingua) ? italiano : inglese;
    }

    /** Sostituisce %chiave% con valore, in coppie. */
    private static String sostituisci(String t, Object... coppie) {
        // Arguments come in pairs, and a trailing odd argument is ignored. Pairs apply in order,
        // so a value that contains a later %key% is replaced too.
        for (int i = 0; i + 1 < coppie.length; i += 2) {
            t = t.replace("%" + coppie[i] + "%", String.valueOf(coppie[i + 1]));
        }
        return t;
    }

    /** Mappa dei testi: la cache, o in mancanza inglese dal jar e poi la lingua dal jar. */
    private static Map<String, Object> mappa() {
        // The volatile field is read once, so a concurrent reset can't turn the check and the
        // return into a null.
        Map<String, Object> m = testi;
        if (m != null) return m;
        // Senza carica(): bastano i testi del jar.
        Map<String, Object> fresca = new HashMap<>();
        try {
            unisci(fresca, dalJar(BASE));
            if (!BASE.equals(lingua)) unisci(fresca, dalJar(lingua));
        } catch (org.bukkit.configuration.InvalidConfigurationException ignored) {
        }
        // This is cached so later lookups don't reparse; carica() overwrites it.
        testi = fresca;
        return fresca;
    }

    private static void unisci(Map<String, Object> mappa, YamlConfiguration yaml) {
        if (yaml == null) return;
        // Keys are read deep and sections are skipped, so only leaves are stored, under dotted
        // paths like "a.b".
        for (String chiave : yaml.getKeys(true)) {
            if (!yaml.isConfigurationSection(chiave)) mappa.put(chiave, yaml.get(chiave));
        }
    }

    /**
     * Costruisce lang/&lt;codice&gt;.yml dal testo del jar, tenendo i valori cambiati
     * dall'utente: i testi mai toccati seguono il jar, i cambiati si conservano SEMPRE. Una copia
     * nascosta del jar ricorda la versione precedente. Ritorna true se ha scritto il file.
     */
    static boolean aggiornaFile(File dir, String codice, String testoJar, Logger log) throws IOException,
            org.bukkit.configuration.InvalidConfigurationException {
        if (testoJar == null) return false;
        File cartella = new File(dir, "lang");
        File file = new File(cartella, codice + ".yml");
        File copiaJar = new File(cartella, "." + codice + ".jar.yml");
        cartella.mkdirs();
        // On first run the file and the hidden copy start out identical, so nothing counts as
        // edited yet.
        if (!file.isFile()) {
            java.nio.file.Files.writeString(file.toPath(), testoJar, StandardCharsets.UTF_8);
            java.nio.file.Files.writeString(copiaJar.toPath(), testoJar, StandardCharsets.UTF_8);
            return true;
        }
        String testoAttuale = java.nio.file.Files.readString(file.toPath(), StandardCharsets.UTF_8);
        YamlConfiguration jar = leggi(testoJar);
        YamlConfiguration attuale = leggi(testoAttuale);
        YamlConfiguration copia = copiaJar.isFile()
                ? leggi(java.nio.file.Files.readString(copiaJar.toPath(), StandardCharsets.UTF_8)) : null;
        YamlConfiguration risultato = leggi(testoJar);
        for (String chiave : attuale.getKeys(true)) {
            if (attuale.isConfigurationSection(chiave)) continue;
            // Without the hidden copy, a value counts as edited only if it differs from the
            // current jar.
            Object vecchioJar = copia != null ? copia.get(chiave) : jar.get(chiave);
            Object tuo = attuale.get(chiave);
            boolean cambiato = !java.util.Objects.equals(tuo, vecchioJar);
            // The new jar value is already in risultato. Keys dropped from the jar still fall
            // through and are kept with the user's value.
            if (jar.contains(chiave) && !cambiato) continue; // testo del jar mai toccato: vale quello nuovo
            risultato.set(chiave, tuo); // una modifica va sempre con l'utente
        }
        // Leaf values are compared, not text, so formatting or comment differences alone never
        // rewrite the file.
        boolean serveNuovo = !valori(risultato).equals(valori(attuale));
        if (serveNuovo) {
            String out = Config.fineRiga(risultato.saveToString(), testoAttuale);
            // Writing a sibling first and then moving it means a failed write leaves the old file
            // untouched.
            java.nio.file.Path nuovo = file.toPath().resolveSibling(codice + ".yml.nuovo");
            java.nio.file.Files.writeString(nuovo, out, StandardCharsets.UTF_8);
            java.nio.file.Files.move(nuovo, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            log.info(di("lang/" + codice + ".yml aggiornato con i testi nuovi del jar (i tuoi restano)",
                    "lang/" + codice + ".yml updated with the new built-in texts (yours are kept)"));
        }
        // The copy is refreshed only after the merge has used the previous one, so the next run
        // compares against this jar.
        if (!copiaJar.isFile()
                || !java.nio.file.Files.readString(copiaJar.toPath(), StandardCharsets.UTF_8).equals(testoJar)) {
            java.nio.file.Files.writeString(copiaJar.toPath(), testoJar, StandardCharsets.UTF_8);
        }
        // True also on first creation. A refresh of only the hidden copy returns false.
        return serveNuovo;
    }

    private static Map<String, Object> valori(YamlConfiguration yaml) {
        Map<String, Object> m = new HashMap<>();
        unisci(m, yaml);
        return m;
    }

    /** Il file della lingua INCLUSO nel jar, grezzo (per scriverlo su disco), o null. */
    static String dalJarTesto(String codice) {
        try (InputStream in = Lang.class.getClassLoader().getResourceAsStream("lang/" + codice + ".yml")) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A read error counts the same as a missing resource.
            return null;
        }
    }

    private static YamlConfiguration dalJar(String codice) throws org.bukkit.configuration.InvalidConfigurationException {
        String testo = dalJarTesto(codice);
        return testo == null ? null : leggi(testo);
    }

    private static YamlConfiguration leggi(String testo) throws org.bukkit.configuration.InvalidConfigurationException {
        return Config.leggi(testo);
    }
}
