/*
 * Starts the plugin on the fake server in a temporary folder and checks the startup lines it
 * prints. Then one player joins and quits, and shutdown must leave the chest, pending and limbo
 * data files on disk.
 */
package it.f66.assedio;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AvvioTest {

    @TempDir
    Path cartella;

    /** Job 1: the plugin enables with the whole startup summary and saves its data when disabled. */
    @Test
    void siAccendeESalvaAlloSpegnimento() throws Exception {
        Banco banco = Banco.avvia(cartella);
        String avvio = banco.uscita().lines().filter(r -> r.contains("mobs break blocks")).findFirst().orElseThrow();
        // The summary line must not keep any unreplaced placeholder of the form %name%.
        assertFalse(avvio.matches(".*%[a-z-]+%.*"), avvio);
        assertTrue(avvio.contains("WorldGuard: 7.0-stand-in, flag 'assedio' ready"), avvio);
        String tutto = banco.uscita();
        assertTrue(tutto.contains("[Assedio] limbo on: ") && tutto.contains("12 levels in the ladder"), tutto);
        assertTrue(tutto.contains("[Assedio] Geyser found: Bedrock players are recognised"), tutto);
        banco.console("authme unrestricted Alice"); // AuthMe: else her quit, unauthenticated, leaves nothing pending
        banco.server.esce(banco.entra("Alice"));
        // Shutdown is what writes the data files, so the three checks below only make sense after
        // close.
        banco.close();
        Path dati = cartella.resolve("plugins/Assedio");
        assertTrue(Files.isRegularFile(dati.resolve("chests.yml")));
        assertTrue(Files.isRegularFile(dati.resolve("pending.yml")));
        assertTrue(Files.isRegularFile(dati.resolve("limbo.yml")));
    }
}
