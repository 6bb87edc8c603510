/*
 * Tests type commands as a player or as the console and check the replies. Each test starts its
 * own plugin in a temporary folder and closes it through try-with-resources. Each test takes a
 * mark of the output with `segno()` before issuing commands, and `da(segno)` returns only the text
 * written after that mark. Text from joining or from earlier steps is therefore never checked. The
 * order is always mark, then commands, then read.
 */
package it.f66.assedio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import finto.Giocatore;
import java.nio.file.Path;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /assedio reload, /assedio timings and /cestino, typed as a player or the console would. */
class ComandiTest {

    /**
     * JUnit gives each test a fresh directory, so no settings or data carry over from one test to
     * the next.
     */
    @TempDir
    Path cartella;

    /** Job 2: `/assedio ricarica` re-reads the language and the settings of the plugin and of its parts. */
    @Test
    void ricaricaRileggeOgniParte() throws Exception {
        try (Banco banco = Banco.avvia(cartella)) {
            Giocatore alice = banco.entra("Alice");
            // The settings file changes after the plugin has started, so these values can only
            // take effect through the reload command below. They set the language to Italian and
            // turn off the trash and chest-find features.
            Banco.imposta(cartella, "language", "it", "trash.enabled", false, "chest-find.enabled", false);
            int segno = banco.segno();
            banco.console("assedio ricarica");
            // Both commands are refused after the reload, which shows that each feature re-read
            // its own `enabled` setting and not only the language.
            banco.digita(alice, "/cestino");
            banco.digita(alice, "/ctrova");
            String uscita = banco.da(segno);
            assertTrue(uscita.contains("[Console] Assedio ricaricato."), uscita);
            assertTrue(uscita.contains("[Assedio] impostazioni ricaricate da CONSOLE"), uscita);
            assertTrue(uscita.contains("[Alice] Il cestino è spento."), uscita);
            assertTrue(uscita.contains("[Alice] /ctrova è spento su questo server."), uscita);
        }
    }

    /** Job 3: the timings report ends with the budget and archive lines; `reset` empties it. */
    @Test
    void tempiEAzzeramento() throws Exception {
        try (Banco banco = Banco.avvia(cartella)) {
            banco.entra("Alice");
            // Ten ticks give the timings report measured data, including the join event counted
            // once.
            banco.ticks(10);
            int segno = banco.segno();
            banco.console("assedio timings");
            List<String> resoconto = banco.da(segno).lines().toList();
            assertTrue(resoconto.get(0).startsWith("[Console] Measured ticks: "), resoconto.get(0));
            assertTrue(resoconto.stream().anyMatch(r -> r.startsWith("[Console] ev:Assedio.onJoin: 1 times")),
                    resoconto.toString());
            // The budget and archive lines are checked by position (size-2 and size-1), so they
            // must be the last two lines of the report.
            assertEquals("[Console] Budget: 0 jobs waiting, 0 done", resoconto.get(resoconto.size() - 2));
            assertEquals("[Console] Archive: 0 items not yet on disk", resoconto.get(resoconto.size() - 1));

            // The reset is issued before the new mark is taken, so its own reply is not part of
            // the compared lines.
            banco.console("assedio timings reset");
            segno = banco.segno();
            // After the reset the Italian alias prints only zero totals; no per-event line such as
            // the one for `onJoin` is left.
            banco.console("assedio tempi");
            assertEquals(List.of(
                    "[Console] Measured ticks: 0, average 0.00 ms, worst 0.0 ms, over 1/5/20 ms: 0/0/0",
                    "[Console] Budget: 0 jobs waiting, 0 done",
                    "[Console] Archive: 0 items not yet on disk"), banco.da(segno).lines().toList());
        }
    }

    /** Job 4: each player's trash is his own and is emptied on close; the console is answered. */
    @Test
    void cestinoPrivatoSvuotatoAllaChiusura() throws Exception {
        try (Banco banco = Banco.avvia(cartella)) {
            Giocatore alice = banco.entra("Alice");
            Giocatore bob = banco.entra("Bob");
            int segno = banco.segno();
            banco.digita(alice, "/cestino");
            banco.digita(bob, "/cestino");
            // The console has no inventory to open, so it must get a refusal instead of a trash
            // window.
            banco.console("cestino");
            String uscita = banco.da(segno);
            assertTrue(uscita.contains("[Alice] (opens) Trash (emptied on close)"), uscita);
            assertTrue(uscita.contains("[Console] Only a player can open the trash."), uscita);

            Inventory suo = alice.getOpenInventory().getTopInventory();
            Inventory diBob = bob.getOpenInventory().getTopInventory();
            assertNotSame(suo, diBob);
            // 27 slots means three rows.
            assertEquals(27, suo.getSize());
            suo.addItem(new ItemStack(Material.COBBLESTONE, 5));
            // Items added to Alice's trash do not appear in Bob's, because each player gets a
            // separate inventory.
            assertTrue(diBob.isEmpty());
            alice.closeInventory();
            assertTrue(suo.isEmpty());
        }
    }
}
