// The start: a short example host for the Paper stand-in. It starts the server with one world, loads the
// plugins of the class path, runs 20 ticks a second and reads console lines from standard input:
//   join NAME / quit NAME     a player connects or disconnects
//   NAME: /command args       a player types a command
//   anything else             a console command
// At the end of the input the players still online disconnect, then it disables the plugins and exits.
package finto;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.bukkit.entity.Player;

public final class Avvio {
    private static final String FINE = "\u0000fine";

    private Avvio() {}

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File(args.length > 0 ? args[0] : "server"), System.out);
        server.caricaPlugin();
        server.abilitaPlugin();
        BlockingQueue<String> righe = new LinkedBlockingQueue<>();
        Thread lettore = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String r; (r = in.readLine()) != null; ) righe.add(r);
            } catch (java.io.IOException e) {
                server.scrivi("[Server] " + e);
            }
            righe.add(FINE);
        }, "console");
        lettore.setDaemon(true);
        lettore.start();
        long prossimo = System.currentTimeMillis();
        while (true) {
            String riga = righe.poll();
            if (FINE.equals(riga)) break;
            if (riga != null && !riga.isBlank()) esegui(server, riga.trim());
            server.tick();
            prossimo += 50;
            long attesa = prossimo - System.currentTimeMillis();
            if (attesa > 0) Thread.sleep(attesa);
        }
        for (Player p : server.giocatori()) server.esce(p);
        server.tick();
        server.spegni();
    }

    private static void esegui(Server server, String riga) {
        server.scrivi("> " + riga);
        String[] parti = riga.split(" ", 2);
        if (parti.length == 2 && parti[0].equals("join")) {
            server.entra(parti[1].trim());
        } else if (parti.length == 2 && parti[0].equals("quit")) {
            Player p = server.giocatore(parti[1].trim());
            if (p != null) server.esce(p);
        } else if (riga.contains(": /")) {
            Player p = server.giocatore(riga.substring(0, riga.indexOf(": /")));
            if (p == null) server.scrivi("[Server] No such player online");
            else server.digita(p, riga.substring(riga.indexOf(": /") + 2));
        } else {
            server.esegui(server.console(), riga.startsWith("/") ? riga.substring(1) : riga);
        }
    }
}
