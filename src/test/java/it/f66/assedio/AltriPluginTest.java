package it.f66.assedio;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AltriPluginTest {

    @TempDir
    Path cartella;

    /** Issue 8: the other plugins are hooked at startup, and a region with the flag 'assedio' on deny shelters from the siege. */
    @Test
    void agganciaGliAltriPluginELaRegioneRipara() throws Exception {
        try (Banco banco = Banco.avvia(cartella)) {
            String avvio = banco.uscita();
            assertTrue(avvio.contains("WorldGuard: 7.0-stand-in, flag 'assedio' ready"), avvio);
            assertTrue(avvio.contains("[Assedio] limbo on: ") && avvio.contains("12 levels in the ladder"), avvio);
            assertTrue(avvio.contains("[Assedio] Geyser found: Bedrock players are recognised"), avvio);

            Location casa = new Location(banco.mondo(), 5, 64, 5);
            banco.console("rg define casa 0 60 0 10 70 10");
            banco.console("rg flag casa assedio deny");
            assertTrue(banco.plugin.protetta(casa));
            assertFalse(banco.plugin.protetta(new Location(banco.mondo(), 20, 64, 20)));
            banco.console("rg flag casa assedio allow");
            assertFalse(banco.plugin.protetta(casa));
        }
    }
}
