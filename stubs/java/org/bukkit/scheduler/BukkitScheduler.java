// Stand-in for Paper's org.bukkit.scheduler.BukkitScheduler: tasks run on the ticks of the main thread, or off it.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<Compito> compiti = new ArrayList<>();
    private final ExecutorService fuori = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in async");
        t.setDaemon(true);
        return t;
    });
    private int ultimoId;
    private long tick;

    private final class Compito implements BukkitTask {
        final int id = ++ultimoId;
        final Plugin plugin;
        final Runnable lavoro;
        final long periodo;
        final boolean asincrono;
        long prossimo;
        volatile boolean cancellato;

        Compito(Plugin plugin, Runnable lavoro, long ritardo, long periodo, boolean asincrono) {
            this.plugin = plugin;
            this.lavoro = lavoro;
            this.periodo = periodo;
            this.asincrono = asincrono;
            prossimo = tick + Math.max(1, ritardo);
        }

        @Override public void cancel() { cancellato = true; }
    }

    private synchronized BukkitTask metti(Plugin p, Runnable r, long ritardo, long periodo, boolean asincrono) {
        // IllegalStateException here, where Paper throws IllegalPluginAccessException with this
        // message.
        if (!p.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Compito c = new Compito(p, r, ritardo, periodo, asincrono);
        compiti.add(c);
        return c;
    }

    public BukkitTask runTask(Plugin p, Runnable r) { return metti(p, r, 1, -1, false); }
    public BukkitTask runTaskLater(Plugin p, Runnable r, long ritardo) { return metti(p, r, ritardo, -1, false); }
    public BukkitTask runTaskTimer(Plugin p, Runnable r, long ritardo, long periodo) { return metti(p, r, ritardo, Math.max(1, periodo), false); }
    public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) { return metti(p, r, 0, -1, true); }
    public BukkitTask runTaskLaterAsynchronously(Plugin p, Runnable r, long ritardo) { return metti(p, r, ritardo, -1, true); }

    /** Runs what is due at this tick; the host's part. */
    public void tick(long adesso) {
        tick = adesso;
        List<Compito> dovuti = new ArrayList<>();
        synchronized (this) {
            for (Compito c : compiti) if (!c.cancellato && c.prossimo <= adesso) dovuti.add(c);
        }
        for (Compito c : dovuti) {
            if (c.cancellato) continue;
            if (c.periodo > 0) c.prossimo = adesso + c.periodo;
            else c.cancellato = true;
            if (c.asincrono) fuori.execute(() -> esegui(c));
            else esegui(c);
        }
        synchronized (this) {
            compiti.removeIf(c -> c.cancellato);
        }
    }

    private static void esegui(Compito c) {
        try {
            c.lavoro.run();
        } catch (Throwable t) {
            c.plugin.getLogger().log(Level.WARNING, "Task #" + c.id + " for " + c.plugin.getName() + " generated an exception", t);
        }
    }

    public synchronized void cancelTasks(Plugin p) {
        for (Compito c : compiti) if (c.plugin == p) c.cancellato = true;
    }

    /** Waits for the tasks running off the main thread; the host's part, at shutdown. */
    public void attendi() throws InterruptedException {
        fuori.shutdown();
        fuori.awaitTermination(10, TimeUnit.SECONDS);
    }
}
