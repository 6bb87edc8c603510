// Part of the Paper stand-in: the server itself (Paper's org.bukkit.Server), with the host's part:
// loading the plugins of the class path, ticking, players joining and leaving, and console commands.
package finto;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class Server implements org.bukkit.Server {
    /** Chunks loaded around each player, in each direction. */
    public static final int VISTA = 2;

    private static volatile Server attuale;

    private final File cartella;
    private final PrintStream uscita;
    private final PluginManager plugin = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ServicesManager servizi = new ServicesManager();
    private final List<World> mondi = new ArrayList<>();
    private final Map<UUID, Giocatore> online = new LinkedHashMap<>();
    private final Map<UUID, String> conosciuti = new HashMap<>();
    private final Map<String, Command> comandi = new HashMap<>();
    private final List<JavaPlugin> caricati = new ArrayList<>();
    private final Console console = new Console();
    private int tick;
    /** Ticks a dead player waits before his client asks to respawn. */
    public int respawnDopo = 20;

    /** A server with one world, "world", keeping its plugins' data under that folder. */
    public Server(File cartella, PrintStream uscita) {
        this.cartella = cartella;
        this.uscita = uscita;
        attuale = this;
        creaMondo("world", World.Environment.NORMAL);
    }

    public static Server di() { return attuale; }

    @Override public PluginManager getPluginManager() { return plugin; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    public ServicesManager servizi() { return servizi; }
    public int tickAttuale() { return tick; }
    public Console console() { return console; }
    public File cartella() { return cartella; }

    /* === worlds, players, entities === */

    public World creaMondo(String nome, World.Environment ambiente) {
        World w = new World(nome, ambiente);
        mondi.add(w);
        for (int x = -VISTA; x <= VISTA; x++) for (int z = -VISTA; z <= VISTA; z++) w.loadChunk(x, z);
        return w;
    }

    public List<World> mondi() { return Collections.unmodifiableList(mondi); }

    public World mondo(String nome) {
        for (World w : mondi) if (w.getName().equals(nome)) return w;
        return null;
    }

    public Collection<Giocatore> giocatori() { return Collections.unmodifiableCollection(new ArrayList<>(online.values())); }
    public Player giocatore(UUID id) { return online.get(id); }

    public Player giocatore(String nome) {
        for (Giocatore g : online.values()) if (g.getName().equalsIgnoreCase(nome)) return g;
        return null;
    }

    public OfflinePlayer conosciuto(UUID id) {
        String nome = conosciuti.get(id);
        if (online.containsKey(id)) return online.get(id);
        return new OfflinePlayer() {
            @Override public UUID getUniqueId() { return id; }
            @Override public String getName() { return nome; }
        };
    }

    public Entity entita(UUID id) {
        for (World w : mondi) for (Entity e : w.getEntities()) if (e.getUniqueId().equals(id)) return e;
        return null;
    }

    /** A player connects: he appears at the spawn (or where he left) and PlayerJoinEvent fires. */
    public Giocatore entra(String nome) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + nome).getBytes(StandardCharsets.UTF_8));
        Giocatore g = Giocatore.ritorna(id, nome);
        conosciuti.put(id, nome);
        online.put(id, g);
        g.entra();
        // The join message is plain text here, while Paper's default is a yellow translatable
        // message, so a listener that expects a TranslatableComponent finds a TextComponent
        // instead.
        plugin.callEvent(new PlayerJoinEvent(g, Component.text(nome + " joined the game")));
        return g;
    }

    /** A player disconnects: PlayerQuitEvent fires, then he leaves the world. */
    public void esce(Player p) {
        // The quit message is plain text too, where Paper's default is a yellow translatable one.
        plugin.callEvent(new PlayerQuitEvent(p, Component.text(p.getName() + " left the game")));
        online.remove(p.getUniqueId());
        ((Giocatore) p).esce();
    }

    /* === time === */

    public void tick() {
        tick++;
        for (Giocatore g : new ArrayList<>(online.values())) {
            int cx = g.getLocation().getBlockX() >> 4, cz = g.getLocation().getBlockZ() >> 4;
            for (int x = -VISTA; x <= VISTA; x++) for (int z = -VISTA; z <= VISTA; z++) g.getWorld().loadChunk(cx + x, cz + z);
        }
        scheduler.tick(tick);
        for (World w : mondi) for (Entity e : w.getEntities()) if (e.isValid() || e instanceof Giocatore g && g.isOnline()) ((Entita) e).tick();
    }

    public void tick(int quanti) {
        for (int i = 0; i < quanti; i++) tick();
    }

    /** Runs a task this many ticks from now; the stand-in's own timing. */
    public void dopo(int ticks, Runnable r) {
        scheduler.runTaskLater(sistema, r, ticks);
    }

    /* === plugins === */

    /** The stand-in's own tasks run under this always-enabled owner. */
    private final Plugin sistema = new Plugin() {
        private final Logger log = logger("Server");
        @Override public String getName() { return "Server"; }
        @Override public Logger getLogger() { return log; }
        @Override public File getDataFolder() { return cartella; }
        @Override public boolean isEnabled() { return true; }
        @Override public PluginMeta getPluginMeta() { return new PluginMeta("Server", null, "1", List.of(), List.of(), Map.of(), Map.of()); }
    };

    /** A logger that writes one line each to the server's output. */
    public Logger logger(String nome) {
        Logger l = Logger.getLogger("stand-in." + nome + "." + System.identityHashCode(this));
        l.setUseParentHandlers(false);
        for (Handler h : l.getHandlers()) l.removeHandler(h);
        l.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                String livello = r.getLevel().intValue() >= Level.WARNING.intValue() ? r.getLevel().getName() + " " : "";
                scrivi("[" + nome + "] " + livello + r.getMessage());
                if (r.getThrown() != null) r.getThrown().printStackTrace(uscita);
            }

            @Override public void flush() {}
            @Override public void close() {}
        });
        return l;
    }

    /** Loads every plugin named by a plugin.yml on the class path, in dependency order, and calls onLoad. */
    public void caricaPlugin() throws IOException, ReflectiveOperationException {
        List<PluginMeta> descritti = new ArrayList<>();
        for (URL url : Collections.list(Server.class.getClassLoader().getResources("plugin.yml"))) {
            try (InputStream in = url.openStream()) {
                descritti.add(PluginMeta.da(new Yaml().load(in)));
            }
        }
        List<PluginMeta> ordine = new ArrayList<>();
        // Hard and soft dependencies count the same here, and a plugin waits only for plugins
        // found on the class path. So a plugin whose hard dependency is absent still loads, where
        // Paper refuses to load it. A dependency cycle is broken by taking the first remaining
        // plugin instead of failing.
        while (!descritti.isEmpty()) {
            PluginMeta pronto = null;
            for (PluginMeta m : descritti) {
                boolean attende = false;
                for (PluginMeta altro : descritti) {
                    if (altro != m && (m.getPluginDependencies().contains(altro.getName())
                            || m.getPluginSoftDependencies().contains(altro.getName()))) attende = true;
                }
                if (!attende) {
                    pronto = m;
                    break;
                }
            }
            if (pronto == null) pronto = descritti.get(0);
            descritti.remove(pronto);
            ordine.add(pronto);
        }
        for (PluginMeta m : ordine) {
            JavaPlugin p = (JavaPlugin) Class.forName(m.getMainClass()).getDeclaredConstructor().newInstance();
            p.init(m, new File(cartella, "plugins/" + m.getName()), logger(m.getName()));
            plugin.aggiungi(p);
            m.comandi().forEach((nome, voce) -> registraComando(p, nome, voce == null ? Map.of() : voce));
            caricati.add(p);
        }
        for (JavaPlugin p : caricati) p.onLoad();
    }

    @SuppressWarnings("unchecked")
    private void registraComando(JavaPlugin p, String nome, Map<String, Object> voce) {
        List<String> alias = (List<String>) voce.getOrDefault("aliases", List.of());
        PluginCommand c = new PluginCommand(nome, alias, (String) voce.get("usage"), (String) voce.get("permission"), p);
        String prefisso = p.getName().toLowerCase(Locale.ROOT) + ":";
        for (String n : concat(nome, alias)) {
            comandi.putIfAbsent(n.toLowerCase(Locale.ROOT), c);
            comandi.put(prefisso + n.toLowerCase(Locale.ROOT), c);
        }
    }

    private static List<String> concat(String primo, List<String> altri) {
        List<String> l = new ArrayList<>(altri);
        l.add(0, primo);
        return l;
    }

    /** Enables the loaded plugins in their order. */
    public void abilitaPlugin() {
        for (JavaPlugin p : caricati) {
            scrivi("[Server] Enabling " + p.getName() + " v" + p.getPluginMeta().getVersion());
            p.setEnabled(true);
        }
    }

    /** Disables the plugins in reverse order, as Paper does before the players are let go, then waits
     *  for their work off the main thread. */
    public void spegni() {
        List<JavaPlugin> inverso = new ArrayList<>(caricati);
        Collections.reverse(inverso);
        for (JavaPlugin p : inverso) {
            scrivi("[Server] Disabling " + p.getName());
            plugin.disablePlugin(p);
        }
        for (Giocatore g : new ArrayList<>(online.values())) esce(g);
        try {
            scheduler.attendi();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /* === commands === */

    public Command comando(String nome) { return comandi.get(nome.toLowerCase(Locale.ROOT)); }

    /** Runs "name args…" for the sender; false when no plugin knows the command. */
    public boolean esegui(CommandSender chi, String riga) {
        String[] parti = riga.trim().split(" +");
        Command c = comando(parti[0]);
        if (c == null) {
            chi.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String[] argomenti = new String[parti.length - 1];
        System.arraycopy(parti, 1, argomenti, 0, argomenti.length);
        try {
            c.execute(chi, parti[0], argomenti);
        } catch (RuntimeException | LinkageError e) {
            scrivi("[Server] SEVERE Unhandled exception executing '" + riga + "'");
            e.printStackTrace(uscita);
        }
        return true;
    }

    /** A player types a command: PlayerCommandPreprocessEvent first, then the command unless cancelled. */
    public boolean digita(Player p, String riga) {
        PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent(p, riga.startsWith("/") ? riga : "/" + riga);
        plugin.callEvent(e);
        if (e.isCancelled()) return false;
        return esegui(p, e.getMessage().substring(1));
    }

    /** The suggestions for a command line being typed; player names when the command has none. */
    public List<String> completa(CommandSender chi, String riga) {
        String[] tutte = riga.split(" ", -1);
        Command c = comando(tutte[0]);
        String[] argomenti = new String[tutte.length - 1];
        System.arraycopy(tutte, 1, argomenti, 0, argomenti.length);
        List<String> l = c instanceof PluginCommand pc ? pc.tabComplete(chi, tutte[0], argomenti) : null;
        if (l != null) return l;
        List<String> nomi = new ArrayList<>();
        for (Giocatore g : online.values()) nomi.add(g.getName());
        return nomi;
    }

    /* === output === */

    public synchronized void scrivi(String riga) { uscita.println(riga); }

    /** The plain text of a component, without colours. */
    public static String testo(Component c) {
        if (c == null) return "";
        StringBuilder b = new StringBuilder();
        if (c instanceof TextComponent t) b.append(t.content());
        else if (c instanceof TranslatableComponent t) b.append(t.key());
        for (Component figlio : c.children()) b.append(testo(figlio));
        return b.toString();
    }
}
