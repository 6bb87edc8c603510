package it.f66.assedio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The texts: placeholders, and the lang/ files brought up to the jar's texts. */
class LangTest {

    @TempDir
    Path cartella;

    /** Placeholders come in pairs, in order; a missing key shows itself; a list is one line each. */
    @Test
    void segnaposto() {
        assertEquals("Budget: 3 jobs waiting, 5 done", Lang.t(null, "command.budget", "waiting", 3, "done", 5));
        assertEquals("Budget: 5 jobs waiting, %done% done", Lang.t(null, "command.budget", "waiting", 5, "done"));
        assertEquals("Budget: 7 jobs waiting, 7 done", Lang.t(null, "command.budget", "waiting", "%done%", "done", 7));
        assertEquals("no.such.key", Lang.t(null, "no.such.key", "x", 1));
        List<String> pagine = Lang.righe(null, "limbo.kit-book-pages");
        assertEquals(4, pagine.size());
        assertEquals(String.join("\n", pagine), Lang.t(null, "limbo.kit-book-pages"));
    }

    /**
     * lang/xx.yml: the first run copies the jar; later a text the user changed stays, one he never
     * touched follows the new jar, a key the jar dropped stays, and the line ends are his; a file
     * that differs only in its form is not written; without the hidden copy of the old jar, a text
     * counts as changed when it differs from the jar's.
     */
    @Test
    void aggiornaFileTieneLeModifiche() throws Exception {
        List<String> avvisi = new ArrayList<>();
        Logger log = TempiTest.registro(avvisi);
        Path file = cartella.resolve("lang/xx.yml");
        assertTrue(Lang.aggiornaFile(cartella.toFile(), "xx", "a: uno\nb: due\n", log));
        assertEquals("a: uno\nb: due\n", Files.readString(file));

        Files.writeString(file, "a: mio\r\nb: due\r\nvecchia: tenuta\r\n");
        assertTrue(Lang.aggiornaFile(cartella.toFile(), "xx", "a: uno2\nb: due2\nc: tre\n", log));
        String testo = Files.readString(file);
        assertEquals(Config.leggi("a: mio\nb: due2\nc: tre\nvecchia: tenuta\n").getValues(true),
                Config.leggi(testo).getValues(true));
        assertFalse(testo.replace("\r\n", "").contains("\n"), testo);
        assertEquals(List.of("INFO lang/xx.yml updated with the new built-in texts (yours are kept)"), avvisi);

        String forma = "# mine\na: 'mio'\nb: \"due2\"\nc: tre\nvecchia: tenuta\n";
        Files.writeString(file, forma);
        assertFalse(Lang.aggiornaFile(cartella.toFile(), "xx", "a: uno2\nb: due2\nc: tre\n", log));
        assertEquals(forma, Files.readString(file));

        Files.delete(cartella.resolve("lang/.xx.jar.yml"));
        assertFalse(Lang.aggiornaFile(cartella.toFile(), "xx", "a: mio\nb: due3\nc: tre\n", log));
        assertEquals("due2", Config.leggi(Files.readString(file)).getString("b"));
    }
}
