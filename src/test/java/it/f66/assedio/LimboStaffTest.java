/*
 * Drives the staff subcommands of /assedio br on the test server Banco and checks what each one
 * prints, which world each player ends up in and their game mode. Each test starts a Banco through
 * LimboTest.avvia in a fresh folder. Commands go in through digita for a player or console for the
 * server, and ticks advances server time. segno marks the current end of the output and da returns
 * only what came after that mark, so each check reads just the lines of its own step.
 */
package it.f66.assedio;

import static it.f66.assedio.LimboTest.avvia;
import static it.f66.assedio.LimboTest.contiene;
import static it.f66.assedio.LimboTest.mondo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import finto.Giocatore;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 28: i sottocomandi dello staff, /assedio br ... */
class LimboStaffTest {

    /**
     * A new folder for each test; avvia copies config.yml into it, so each test starts from the
     * jar's settings.
     */
    @TempDir
    Path cartella;

    /** Stato, manda, vai con il pannello ed esci, livello, acqua, penitenza, libera. */
    @Test
    void loStaffMandaGuardaELibera() throws Exception {
        // try-with-resources closes the Banco, and the server with it, even when an assertion
        // fails.
        try (Banco b = avvia(cartella)) {
            Giocatore capo = b.entra("Capo");
            // Made op so that the staff subcommands answer this player.
            capo.setOp(true);
            Giocatore bob = b.entra("Bob");
            int s = b.segno();
            // The first status runs before anyone is inside and is expected to print "Nobody is in
            // the limbo."
            b.digita(capo, "/assedio br status");
            b.digita(capo, "/assedio br send Bob level_1");
            // Five ticks let the send complete; until then the reply only says the player is on
            // the way.
            b.ticks(5);
            b.digita(capo, "/assedio br status");
            b.digita(capo, "/assedio br status Bob");
            // go puts the watcher in spectator mode inside the target's level. leave must restore
            // both the world and SURVIVAL mode.
            b.digita(capo, "/assedio br go Bob");
            assertEquals("bkrms_level_1", mondo(capo));
            assertEquals(GameMode.SPECTATOR, capo.getGameMode());
            b.digita(capo, "/assedio br leave");
            assertEquals("world", mondo(capo));
            assertEquals(GameMode.SURVIVAL, capo.getGameMode());
            // A move to another level, then 25 ticks before the water is given to the player in
            // the new level.
            b.digita(capo, "/assedio br level Bob level_94");
            b.ticks(25);
            // The request is for 100, but the expected reply and the count below both show 64
            // given.
            b.digita(capo, "/assedio br water Bob 100");
            b.digita(capo, "/assedio br penance Bob walk 2");
            contiene(b.da(s), "[Capo] Nobody is in the limbo.", "[Capo] Bob is on the way into the limbo.",
                "[Capo] Bob level_1, 0/22 min, deaths 0, blocks 0, chunks 0, progress 0",
                "[Capo] --- Limbo ---\n[Capo] Level: Level 1\n", "[Capo] Bob: 1 visits, 0 min in the limbo in all.",
                "[Capo] Watching Bob in Level 1.\n[Capo] \n[Capo] Apparitions for Bob: [Crosser] [Peeker] [Runner] [Bat]\n"
                    + "[Capo] Scares for Bob: [Door] [Footsteps] [Knock] [Lights] [Breath]\n"
                    + "[Capo] Mood for Bob: [Calm] [Normal] [Tense] [Auto] [Buried] [Free] [Leave]\n[Capo] You left the limbo.",
                "[Capo] Bob moved to level_94.", "[Capo] 64 almond water given to Bob.", "[Capo] Bob has a penance: walk x2.");
            assertEquals("bkrms_level_94", mondo(bob));
            assertEquals(GameMode.SURVIVAL, bob.getGameMode());
            // Potions are counted over every slot, since the kit's water and the 64 given need not
            // share a stack.
            int acqua = 0;
            for (ItemStack i : bob.getInventory().getContents()) if (i != null && i.getType() == Material.POTION) acqua += i.getAmount();
            // 3 from the entry kit plus the 64 given.
            assertEquals(3 + 64, acqua);

            // Chi osserva un livello di sopravvivenza torna indietro quando il livello, vuoto, si rigenera.
            b.digita(capo, "/assedio br go Bob");
            s = b.segno();
            // Freeing the only player of a survival level while the staff member watches: the
            // expected output shows the watcher sent back and the level regenerating.
            b.digita(capo, "/assedio br free Bob");
            b.ticks(10);
            contiene(b.da(s), "[Capo] Bob left the limbo: staff. [Leave]\n[Capo] You left the limbo.\n[Backrooms] Regenerating level_94",
                "[Capo] Bob freed: staff.", "[Capo] Bob, whom you sent, left the limbo: staff.");
            // Both the freed player and the watcher must be back in the normal world.
            assertEquals("world", mondo(bob));
            assertEquals("world", mondo(capo));
        }
    }

    /** Arma e disarma, tregua, prossimo livello, dado spento e acceso, tempi, manda in debug, sepolto. */
    @Test
    void armaTreguaProssimoTempiDebugESepolto() throws Exception {
        // falls-needed 5 keeps the dice from acting on a single fall, so only arming sends anyone
        // in. level_3 is added to the ladder with 1 minute.
        try (Banco b = avvia(cartella, "limbo.falls-needed", 5, "limbo.ladder.level_3", 1)) {
            Giocatore capo = b.entra("Capo");
            capo.setOp(true);
            Giocatore hal = b.entra("Hal");
            Giocatore ivo = b.entra("Ivo");
            int s = b.segno();
            // Hal is armed for level_2. Ivo is armed and then disarmed, so Ivo's later fall must
            // send no one.
            b.digita(capo, "/assedio br arm Hal level_2");
            b.digita(capo, "/assedio br arm Ivo");
            b.digita(capo, "/assedio br disarm Ivo");
            // Both are downed. Each stays in the normal world right after, because the armed
            // bleed-out announced below lasts 10 s.
            b.console("aterra Hal");
            LimboTest.cade(b, ivo);
            assertEquals("world", mondo(hal));
            assertEquals("world", mondo(ivo));
            // 60 ticks from cade plus 180 makes 240 ticks, past the 200 ticks (10 s at 20 ticks a
            // second) of the armed bleed-out.
            b.ticks(180);
            assertEquals("bkrms_level_2", mondo(hal));
            // Arming someone already inside shows as "[armed]" in the console status, then free
            // ends the visit.
            b.console("assedio br arm Hal");
            b.console("assedio br status");
            b.console("assedio br free Hal");
            b.ticks(10);
            contiene(b.da(s), "[Capo] Hal is armed: at their next downing they bleed out in 10 s and enter the limbo at level_2.",
                "[Capo] Ivo is armed: at their next downing they bleed out in 10 s and enter the limbo.",
                "[Capo] Ivo is no longer armed.", "[Assedio] Hal entered the limbo in level_2 (armed by the staff)",
                "[Console] Hal level_2, 0/24 min, deaths 0, blocks 0, chunks 0, progress 0 [armed]",
                "[Capo] Hal, whom you sent, left the limbo: staff.");

            s = b.segno();
            // Ivo's next level starts at level_0 (#0). After it is set to level_3 it reports #6.
            // "timings" prints the loop timing line checked below.
            for (String c : new String[] {"truce Ivo 1.5", "next Ivo", "next Ivo level_3", "next Ivo", "off", "on", "timings"}) {
                b.console("assedio br " + c);
            }
            // The /br before and after "truce Ivo 0": 1.5 h shows as 90 min, and after the truce
            // ends no truce line follows.
            b.digita(ivo, "/br");
            b.console("assedio br truce Ivo 0");
            b.digita(ivo, "/br");
            contiene(b.da(s), "[Console] Ivo has a truce from the limbo for 1.5 h.", "[Console] Ivo's next level: level_0 (#0)",
                "[Console] Ivo's next level set to level_3.", "[Console] Ivo's next level: level_3 (#6)",
                "[Console] Limbo dice: off", "[Console] Limbo dice: on", "limbo ciclo",
                "[Ivo] The limbo leaves you alone for another 90 min.\n", "[Console] Ivo's truce is over.\n[Ivo] You are not in the limbo.\n");
            // The output must end on "not in the limbo", which proves the second /br printed no
            // truce line.
            assertTrue(b.da(s).endsWith("[Ivo] You are not in the limbo.\n"), b.da(s));

            s = b.segno();
            // Debug mode freezes the visit's time: 1300 ticks (65 s) is longer than level_3's one
            // minute, yet Ivo is still in bkrms_level_3.
            b.console("assedio br senddebug Ivo");
            b.ticks(1300);
            // The first call starts the buried. The second is refused, as the expected replies
            // show.
            b.console("assedio br buried Ivo");
            b.console("assedio br buried Ivo");
            assertEquals("bkrms_level_3", mondo(ivo));
            contiene(b.da(s), "[Console] Ivo is on the way into the limbo, in debug mode (the time stands still).",
                "[Console] The buried is after Ivo.", "[Console] The buried can't hunt Ivo now (no MMS, or another chase nearby).");
        }
    }

    /** Gli errori: uso, giocatore assente, livello ignoto, non dentro, console, staff dentro; e il completamento. */
    @Test
    void erroriECompletamento() throws Exception {
        // Only error paths here, then tab completion.
        try (Banco b = avvia(cartella)) {
            Giocatore capo = b.entra("Capo");
            capo.setOp(true);
            Giocatore kim = b.entra("Kim");
            int s = b.segno();
            // Each entry is run as "assedio br " plus the text, so the empty string runs the bare
            // subcommand.
            for (String c : new String[] {"", "bogus", "send", "send Nessuno", "send Kim level_x", "free Kim", "status Kim",
                    "leave", "exit Kim", "truce Kim abc", "truce Kim 9000"}) {
                b.console("assedio br " + c);
            }
            String fuori = b.da(s);
            // split with limit -1 keeps the empty pieces at the end, so the piece count minus one
            // is the number of times the usage line appears.
            assertEquals(5, fuori.split("\\[Console] /assedio br status \\[player]", -1).length - 1, fuori);
            // Two of the commands must fail with "not in the limbo" while Kim is still outside.
            assertEquals(2, fuori.split("Kim is not in the limbo, or can't take that.", -1).length - 1, fuori);
            contiene(fuori, "[Console] Player Nessuno is not online.",
                "[Console] Level level_x is unknown or not ready. Ladder: level_0, level_1, level_2, level_37",
                "[Console] Only a player can do this.", "[Console] Not available yet.");

            // Both Kim and the staff member are inside, so the second batch meets the "inside"
            // errors, and go from inside is refused.
            LimboTest.manda(b, kim, null);
            LimboTest.manda(b, capo, null);
            s = b.segno();
            for (String c : new String[] {"send Kim", "go Kim", "level Kim", "level Kim level_x", "penance Kim fly",
                    "penance Kim walk x", "penance Kim", "water Kim x"}) {
                b.console("assedio br " + c);
            }
            b.digita(capo, "/assedio br go Kim");
            // The first leave frees the staff member from their own visit, as the "Capo freed:
            // staff." line checks.
            b.digita(capo, "/assedio br leave");
            b.ticks(10);
            // After the teleport into another level, the last of the two leaves answers that the
            // staff member is neither inside nor watching.
            assertTrue(capo.teleport(b.server.mondo("bkrms_level_5").getSpawnLocation()));
            b.digita(capo, "/assedio br leave");
            b.digita(capo, "/assedio br leave");
            String dentro = b.da(s);
            assertEquals(5, dentro.split("\\[Console] /assedio br status \\[player]", -1).length - 1, dentro);
            contiene(dentro, "[Console] Kim can't be sent now", "[Console] Only a player can do this.",
                "[Console] Level level_x is unknown", "[Capo] You can't watch while you are in the limbo yourself.",
                "[Capo] Capo freed: staff.", "[Capo] You left the limbo.\n[Capo] You are not in the limbo and not watching anyone.");
            assertEquals("world", mondo(capo));
            assertEquals("bkrms_level_0", mondo(kim));

            // Compared as sets so that the order of completion does not matter. There are 18
            // subcommands in all.
            assertEquals(Set.of("level", "timings", "penance", "senddebug", "next", "water", "disarm", "exit", "send", "go",
                "leave", "truce", "status", "buried", "free", "off", "on", "arm"), Set.copyOf(b.server.completa(capo, "assedio br ")));
            assertEquals(Set.of("senddebug", "send", "status"), Set.copyOf(b.server.completa(capo, "assedio br s")));
            assertEquals(List.of("Kim"), b.server.completa(capo, "assedio br send K"));
            // Only existing levels that start with the typed prefix are offered, here just
            // level_84.
            assertEquals(List.of("level_84"), b.server.completa(capo, "assedio br send Kim level_8"));
            assertEquals(List.of("unharmed"), b.server.completa(capo, "assedio br penance Kim u"));
            // free takes no third argument, so nothing is offered.
            assertEquals(List.of(), b.server.completa(capo, "assedio br free Kim l"));
        }
    }
}
