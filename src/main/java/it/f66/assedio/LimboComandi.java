/*
 * Parses and runs the staff subcommands of the "br" or "limbo" command, and supplies their tab
 * completion. esegui turns args[1] into a canonical key through the alias table and blocks most
 * keys until limbo.pronto() is true. It handles the keys that need no target player (stato, tempi,
 * esci, off, enigma) itself, and passes the rest to conGiocatore once the named player is found
 * online. conGiocatore checks the optional value in args[3] and, for keys in DENTRO, that the
 * target has an active visit. It then calls the matching Limbo operation and reports the result
 * through Lang message keys. tab offers subcommand words, online player names and, for the fourth
 * argument, penance types or ladder levels.
 */
package it.f66.assedio;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

final class LimboComandi {
    /**
     * Maps each canonical key to its accepted spellings. Index 0 is the Italian word and index 1
     * the English one, and tab relies on that order. "mandadebug" has a third spelling. The "off"
     * entry also holds "on", so the word actually typed decides the new state in esegui. No
     * spelling appears in two lists, so voce finds at most one key for a word.
     */
    private static final Map<String, List<String>> PAROLE = Map.ofEntries(
        Map.entry("arma", List.of("arma", "arm")),
        Map.entry("disarma", List.of("disarma", "disarm")),
        Map.entry("manda", List.of("manda", "send")),
        Map.entry("mandadebug", List.of("mandadebug", "senddebug", "madadebug")),
        Map.entry("libera", List.of("libera", "free")),
        Map.entry("livello", List.of("livello", "level")),
        Map.entry("stato", List.of("stato", "status")),
        Map.entry("tregua", List.of("tregua", "truce")),
        Map.entry("vai", List.of("vai", "go")),
        Map.entry("esci", List.of("esci", "leave")),
        Map.entry("prossimo", List.of("prossimo", "next")),
        Map.entry("tempi", List.of("tempi", "timings")),
        Map.entry("sepolto", List.of("sepolto", "buried")),
        Map.entry("enigma", List.of("enigma", "exit")),
        Map.entry("penitenza", List.of("penitenza", "penance")),
        Map.entry("acqua", List.of("acqua", "water")),
        Map.entry("off", List.of("off", "on")));
    /**
     * Keys that need the target to have an active visit; conGiocatore refuses them with
     * staff-not-inside when limbo.visita returns null.
     */
    private static final Set<String> DENTRO = Set.of("libera", "livello", "vai",
        "sepolto", "penitenza", "acqua");
    /**
     * Keys that a player may send without a name, so that they act on the sender.
     */
    private static final Set<String> SE_STESSI = Set.of("libera", "sepolto");
    /**
     * Keys whose fourth argument is a level name. conGiocatore checks it with limbo.livelloNoto
     * before running the key, and tab completes it from livelliScala.
     */
    private static final Set<String> CON_LIVELLO = Set.of("arma", "manda",
        "mandadebug", "livello", "prossimo");

    private final Assedio plugin;
    private final Limbo limbo;

    LimboComandi(Assedio plugin, Limbo limbo) {
        this.plugin = plugin;
        this.limbo = limbo;
    }

    /**
     * Case-insensitive match on the command root, so "BR" and "Limbo" are accepted too.
     */
    static boolean eComando(String testo) {
        String minuscolo = testo.toLowerCase(Locale.ROOT);
        return minuscolo.equals("br") || minuscolo.equals("limbo");
    }

    /**
     * Returns the canonical key for any spelling, ignoring case, or null for an unknown word; for
     * example "Send" gives "manda" and "xyz" gives null.
     */
    private static String voce(String parola) {
        String minuscolo = parola.toLowerCase(Locale.ROOT);
        for (Map.Entry<String, List<String>> entry : PAROLE.entrySet()) {
            if (entry.getValue().contains(minuscolo)) return entry.getKey();
        }
        return null;
    }

    /**
     * The subcommand is args[1], the target name args[2], and args[3] and args[4] hold extra
     * values. Always returns true, because every error path sends its own Lang message.
     */
    boolean esegui(CommandSender sender, String[] args) {
        // Fewer than two arguments, or an unrecognised word, both lead to the usage message below.
        String comando = args.length >= 2 ? voce(args[1]) : null;
        if (comando == null) {
            sender.sendMessage(Lang.c(sender, "limbo.staff-usage"));
            return true;
        }
        // Finché le backrooms non sono pronte restano disponibili solo
        // tempi, off ed esci.
        if (!limbo.pronto() && !comando.equals("tempi")
            && !comando.equals("off") && !comando.equals("esci")) {
            sender.sendMessage(Lang.c(sender, "limbo.staff-no-backrooms"));
            return true;
        }
        switch (comando) {
            case "stato" -> stato(sender, args);
            case "tempi" -> tempi(sender);
            case "esci" -> esci(sender);
            case "off" -> {
                // The typed word, not the key, sets the state: "off" in any case disables, and
                // "on" enables.
                limbo.enabled = !args[1].equalsIgnoreCase("off");
                sender.sendMessage(Lang.c(sender, "limbo.staff-off",
                    "state", limbo.enabled ? "on" : "off"));
            }
            // enigma only answers with the not-yet message.
            case "enigma" -> sender.sendMessage(Lang.c(sender, "limbo.staff-not-yet"));
            default -> {
                // A missing name is accepted only for a player sending libera or sepolto; the
                // console, and any other key, must name a target.
                if (args.length < 3
                    && !(sender instanceof Player && SE_STESSI.contains(comando))) {
                    sender.sendMessage(Lang.c(sender, "limbo.staff-usage"));
                    return true;
                }
                // The cast holds because the check above lets a short argument list through only
                // when the sender is a Player.
                Player player = args.length < 3 ? (Player) sender
                    : Bukkit.getPlayerExact(args[2]);
                // getPlayerExact finds only online players by exact name; a null here always comes
                // from a name given in args[2].
                if (player == null) {
                    sender.sendMessage(Lang.c(sender, "limbo.staff-player-missing",
                        "name", args[2]));
                    return true;
                }
                conGiocatore(sender, comando, player, args);
            }
        }
        return true;
    }

    /** Comandi che toccano un giocatore preciso, già trovato online. */
    private void conGiocatore(CommandSender sender, String comando, Player player,
                               String[] args) {
        // The acting staff member's UUID, passed to arma and manda; it is null when the console
        // runs the command.
        UUID uuid = sender instanceof Player actor ? actor.getUniqueId() : null;
        // args[3] has a different meaning per key: a level for the CON_LIVELLO keys, hours for
        // tregua, an amount for acqua and a penance type for penitenza.
        String livello = args.length >= 4 ? args[3] : null;
        // Only CON_LIVELLO keys are checked against the known levels here, so the hours of tregua
        // and the amount of acqua skip this test.
        if (livello != null && CON_LIVELLO.contains(comando)
            && !limbo.livelloNoto(livello)) {
            sender.sendMessage(Lang.c(sender, "limbo.staff-unknown-level",
                "level", livello, "levels", String.join(", ", limbo.livelliScala())));
            return;
        }
        // Null when the target has no active visit. Keys outside DENTRO, such as arma or manda,
        // still run for players who are outside.
        Limbo.Visita visita = limbo.visita(player.getUniqueId());
        if (DENTRO.contains(comando) && visita == null) {
            sender.sendMessage(Lang.c(sender, "limbo.staff-not-inside",
                "player", player.getName()));
            return;
        }
        switch (comando) {
            case "arma" -> {
                limbo.arma(player, livello, uuid);
                // The level placeholder stays empty when no level was given.
                sender.sendMessage(Lang.c(sender, "limbo.staff-armed",
                    "player", player.getName(), "seconds", limbo.armatoSecondi(),
                    "level", livello == null ? ""
                        : Lang.t(sender, "limbo.staff-armed-level", "level", livello)));
            }
            case "disarma" -> {
                limbo.disarma(player);
                sender.sendMessage(Lang.c(sender, "limbo.staff-disarmed",
                    "player", player.getName()));
            }
            // manda reports whether the send happened. mandadebug below uses the four-argument
            // form with true, and both use the same failure message.
            case "manda" -> sender.sendMessage(Lang.c(sender,
                limbo.manda(player, livello, uuid) ? "limbo.staff-sent"
                    : "limbo.staff-send-failed", "player", player.getName()));
            case "mandadebug" -> sender.sendMessage(Lang.c(sender,
                limbo.manda(player, livello, uuid, true) ? "limbo.staff-sent-debug"
                    : "limbo.staff-send-failed", "player", player.getName()));
            case "libera" -> {
                limbo.libera(player, visita, Limbo.Uscita.STAFF);
                sender.sendMessage(Lang.c(sender, "limbo.staff-freed",
                    "player", player.getName(),
                    "exit", Limbo.nomeUscita(sender, Limbo.Uscita.STAFF)));
            }
            case "livello" -> {
                if (livello == null) {
                    sender.sendMessage(Lang.c(sender, "limbo.staff-usage"));
                    return;
                }
                // The boolean from cambiaLivello picks the moved or the unknown-level message;
                // both receive the same placeholders.
                sender.sendMessage(Lang.c(sender, limbo.cambiaLivello(player, visita,
                        livello) ? "limbo.staff-moved" : "limbo.staff-unknown-level",
                    "player", player.getName(), "level", livello,
                    "levels", String.join(", ", limbo.livelliScala())));
            }
            case "tregua" -> {
                // The truce lasts one hour unless args[3] holds a number. For example, 2.5 hours
                // ends at now + 9,000,000 ms. A value of zero or below passes 0 to limbo.tregua
                // and sends the truce-off message.
                double ore = 1;
                if (livello != null) {
                    try {
                        ore = Double.parseDouble(livello);
                    } catch (NumberFormatException errore) {
                        sender.sendMessage(Lang.c(sender, "limbo.staff-usage"));
                        return;
                    }
                    // parseDouble accepts "NaN" and "Infinity", so isFinite rejects them here;
                    // anything above 8760 hours is refused as well.
                    if (!Double.isFinite(ore) || ore > 8760) {
                        sender.sendMessage(Lang.c(sender, "limbo.staff-usage"));
                        return;
                    }
                }
                limbo.tregua(player, ore <= 0 ? 0
                    : System.currentTimeMillis() + (long) (ore * 3_600_000));
                sender.sendMessage(Lang.c(sender,
                    ore <= 0 ? "limbo.staff-truce-off" : "limbo.staff-truce",
                    "player", player.getName(), "hours", ore));
            }
            // Only a player who is not in the Limbo themselves can watch. visita.livello can be
            // read because vai is in DENTRO, so visita is non-null here.
            case "vai" -> {
                if (sender instanceof Player actor) {
                    if (limbo.nelLimbo(actor.getUniqueId())) {
                        sender.sendMessage(Lang.c(sender, "limbo.watch-not-while-inside"));
                        return;
                    }
                    limbo.osserva(actor, player);
                    sender.sendMessage(Lang.c(sender, "limbo.staff-go",
                        "player", player.getName(),
                        "level", limbo.nomeLivello(sender, visita.livello)));
                    limbo.pannello(actor, player);
                } else {
                    sender.sendMessage(Lang.c(sender, "limbo.staff-console-needs-player"));
                }
            }
            // Without a level, reports the target's next ladder index and its name, or "-" for an
            // empty ladder. A level known to livelloNoto but missing from the ladder ends in the
            // unknown-level branch.
            case "prossimo" -> {
                List<String> scala = limbo.livelliScala();
                if (livello == null) {
                    int prossimo = limbo.prossimo(player);
                    sender.sendMessage(Lang.c(sender, "limbo.staff-next",
                        "player", player.getName(),
                        "level", scala.isEmpty() ? "-" : scala.get(prossimo),
                        "index", prossimo));
                } else if (scala.contains(livello)) {
                    limbo.prossimo(player, scala.indexOf(livello));
                    sender.sendMessage(Lang.c(sender, "limbo.staff-next-set",
                        "player", player.getName(), "level", livello));
                } else {
                    sender.sendMessage(Lang.c(sender, "limbo.staff-unknown-level",
                        "level", livello, "levels", String.join(", ", scala)));
                }
            }
            case "sepolto" -> sender.sendMessage(Lang.c(sender,
                limbo.sepolto(player, visita) ? "limbo.staff-buried"
                    : "limbo.staff-buried-failed", "player", player.getName()));
            case "acqua" -> {
                // Uses kitAcqua when it is positive and 3 otherwise. A given amount is clamped to
                // 1..64: 100 gives 64, and 0 or -5 give 1.
                int quantita = limbo.kitAcqua() > 0 ? limbo.kitAcqua() : 3;
                if (livello != null) {
                    try {
                        quantita = Math.max(1, Math.min(64, Integer.parseInt(livello)));
                    } catch (NumberFormatException error) {
                        sender.sendMessage(Lang.c(sender, "limbo.staff-usage"));
                        return;
                    }
                }
                // addItem returns the stacks that did not fit, and these are dropped at the
                // player's feet so that none are lost.
                for (ItemStack rimasta : player.getInventory().addItem(
                    limbo.acqua(player, quantita)).values()) {
                    player.getWorld().dropItem(player.getLocation(), rimasta);
                }
                sender.sendMessage(Lang.c(sender, "limbo.staff-water",
                    "player", player.getName(), "n", quantita));
            }
            // args[3] is the penance type, checked in lower case by Limbo.tipoPenitenza. args[4]
            // is the repeat count, default 1 and not bounded here. visita.implorato is cleared
            // before the penance runs. A false result from limbo.penitenza sends the not-inside
            // message.
            case "penitenza" -> {
                if (livello == null) {
                    sender.sendMessage(Lang.c(sender, "limbo.staff-usage"));
                    return;
                }
                int volte = 1;
                if (args.length >= 5) {
                    try {
                        volte = Integer.parseInt(args[4]);
                    } catch (NumberFormatException error) {
                        sender.sendMessage(Lang.c(sender, "limbo.staff-usage"));
                        return;
                    }
                }
                String tipo = livello.toLowerCase(Locale.ROOT);
                if (!Limbo.tipoPenitenza(tipo)) {
                    sender.sendMessage(Lang.c(sender, "limbo.staff-usage"));
                    return;
                }
                visita.implorato = false;
                sender.sendMessage(Lang.c(sender,
                    limbo.penitenza(player, tipo, volte) ? "limbo.staff-penance"
                        : "limbo.staff-not-inside",
                    "player", player.getName(), "type", tipo, "n", volte));
            }
            default -> sender.sendMessage(Lang.c(sender, "limbo.staff-usage"));
        }
    }

    /**
     * With a name, sends the detailed status lines and the player's total visits and minutes; an
     * offline name or one without a visit gives not-inside. Without a name, sends one line per
     * active visit. Minutes are integer seconds / 60, so 119 seconds shows as 1.
     */
    private void stato(CommandSender sender, String[] args) {
        List<Limbo.Visita> visite = limbo.visite();
        if (args.length >= 3) {
            Player player = Bukkit.getPlayerExact(args[2]);
            Limbo.Visita visita = player == null ? null : limbo.visita(player.getUniqueId());
            if (visita == null) {
                sender.sendMessage(Lang.c(sender, "limbo.staff-not-inside", "player", args[2]));
                return;
            }
            for (String riga : limbo.stato(sender, visita)) {
                sender.sendMessage(Lang.colori(riga));
            }
            int[] totali = limbo.contiDi(player);
            sender.sendMessage(Lang.c(sender, "limbo.staff-player-totals",
                "player", player.getName(), "visits", totali[0], "minutes", totali[1]));
            return;
        }
        if (visite.isEmpty()) {
            sender.sendMessage(Lang.c(sender, "limbo.staff-status-none"));
            return;
        }
        for (Limbo.Visita visita : visite) {
            // The player is null when offline; the UUID is then shown instead of the name, and the
            // armed mark stays blank.
            Player player = Bukkit.getPlayer(visita.id);
            sender.sendMessage(Lang.c(sender, "limbo.staff-status-line",
                "player", player == null ? visita.id.toString() : player.getName(),
                "level", visita.livello,
                "minutes", visita.secondi / 60,
                "penalty", limbo.penaSecondi(visita) / 60,
                "deaths", visita.morti, "blocks", (int) visita.blocchi,
                "chunks", visita.chunk.size(), "progress", visita.progressi,
                "armed", player != null && limbo.armato(player) != null
                    ? Lang.t(sender, "limbo.staff-status-armed") : ""));
        }
    }

    /**
     * Filters the plugin-wide timing report to the lines that contain "limbo" in any case, and
     * colours each with &6.
     */
    private void tempi(CommandSender sender) {
        boolean trovati = false;
        for (String riga : plugin.tempi.resoconto()) {
            if (riga.toLowerCase(Locale.ROOT).contains("limbo")) {
                trovati = true;
                sender.sendMessage(Lang.colori("&6" + riga));
            }
        }
        if (!trovati) sender.sendMessage(Lang.c(sender, "limbo.staff-timings-none"));
    }

    /**
     * Tries three steps in order: free the sender's own visit, then stop watching another player,
     * then leave a Limbo world for the spawn of the first loaded world. The console gets a
     * needs-player message instead.
     */
    private void esci(CommandSender sender) {
        if (sender instanceof Player player) {
            Limbo.Visita visita = limbo.visita(player.getUniqueId());
            if (visita != null) {
                limbo.libera(player, visita, Limbo.Uscita.STAFF);
                sender.sendMessage(Lang.c(sender, "limbo.staff-freed",
                    "player", player.getName(),
                    "exit", Limbo.nomeUscita(sender, Limbo.Uscita.STAFF)));
                return;
            }
            if (limbo.smettiDiOsservare(player)) {
                sender.sendMessage(Lang.c(sender, "limbo.staff-leave"));
                return;
            }
            // mondoLimbo excludes raid worlds, so a staff member in a raid world gets leave-none.
            Location uscita = LimboRegole.mondoLimbo(player.getWorld().getName())
                ? Bukkit.getWorlds().get(0).getSpawnLocation() : null;
            if (uscita == null) {
                sender.sendMessage(Lang.c(sender, "limbo.staff-leave-none"));
                return;
            }
            limbo.teletrasporta(player, uscita);
            sender.sendMessage(Lang.c(sender, "limbo.staff-leave"));
        } else {
            sender.sendMessage(Lang.c(sender, "limbo.staff-console-needs-player"));
        }
    }

    /**
     * The list returned depends on how many arguments are typed: two gives subcommand words, three
     * gives player names and four gives values for the chosen key.
     */
    List<String> tab(CommandSender sender, String[] args) {
        List<String> list = new ArrayList<>();
        // The language comes from the global Lang.lingua(), not from the sender, and it picks
        // which spelling is offered.
        boolean italiano = "it".equals(Lang.lingua());
        if (args.length == 2) {
            String prefisso = args[1].toLowerCase(Locale.ROOT);
            for (Map.Entry<String, List<String>> entry : PAROLE.entrySet()) {
                // "off" offers both of its words; every other key offers only the word in the
                // active language, though voce accepts both. The order follows the map's
                // iteration.
                for (String parola : entry.getKey().equals("off")
                    ? entry.getValue()
                    : List.of(entry.getValue().get(italiano ? 0 : 1))) {
                    if (parola.startsWith(prefisso)) list.add(parola);
                }
            }
        } else if (args.length == 3) {
            // Names are matched ignoring case and returned with their own capitalisation.
            String prefisso = args[2].toLowerCase(Locale.ROOT);
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase(Locale.ROOT).startsWith(prefisso)) {
                    list.add(player.getName());
                }
            }
        } else if (args.length == 4) {
            String comando = voce(args[1]);
            String prefisso = args[3].toLowerCase(Locale.ROOT);
            // Penance types are offered from a fixed list of three words; other CON_LIVELLO keys
            // offer ladder levels that start with the typed prefix.
            if ("penitenza".equals(comando)) {
                for (String tipo : List.of("walk", "unharmed", "books")) {
                    if (tipo.startsWith(prefisso)) list.add(tipo);
                }
            } else if (comando != null && CON_LIVELLO.contains(comando)) {
                for (String livello : limbo.livelliScala()) {
                    if (livello.startsWith(prefisso)) list.add(livello);
                }
            }
        }
        return list;
    }
}
