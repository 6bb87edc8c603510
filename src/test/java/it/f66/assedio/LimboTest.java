/*
 * Runs the limbo end to end on the test server Banco: how a player gets in, what the kit, bars,
 * time and restrictions are inside, and each way out. The static helpers avvia, cade, manda, mondo
 * and contiene are also used by the other limbo test classes. avvia makes entry predictable: the
 * dice always fire on the first fall, bleed-out takes one second, nobody counts as standing still,
 * and threats and the buried are off. Each test then issues console or player commands, advances
 * ticks, and checks the chat output from a segno mark, players' worlds, inventories and game
 * modes, and in one case the limbo.yml statistics.
 */
package it.f66.assedio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import finto.Giocatore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Il limbo (issue 9, jobs 27 e 29-35): chi entra, cosa trova dentro, come ne esce. */
class LimboTest {

    /**
     * A fresh folder for each test. avvia copies config.yml into it, and Files.copy fails if that
     * file already exists, so avvia runs once per folder.
     */
    @TempDir
    Path cartella;

    /**
     * Il banco con il config.yml del jar e sopra i valori dati (chiave, valore, ...): il dado
     * manda dentro alla prima caduta, ci si dissangua in 1 s, nessuno e' mai fermo, niente
     * minacce ne' sepolto.
     */
    static Banco avvia(Path cartella, Object... valori) throws Exception {
        // createDirectories returns the path, which is used at once as the copy target for the
        // jar's config.yml from the test classpath.
        Path dati = Files.createDirectories(cartella.resolve("plugins/Assedio"));
        Files.copy(LimboTest.class.getResourceAsStream("/config.yml"), dati.resolve("config.yml"));
        // The base overrides come first and the caller's pairs second, so a pair such as
        // "limbo.falls-needed", 2 replaces the base value of 1.
        Banco.imposta(cartella, "limbo.chance", 1.0, "limbo.falls-needed", 1, "downed.bleed-seconds", 1,
            "limbo.tried.afk-seconds", 3600, "limbo.threat.enabled", false, "limbo.buried.enabled", false);
        Banco.imposta(cartella, valori);
        return Banco.avvia(cartella);
    }

    /** Va a terra e si dissangua: muore, e il dado decide. */
    static void cade(Banco b, Player p) {
        // 60 ticks (3 s) covers the 1 s bleed-out set in avvia, and the death that follows.
        b.console("aterra " + p.getName());
        b.ticks(60);
    }

    /** Lo staff lo manda dentro dalla console. */
    static void manda(Banco b, Player p, String livello) {
        // With a null level the staff command picks the level itself. Five ticks let the entry
        // complete.
        b.console("assedio br send " + p.getName() + (livello == null ? "" : " " + livello));
        b.ticks(5);
    }

    static String mondo(Player p) {
        return p.getWorld().getName();
    }

    /**
     * On failure the message shows the missing line followed by the whole output.
     */
    static void contiene(String uscita, String... righe) {
        for (String r : righe) assertTrue(uscita.contains(r), r + "\n---\n" + uscita);
    }

    /** Job 27: /br dice a chi e' fuori che lo e', e la tregua; a chi e' dentro livello, tempo, uscite, penitenza. */
    @Test
    void brMostraLoStatoProprio() throws Exception {
        // /br from a player who is outside, then the console's refusal, then the status once
        // inside with a penance.
        try (Banco b = avvia(cartella)) {
            Giocatore ada = b.entra("Ada");
            int s = b.segno();
            b.digita(ada, "/br");
            b.console("br");
            manda(b, ada, null);
            b.console("assedio br penance Ada walk 5");
            b.digita(ada, "/br");
            contiene(b.da(s), "[Ada] You are not in the limbo.\n[Console] Only a player can do this.",
                "[Ada] --- Limbo ---\n[Ada] Level: Level 0\n[Ada] Time: 0/20 min (total 0, limit 80 min)\n"
                + "[Ada] Ways out: noclip, collect_items\n[Ada] Penance walk: 0/5");

            // After being freed the player gets a truce, shown as 1440 minutes.
            b.console("assedio br free Ada");
            b.ticks(5);
            s = b.segno();
            b.digita(ada, "/br");
            contiene(b.da(s), "[Ada] You are not in the limbo.\n[Ada] The limbo leaves you alone for another 1440 min.");
        }
    }

    /** Job 29: alla morte il dado manda nel limbo solo dopo abbastanza cadute nella finestra. */
    @Test
    void ilDadoAllaMorteDopoAbbastanzaCadute() throws Exception {
        // Two falls are needed: the first changes nothing. Regenerating level_0 makes the second
        // fall skip to level_1.
        try (Banco b = avvia(cartella, "limbo.falls-needed", 2)) {
            Giocatore bea = b.entra("Bea");
            cade(b, bea);
            assertEquals("world", mondo(bea));
            // Il primo livello della scala si sta rigenerando: si va al prossimo pronto.
            b.console("bckr regenerate level_0");
            int s = b.segno();
            cade(b, bea);
            contiene(b.da(s), "[Assedio] Bea entered the limbo in level_1 (the dice)");
            assertEquals("bkrms_level_1", mondo(bea));
            // Inside, the player is in ADVENTURE mode.
            assertEquals(GameMode.ADVENTURE, bea.getGameMode());
        }
    }

    /** Job 29: niente limbo con la tregua, keepInventory, il sepolto, un dio all'opera, una resa lesta, il dado spento, il limbo pieno. */
    @Test
    void ilDadoTace() throws Exception {
        // Each player from Pos0 to Pos5 meets one blocker, in order: truce, keepInventory, MMS
        // phase, god activity (chance 0), quick surrender, dice off. Pos0, 2 and 3 fall only after
        // the dice is back on, so their own blocker is what keeps them out.
        try (Banco b = avvia(cartella, "limbo.chance-during-god-activity", 0.0, "downed.roulette-chance", 0.0,
                "limbo.max-inside", 1)) {
            Giocatore staff = b.entra("Capo");
            staff.setOp(true);
            Giocatore[] g = new Giocatore[6];
            for (int i = 0; i < g.length; i++) g[i] = b.entra("Pos" + i);
            b.console("assedio br truce Pos0 1");
            // keepInventory is on only for Pos1's fall.
            b.mondo().setGameRule(GameRules.KEEP_INVENTORY, true);
            cade(b, g[1]);
            b.mondo().setGameRule(GameRules.KEEP_INVENTORY, false);
            b.console("mms fase Pos2 1");
            b.console("dio attivita Pos3 rito");
            b.console("aterra Pos4");
            b.digita(g[4], "/roulette");
            // The roulette surrender, then time for it to end without a limbo.
            b.ticks(60);
            b.console("assedio br off");
            cade(b, g[5]);
            b.console("assedio br on");
            for (int i : new int[] {0, 2, 3}) cade(b, g[i]);
            for (Giocatore p : g) assertEquals("world", mondo(p), p.getName());

            // The staff member inside fills max-inside 1, so the next fall is refused and the
            // staff is told.
            manda(b, staff, null);
            int s = b.segno();
            cade(b, g[5]);
            assertEquals("world", mondo(g[5]));
            contiene(b.da(s), "[Capo] Pos5 would have entered the limbo, but it's full (1 inside).");
        }
    }

    /** Job 30: il kit, la barra allo staff, il tempo che conta solo muovendosi, l'acqua di mandorle. */
    @Test
    void dentroKitBarraTempoEAcqua() throws Exception {
        // afk-seconds 1 makes standing still show up quickly.
        try (Banco b = avvia(cartella, "limbo.tried.afk-seconds", 1)) {
            Giocatore ugo = b.entra("Ugo");
            Giocatore gea = b.entra("Gea");
            gea.setOp(true);
            int dado = b.segno();
            cade(b, ugo);
            manda(b, gea, null);
            b.ticks(80);
            contiene(b.da(dado), "[Ugo] (book) Limbo");
            // The kit: 3 almond waters in slot 0, a torch in slot 1 and the book in slot 8.
            ItemStack acqua = ugo.getInventory().getItem(0);
            assertEquals(Material.POTION, acqua.getType());
            assertEquals(3, acqua.getAmount());
            assertEquals(Material.WRITTEN_BOOK, ugo.getInventory().getItem(8).getType());
            assertEquals(Material.TORCH, ugo.getInventory().getItem(1).getType());
            // The bar goes only to the op watching the limbo, not to the player inside.
            assertTrue(ugo.barre().isEmpty());
            assertEquals(1, gea.barre().size());

            // The still-check is expected only after real time beyond the 1 s setting, so the test
            // sleeps in addition to ticking.
            Thread.sleep(1100);
            b.ticks(40);
            contiene(b.da(dado), "[Ugo] (action bar) Standing still, time doesn't pass here.");
            // Seven half-block steps, each followed by 200 ticks (10 s): 70 s of moving, enough
            // for the one minute that /br reports.
            for (int i = 1; i <= 7; i++) {
                ugo.cammina(ugo.getLocation().add(0.5, 0, 0));
                gea.cammina(gea.getLocation().add(0.5, 0, 0));
                b.ticks(200);
            }
            int s = b.segno();
            b.digita(ugo, "/br");
            contiene(b.da(s), "[Ugo] Time: 1/20 min (total 1, limit 80 min)");
            assertTrue(gea.barre().iterator().next().progress() > 0);

            ugo.setFoodLevel(10);
            s = b.segno();
            // A plain potion leaves food at 10. The kit's water brings it to 16.
            Bukkit.getPluginManager().callEvent(new PlayerItemConsumeEvent(ugo, new ItemStack(Material.POTION)));
            assertEquals(10, ugo.getFoodLevel());
            Bukkit.getPluginManager().callEvent(new PlayerItemConsumeEvent(ugo, acqua));
            assertEquals(16, ugo.getFoodLevel());
            contiene(b.da(s), "[Ugo] (action bar) Stamina 100%");

            // Morire dentro: niente drop, si rinasce nel livello col kit, il tempo resta, la penitenza si perde.
            b.console("assedio br penance Ugo walk 50");
            s = b.segno();
            // 100 damage kills outright. The player must respawn in level_0 with the kit, and no
            // items may lie on the ground there.
            ugo.damage(100);
            b.ticks(80);
            b.digita(ugo, "/br");
            String morte = b.da(s);
            contiene(morte, "[Server] Ugo died in the limbo.",
                "[Ugo] You died: the time you served still counts.\n[Ugo] You died: your penance is lost.",
                "[Ugo] Time: 1/20 min (total 1, limit 80 min)\n[Ugo] Ways out: noclip, collect_items\n");
            assertFalse(morte.contains("[Ugo] Penance"), morte);
            assertEquals("bkrms_level_0", mondo(ugo));
            assertEquals(Material.POTION, ugo.getInventory().getItem(0).getType());
            assertTrue(b.server.mondo("bkrms_level_0").getEntitiesByClass(Item.class).isEmpty());
        }
    }

    /** Job 30: scontata la pena, o rigettato dopo il tempo massimo, si torna fuori in un posto sicuro; limbo.yml conta le uscite. */
    @Test
    void scontataLaPenaORigettatoSiTornaFuori() throws Exception {
        // level_0 takes 1 minute and level_1 takes 3 minutes, but max-minutes is 2. The player who
        // falls serves level_0's minute; the player sent to level_1 is rejected at 2 minutes.
        try (Banco b = avvia(cartella, "limbo.ladder.level_0", 1, "limbo.ladder.level_1", 3, "limbo.max-minutes", 2)) {
            Giocatore vito = b.entra("Vito");
            Giocatore zoe = b.entra("Zoe");
            // Known starting spots, so that the return place can be checked.
            vito.cammina(new Location(b.mondo(), 10.5, 64, 10.5));
            zoe.cammina(new Location(b.mondo(), 20.5, 64, 20.5));
            zoe.getInventory().addItem(new ItemStack(Material.EMERALD, 3));
            int s = b.segno();
            cade(b, vito);
            manda(b, zoe, "level_1");
            // 1300 ticks (65 s) passes level_0's one minute.
            b.ticks(1300);
            String pena = b.da(s);
            contiene(pena, "[Assedio] Vito left the limbo from level_0: PENA after 1 min (tried: false)",
                "[Vito] Dio: limbo-salvato",
                "[Vito] You only sat out your time: next time the limbo takes you back to Level 0.",
                "[Vito] (title) Someone pulled you out / Level 0");
            assertEquals("world", mondo(vito));
            Block piedi = vito.getLocation().getBlock();
            // A safe spot: the feet block can be walked through and the block below cannot.
            assertTrue(piedi.isPassable() && !piedi.getRelative(BlockFace.DOWN).isPassable());
            assertEquals("bkrms_level_1", mondo(zoe));

            // Another 1300 ticks makes 130 s in all, past the 2-minute maximum.
            b.ticks(1300);
            contiene(b.da(s), "[Assedio] Zoe left the limbo from level_1: RIGETTO after 2 min");
            // The rejected player returns to the exact starting spot with the items and SURVIVAL
            // mode.
            assertEquals(new Location(b.mondo(), 20.5, 64, 20.5), zoe.getLocation());
            assertEquals(new ItemStack(Material.EMERALD, 3), zoe.getInventory().getItem(0));
            assertEquals(GameMode.SURVIVAL, zoe.getGameMode());
        }
        // Read after the Banco is closed: the two visits and 1 + 2 = 3 minutes, one exit of each
        // kind, and a clean stop.
        String stat = Files.readString(cartella.resolve("plugins/Assedio/limbo.yml"));
        contiene(stat, "PENA: 1", "RIGETTO: 1", "visits: 2", "minutes: 3", "clean-stop: true");
    }

    /** Job 30: un'uscita trovata vale solo da aperta e fa salire la scala (after-last restart); la penitenza fatta e' la grazia. */
    @Test
    void lUscitaTrovataELaPenitenza() throws Exception {
        // The exit opens at half of level_0's minute, 30 s. repeat-chance 0 makes a tried visit
        // always step up, and "restart" sends the last level back to #0.
        try (Banco b = avvia(cartella, "limbo.exit-opens-at", 0.5, "limbo.ladder.level_0", 1, "limbo.ladder.level_7", 1,
                "limbo.repeat-chance", 0.0, "limbo.after-last", "restart")) {
            Giocatore dan = b.entra("Dan");
            Giocatore eve = b.entra("Eve");
            manda(b, dan, null);
            int s = b.segno();
            // Three attempts before the exit opens: the title is shown, and the chat line only
            // once.
            b.console("bckr exit Dan noclip");
            b.console("bckr exit Dan collect_items");
            b.console("bckr exit Dan collect_items");
            String presto = b.da(s);
            contiene(presto, "[Dan] (title)  / Not yet...");
            assertEquals(1, presto.split("Not yet: this way out isn't open so soon.", -1).length - 1, presto);
            assertEquals("bkrms_level_0", mondo(dan));
            // 620 ticks is 31 s, past the 30 s opening.
            b.ticks(620);
            b.console("bckr exit Dan noclip");
            b.ticks(30);
            String fuori = b.da(s);
            contiene(fuori, "[Assedio] Dan left the limbo from level_0: ENIGMA after 0 min (tried: true)",
                "[Dan] (title) You found the way out / Level 0, 0 min");
            assertEquals("world", mondo(dan));
            // After the exit from level_0 the next level is level_1 (#1). It is then set to
            // level_7, and after the exit there the next level is level_0 (#0) again.
            b.console("assedio br next Dan");
            b.console("assedio br next Dan level_7");
            manda(b, dan, null);
            b.ticks(620);
            b.console("bckr exit Dan noclip");
            b.ticks(30);
            b.console("assedio br next Dan");
            contiene(b.da(s), "[Console] Dan's next level: level_1 (#1)",
                "[Assedio] Dan left the limbo from level_7: ENIGMA",
                "[Console] Dan's next level: level_0 (#0)");

            manda(b, eve, "level_1");
            b.console("assedio br penance Eve walk 2");
            // Three steps of 0.8 blocks make 2.4 blocks, which covers the walk penance of 2 and
            // grants a pardon.
            for (int i = 0; i < 3; i++) eve.cammina(eve.getLocation().add(0.8, 0, 0));
            b.ticks(60);
            String grazia = b.da(s);
            contiene(grazia, "[Eve] Dio: limbo-penitenza-fatta",
                "[Assedio] Eve left the limbo from level_1: GRAZIA",
                "[Eve] (title) You are pardoned / Level 1, 0 min");
        }
    }

    /** Job 31: dentro solo i comandi permessi, nessun teletrasporto oltre il confine, niente drop ne' PvP. */
    @Test
    void leRestrizioniDentro() throws Exception {
        try (Banco b = avvia(cartella)) {
            Giocatore pia = b.entra("Pia");
            Giocatore quin = b.entra("Quin");
            Giocatore rex = b.entra("Rex");
            Giocatore sam = b.entra("Sam");
            rex.setOp(true);
            World limbo = b.server.mondo("bkrms_level_0");
            // While not inside, the op can teleport into a level and back.
            assertTrue(rex.teleport(limbo.getSpawnLocation()));
            assertTrue(rex.teleport(b.mondo().getSpawnLocation()));
            // With backrooms.staff set to false, /spawn is refused for this op inside, yet
            // /assedio br status still answers.
            rex.addAttachment(b.plugin, "backrooms.staff", false);
            for (Player p : new Player[] {pia, quin, rex}) manda(b, p, null);

            int s = b.segno();
            // Only /spawn is refused; the other three commands are among those allowed inside.
            for (String c : new String[] {"/spawn", "/br", "/bckr execute", "/dio implora"}) b.digita(pia, c);
            b.digita(rex, "/spawn");
            b.digita(rex, "/assedio br status");
            contiene(b.da(s), "[Pia] That command doesn't work in the limbo.\n[Pia] --- Limbo ---",
                "[Pia] Nothing to execute here.\n[Pia] Dio hears you.\n[Rex] That command doesn't work in the limbo.\n[Rex] ",
                "[Rex] Pia level_0");

            // Teleports out of the limbo, or into it from outside, are refused. A teleport within
            // the same level is allowed.
            assertFalse(pia.teleport(b.mondo().getSpawnLocation()));
            assertFalse(rex.teleport(b.mondo().getSpawnLocation()));
            assertFalse(sam.teleport(limbo.getSpawnLocation()));
            assertTrue(pia.teleport(new Location(limbo, 5, 64, 5)));
            contiene(b.da(s), "[Sam] Nothing crosses the limbo's border that way.");

            // Dropping an item is cancelled inside and allowed outside.
            PlayerDropItemEvent dentro = new PlayerDropItemEvent(pia, limbo.dropItem(pia.getLocation(), new ItemStack(Material.TORCH)));
            PlayerDropItemEvent fuori = new PlayerDropItemEvent(sam, b.mondo().dropItem(sam.getLocation(), new ItemStack(Material.STICK)));
            Bukkit.getPluginManager().callEvent(dentro);
            Bukkit.getPluginManager().callEvent(fuori);
            assertTrue(dentro.isCancelled());
            assertFalse(fuori.isCancelled());

            // A hit from another player inside leaves the target at full health, 20.
            quin.damage(3, pia);
            assertEquals(20, quin.getHealth());
        }
    }

    /** Job 32: chi esce e rientra riprende la visita; chi torna dopo il tempo del rientro libero esce, con la sua roba. */
    @Test
    void esceERientra() throws Exception {
        try (Banco b = avvia(cartella)) {
            Giocatore tea = b.entra("Tea");
            Giocatore vic = b.entra("Vic");
            vic.setOp(true);
            tea.getInventory().addItem(new ItemStack(Material.EMERALD, 2));
            manda(b, tea, null);
            b.digita(vic, "/assedio br go Tea");
            int s = b.segno();
            // Both log out while one is watching the other. When they come back, the watcher
            // returns to where they were before and the visit goes on.
            b.server.esce(tea);
            b.server.esce(vic);
            vic = b.entra("Vic");
            tea = b.entra("Tea");
            b.ticks(10);
            contiene(b.da(s), "[Vic] Tea logged out.", "[Vic] You were watching when you left: you are back where you were.",
                "[Assedio] Tea is back: the limbo goes on in level_0",
                "[Assedio] Tea entered the limbo in level_0 (back after logging out)");
            assertEquals("world", mondo(vic));
            assertEquals("bkrms_level_0", mondo(tea));

            b.server.esce(tea);
            // The logout time stored in the PDC is moved 7,200,000 ms (120 min) back, so the next
            // join counts as past free re-entry and frees the player with their items.
            tea.getPersistentDataContainer().set(new NamespacedKey(b.plugin, "limbo-uscito"), PersistentDataType.LONG,
                System.currentTimeMillis() - 7_200_000L);
            s = b.segno();
            tea = b.entra("Tea");
            b.ticks(10);
            contiene(b.da(s), "[Assedio] Tea was away 120 min: freed from the limbo",
                "[Tea] The server let you out of the limbo.");
            assertEquals("world", mondo(tea));
            assertEquals(new ItemStack(Material.EMERALD, 2), tea.getInventory().getItem(0));
        }
    }

    /** Job 32: un livello che si rigenera libera chi c'e' dentro e rimanda indietro chi lo osserva. */
    @Test
    void laRigenerazioneLiberaIlLivello() throws Exception {
        try (Banco b = avvia(cartella)) {
            Giocatore ugo = b.entra("Ugo2");
            Giocatore vic = b.entra("Vic");
            vic.setOp(true);
            manda(b, ugo, "level_1");
            b.digita(vic, "/assedio br go Ugo2");
            int s = b.segno();
            // Regenerating the level frees the player inside and sends the watcher back in
            // SURVIVAL mode.
            b.console("bckr regenerate level_1");
            contiene(b.da(s), "[Ugo2] The staff brought you out of the limbo.",
                "[Vic] You left the limbo.");
            assertEquals("world", mondo(ugo));
            assertEquals("world", mondo(vic));
            assertEquals(GameMode.SURVIVAL, vic.getGameMode());
        }
    }

    /** Job 33: a terra, nel limbo, con un dio all'opera o braccati dal sepolto non si entra in un raid; il raid mette in pausa Dio. */
    @Test
    void iRaidRifiutano() throws Exception {
        try (Banco b = avvia(cartella)) {
            Giocatore oto = b.entra("Oto");
            int s = b.segno();
            // Each refusal is tested in turn: downed, then standing again with a god activity,
            // then with MMS phase 1. Each state is cleared before the next.
            b.console("aterra Oto");
            b.console("bckr raid enter Oto");
            b.console("rialza Oto");
            b.console("dio attivita Oto rito");
            b.console("bckr raid enter Oto");
            b.console("dio attivita Oto none");
            b.console("mms fase Oto 1");
            b.console("bckr raid enter Oto");
            b.console("mms fase Oto 0");
            String rifiuti = b.da(s);
            contiene(rifiuti, "[Oto] You can't join a raid while you are down.",
                "[Oto] You can't join a raid while a god is busy with you.",
                "[Oto] You can't join a raid while the buried hunts you.");

            s = b.segno();
            // A real raid pauses Dio with [raid], and leaving the raid clears the pause.
            b.console("bckr raid enter Oto");
            b.console("bckr raid start Oto");
            b.console("dio stato Oto");
            b.console("bckr raid leave Oto");
            b.console("dio stato Oto");
            assertFalse(b.da(s).contains("can't join"), b.da(s));
            contiene(b.da(s), "Oto: activity none, paused for [raid]\n[Console] Oto: activity none, paused for []");

            // Inside the limbo the raid is refused.
            manda(b, oto, null);
            s = b.segno();
            b.console("bckr raid enter Oto");
            contiene(b.da(s), "[Oto] You can't join a raid from the limbo.");
        }
    }

    /** Job 34: Dio chiude l'attivita' di chi entra e resta in pausa finche' e' dentro; il sepolto di MMS: sfuggito senza colpi si esce. */
    @Test
    void ganciDioEMms() throws Exception {
        // God-activity chance 1.0 lets the player with an activity enter. The buried is on with
        // chance 1 and one-second timings, so a chase happens within the ticks below.
        try (Banco b = avvia(cartella, "limbo.chance-during-god-activity", 1.0, "limbo.ladder.level_0", 1,
                "limbo.buried.enabled", true, "limbo.buried.chance", 1.0, "limbo.buried.not-before-seconds", 1,
                "limbo.buried.foreboding-seconds", List.of(1, 1), "limbo.buried.chase-seconds", List.of(1, 1))) {
            Giocatore bob = b.entra("Bob");
            Giocatore cid = b.entra("Cid");
            // The activity is set before the fall, so entering must close it and pause Dio for the
            // limbo.
            b.console("dio attivita Bob rito");
            int s = b.segno();
            cade(b, bob);
            b.console("dio stato Bob");
            contiene(b.da(s), "[Dio] Activity rito of Bob closed without penalties",
                "[Console] Bob: activity none, paused for [limbo]");

            manda(b, cid, "level_1");
            b.console("assedio br buried Cid");
            // After this, Cid must still be in level_1.
            b.console("mms fine Cid 2");
            assertEquals("bkrms_level_1", mondo(cid));

            // In 700 ticks (35 s), Bob's chase ends without hits and Bob escapes, and Dio's pause
            // is cleared.
            b.ticks(700);
            b.console("dio stato Bob");
            String fuga = b.da(s);
            contiene(fuga, "[MMS] Chase of Bob: 1 s foreboding, 1 s chase",
                "[Assedio] Bob left the limbo from level_0: FUGA",
                "[Bob] Dio: limbo-ritorno",
                "[Bob] (title) You escaped / Level 0",
                "[Console] Bob: activity none, paused for []");
            assertEquals("world", mondo(bob));
        }
    }

    /** Ganci: spenti Dio e MMS, dopo un reload i ganci tacciono: attivita' e fase non contano, niente sepolto ne' voci. */
    @Test
    void senzaDioNeMmsIGanciTacciono() throws Exception {
        // Activity and phase are set while Dio and MMS still run. After both are disabled and the
        // config is reloaded, neither blocks the fall and the buried cannot start.
        try (Banco b = avvia(cartella, "limbo.chance-during-god-activity", 0.0, "limbo.ladder.level_0", 1)) {
            Giocatore ada = b.entra("Ada2");
            b.console("dio attivita Ada2 rito");
            b.console("mms fase Ada2 1");
            for (String nome : new String[] {"Dio", "MMS"}) Bukkit.getPluginManager().disablePlugin(Bukkit.getPluginManager().getPlugin(nome));
            b.console("assedio reload");
            int s = b.segno();
            cade(b, ada);
            assertEquals("bkrms_level_0", mondo(ada));
            b.console("assedio br buried Ada2");
            // 1300 ticks passes level_0's one minute, so the player comes back with no Dio lines.
            b.ticks(1300);
            String fuori = b.da(s);
            contiene(fuori, "[Console] The buried can't hunt Ada2 now (no MMS, or another chase nearby).",
                "[Ada2] You served your time in Level 0. You are back.",
                "[Ada2] (title) Your time is up / Level 0");
            assertFalse(fuori.contains("Dio:"), fuori);
        }
    }

    /** Job 35: i metodi pubblici di Assedio per gli altri plugin. */
    @Test
    void iMetodiPubblici() throws Exception {
        // implore-after-minutes 0 leaves only the need to try first.
        try (Banco b = avvia(cartella, "limbo.implore-after-minutes", 0)) {
            Assedio a = b.plugin;
            Giocatore leo = b.entra("Leo");
            Giocatore max = b.entra("Max");
            b.console("aterra Leo");
            // rialza stands up a downed player once. A second call, or null, gives false. Health
            // afterwards is 6.
            assertTrue(a.rialza(leo));
            assertFalse(a.rialza(leo));
            assertFalse(a.rialza(null));
            assertEquals(6, leo.getHealth());

            // 0 before any fight. After a hit, the fight ends at a time in the future.
            assertEquals(0, a.fineCombattimento(max.getUniqueId()));
            max.damage(1, leo);
            assertTrue(a.fineCombattimento(max.getUniqueId()) > System.currentTimeMillis());

            manda(b, max, null);
            assertTrue(a.inLimbo(max.getUniqueId()));
            assertFalse(a.inLimbo(leo.getUniqueId()));
            // Outside, and for null, imploring is ready. Inside, it is refused until progress is
            // recorded.
            assertTrue(a.imploraPronto(leo));
            assertTrue(a.imploraPronto(null));
            int s = b.segno();
            assertFalse(a.imploraPronto(max));
            contiene(b.da(s), "[Max] First really try: walk, explore, look for a way out.");
            b.console("bckr progress Max book");
            assertTrue(a.imploraPronto(max));

            assertFalse(a.implorato(max.getUniqueId()));
            // An unknown penance type and a null player are refused. "books" is accepted and marks
            // the player as having implored, and a second penance is then refused.
            assertFalse(a.penitenza(max, "fly", 5));
            assertFalse(a.penitenza(null, "walk", 5));
            assertTrue(a.penitenza(max, "books", 1));
            assertTrue(a.implorato(max.getUniqueId()));
            assertFalse(a.penitenza(max, "walk", 5));
            b.ticks(1);
            contiene(b.da(s), "[Max] Your penance: find 1 books. Do it and the limbo lets you go.");

            // Only a player who is inside can be freed. Null and outside give false.
            assertFalse(a.liberaStaff(leo.getUniqueId()));
            assertFalse(a.liberaStaff(null));
            assertTrue(a.liberaStaff(max.getUniqueId()));
            assertFalse(a.inLimbo(max.getUniqueId()));
            b.ticks(10);
            assertEquals("world", mondo(max));
        }
    }
}
