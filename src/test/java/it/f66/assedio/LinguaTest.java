/*
 * Tests for how the plugin picks and merges its texts, run against a started server harness
 * (Banco) in a temporary folder. Each test writes files under plugins/Assedio, starts the server
 * or reloads it from the console, sends commands as the console or as a player, and checks the
 * captured output and the files left on disk. The first test sets up all its files before start.
 * The second changes the language while the server runs: each change is followed by a reload, and
 * segno/da limit the check to output produced after a mark.
 */
package it.f66.assedio;

import static org.junit.jupiter.api.Assertions.assertTrue;

import finto.Giocatore;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The language of every text, and the lang/ files of the data folder. */
class LinguaTest {

    /**
     * JUnit creates a new folder for each test, so files written by one test never reach the
     * other.
     */
    @TempDir
    Path cartella;

    /**
     * Reads a whole resource from the test classpath as UTF-8 text; try-with-resources closes the
     * stream.
     */
    static String risorsa(String nome) throws Exception {
        try (var in = LinguaTest.class.getClassLoader().getResourceAsStream(nome)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Job 5: with `language: it` every text is Italian; lang/it.yml keeps the text the user changed,
     * and a text he never touched follows the jar when the jar's text has changed.
     */
    @Test
    void italianoConLeModificheDellUtente() throws Exception {
        // Creating lang/ also creates its parent, so resolveSibling("config.yml") lands in
        // plugins/Assedio.
        Path dati = Files.createDirectories(cartella.resolve("plugins/Assedio/lang"));
        // The jar's default config with only the language line switched; replace changes nothing
        // unless the text is spelled exactly "language: en".
        Files.writeString(dati.resolveSibling("config.yml"), risorsa("config.yml").replace("language: en", "language: it"));
        String jar = risorsa("lang/it.yml");
        // Stands for the jar as it was at an earlier install: it differs from the current jar only
        // in the reload message.
        String vecchioJar = jar.replace("\"&aAssedio ricaricato.\"", "\"&aVecchio testo.\"");
        // The copy of the jar's texts last seen, which the test expects the plugin to compare with
        // the current jar to find texts the jar has changed.
        Files.writeString(dati.resolve(".it.jar.yml"), vecchioJar);
        // The user's file is that old jar plus one edit of their own, so each of the two cases
        // (user change, jar change) touches a single distinct key.
        Files.writeString(dati.resolve("it.yml"), vecchioJar.replace("&8Cestino (si svuota alla chiusura)", "&8Pattumiera"));

        try (Banco banco = Banco.avvia(cartella)) {
            Giocatore alice = banco.entra("Alice");
            banco.digita(alice, "/cestino");
            banco.console("assedio reload");
            String uscita = banco.uscita();
            assertTrue(uscita.contains("[Assedio] i mob rompono blocchi true"), uscita);
            assertTrue(uscita.contains("[Assedio] lang/it.yml aggiornato con i testi nuovi del jar (i tuoi restano)"), uscita);
            // The user's title survives the merge.
            assertTrue(uscita.contains("[Alice] (opens) Pattumiera"), uscita);
            // The untouched key took the current jar text.
            assertTrue(uscita.contains("[Console] Assedio ricaricato."), uscita);
        }
        // Read after close, so it checks what the merge wrote to disk.
        String file = Files.readString(dati.resolve("it.yml"));
        assertTrue(file.contains("&8Pattumiera") && file.contains("&aAssedio ricaricato.") && !file.contains("Vecchio"), file);
    }

    /**
     * A language outside the jar takes its lang/ file over English, its own /assedio words included;
     * an unknown one is English with a warning; a broken lang file leaves the jar's texts.
     */
    @Test
    void lingueFuoriDalJarEFileRotto() throws Exception {
        try (Banco banco = Banco.avvia(cartella)) {
            Giocatore alice = banco.entra("Alice");
            Path lang = cartella.resolve("plugins/Assedio/lang");
            Files.writeString(lang.resolve("de.yml"), "command:\n  reloaded: \"&aNeu geladen.\"\nwords:\n  reload: Neuladen\n");
            // Leading space and upper case: the test expects " DE" to still find de.yml.
            Banco.imposta(cartella, "language", " DE");
            banco.console("assedio reload");
            // Marks the output position so da(segno) returns only what follows.
            int segno = banco.segno();
            // Uses the reload word from de.yml in place of "reload".
            banco.console("assedio neuladen");
            banco.digita(alice, "/cestino");
            String uscita = banco.da(segno);
            assertTrue(uscita.contains("[Console] Neu geladen."), uscita);
            assertTrue(uscita.contains("[Alice] (opens) Trash (emptied on close)"), uscita);

            Banco.imposta(cartella, "language", "fr");
            segno = banco.segno();
            // Upper-case subcommand is accepted as reload.
            banco.console("assedio RELOAD");
            banco.console("assedio neuladen");
            uscita = banco.da(segno);
            assertTrue(uscita.contains("[Assedio] WARNING unknown language 'fr': lang/fr.yml is missing, using English"), uscita);
            assertTrue(uscita.contains("[Console] Assedio reloaded."), uscita);
            // Under English "neuladen" is no longer a known word, so the console gets the usage
            // line instead.
            assertTrue(uscita.contains("[Console] /assedio reload - reload the settings"), uscita);

            // An unclosed flow sequence, so the file is not valid YAML.
            Files.writeString(lang.resolve("it.yml"), "command: [rotto\n");
            Banco.imposta(cartella, "language", "it");
            segno = banco.segno();
            // The Italian reload word still works because the jar's Italian texts stay in use.
            banco.console("assedio ricarica");
            uscita = banco.da(segno);
            assertTrue(uscita.contains("[Assedio] WARNING lang/it.yml non aggiornato"), uscita);
            // Both the merge and the read fail, each with its own warning.
            assertTrue(uscita.contains("[Assedio] WARNING lang/it.yml non letto, uso i testi del jar"), uscita);
            assertTrue(uscita.contains("[Console] Assedio ricaricato."), uscita);
        }
    }
}
