package it.f66.assedio;

import finto.Giocatore;
import finto.Server;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/** Il banco di prova: il server finto con i plugin del class path, avviato come lo avvia Paper. */
final class Banco implements AutoCloseable {

    final Server server;
    final Assedio plugin;
    private final ByteArrayOutputStream uscita = new ByteArrayOutputStream();

    private Banco(Path cartella) throws Exception {
        PrintStream doppia = new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                uscita.write(b);
                System.out.write(b);
            }
        }, true, StandardCharsets.UTF_8);
        server = new Server(cartella.toFile(), doppia);
        server.caricaPlugin();
        server.abilitaPlugin();
        plugin = (Assedio) Bukkit.getPluginManager().getPlugin("Assedio");
    }

    static Banco avvia(Path cartella) throws Exception {
        return new Banco(cartella);
    }

    /** Cambia valori di config.yml nella cartella dei dati, come farebbe chi gestisce il server. */
    static void imposta(Path cartella, Object... coppie) {
        File file = cartella.resolve("plugins/Assedio/config.yml").toFile();
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        for (int i = 0; i < coppie.length; i += 2) yaml.set((String) coppie[i], coppie[i + 1]);
        try {
            yaml.save(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Tutto cio' che il server ha scritto finora. */
    synchronized String uscita() {
        return uscita.toString(StandardCharsets.UTF_8);
    }

    /** Un segno nell'uscita: {@link #da(int)} da' cio' che e' venuto dopo. */
    synchronized int segno() {
        return uscita.size();
    }

    synchronized String da(int segno) {
        byte[] tutto = uscita.toByteArray();
        return new String(tutto, segno, tutto.length - segno, StandardCharsets.UTF_8);
    }

    Giocatore entra(String nome) {
        return server.entra(nome);
    }

    World mondo() {
        return server.mondi().get(0);
    }

    /** Un comando della console, senza la barra. */
    void console(String riga) {
        server.esegui(server.console(), riga);
    }

    /** Un comando scritto da un giocatore, con la barra. */
    void digita(Player p, String riga) {
        server.digita(p, riga);
    }

    void ticks(int quanti) {
        server.tick(quanti);
    }

    @Override
    public void close() {
        server.spegni();
    }
}
