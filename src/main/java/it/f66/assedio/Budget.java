/*
 * Keeps a queue of string-keyed jobs and runs part of it on each giro call, stopping at a per-tick
 * job count or once the time budget is used up. The map holds the current job for each id, and the
 * deque keeps the order in which ids were first queued. Built with a Plugin, giro runs on the
 * scheduler every tick until ferma; the other constructor takes an injected clock and leaves
 * calling giro to its caller. Job failures and slow jobs are each logged at most once a minute.
 */
package it.f66.assedio;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.LongSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** Coda di lavori smaltita a ogni tick entro un budget di tempo e di numero di lavori. */
final class Budget {

    private final Logger log;
    private final Tempi tempi;
    private final String voce;
    private final LongSupplier nanoOrologio;

    private long nanosPerTick;
    private int elementiPerTick;

    private final Map<String, Runnable> lavori = new HashMap<>();
    final ArrayDeque<String> ordine = new ArrayDeque<>();

    private long smaltiti;
    /**
     * Starting at half of Long.MIN_VALUE makes the first now-minus-last difference large and
     * positive without overflowing, so the first warning always passes; Long.MIN_VALUE itself
     * would wrap negative and silence it.
     */
    private long ultimoAvviso = Long.MIN_VALUE / 2;
    private long ultimoAvvisoLento = Long.MIN_VALUE / 2;
    private BukkitTask compito;

    Budget(Plugin plugin, double millisPerTick, int elementi, Tempi tempi, String voce) {
        this(plugin.getLogger(), millisPerTick, elementi, tempi, voce, System::nanoTime);
        this.compito = Bukkit.getScheduler().runTaskTimer(plugin, this::giro, 1L, 1L);
    }

    Budget(Logger log, double millisPerTick, int elementi, Tempi tempi, String voce,
            LongSupplier nanoOrologio) {
        this.log = log;
        this.tempi = tempi;
        this.voce = voce;
        this.nanoOrologio = nanoOrologio;
        imposta(millisPerTick, elementi);
    }

    void imposta(double millisPerTick, int elementi) {
        // Clamped so a zero or negative budget still allows work: 0.05 ms becomes 100_000 ns, 2.5
        // ms gives 2_500_000 ns, and the job count is at least 1.
        this.nanosPerTick = (long) (Math.max(0.1, millisPerTick) * 1_000_000);
        this.elementiPerTick = Math.max(1, elementi);
    }

    void accoda(String id, Runnable lavoro) {
        // Only the first queuing adds the id to the order; accoda("a", r1), accoda("b", r2),
        // accoda("a", r3) keeps order a, b and runs r3 for a.
        if (lavori.put(id, lavoro) == null) ordine.add(id);
    }

    /** Lavori pendenti. */
    int inAttesa() {
        return lavori.size();
    }

    /** Numero totale di lavori smaltiti da questa coda. */
    long smaltiti() {
        return smaltiti;
    }

    void giro() {
        if (ordine.isEmpty()) return;
        long inizio = tempi.inizio();
        try {
            long ora = nanoOrologio.getAsLong();
            long finoA = ora + nanosPerTick;
            int eseguiti = 0;
            // Caps the loop at the ids present on entry, so jobs queued by running jobs wait for
            // the next call.
            int maxDaSvuotare = ordine.size();
            while (eseguiti < elementiPerTick && maxDaSvuotare > 0) {
                maxDaSvuotare--;
                String id = ordine.poll();
                if (id == null) break;
                Runnable lavoro = lavori.remove(id);
                if (lavoro == null) continue;
                eseguiti++;
                esegui(id, lavoro); // un'eccezione qui non spezza il giro: l'handler salta solo questo lavoro
                long adesso = nanoOrologio.getAsLong();
                segnalaLento(id, adesso - ora);
                ora = adesso;
                // Compared by subtraction so nanoTime wraparound does not matter; the check comes
                // after the job, so each call runs at least one. With a 2 ms budget and 0.8 ms
                // jobs, the third ends at 2.4 ms and stops the loop.
                if (adesso - finoA >= 0) break;
            }
            smaltiti += eseguiti;
        } finally {
            tempi.fine(voce, inizio);
        }
    }

    /** Spurga la coda in un colpo solo. */
    void svuota() {
        // The order is cleared before running, so jobs queued by the flushed jobs stay for a later
        // giro.
        ArrayDeque<String> copia = new ArrayDeque<>(ordine);
        ordine.clear();
        for (String id : copia) {
            Runnable lavoro = lavori.remove(id);
            if (lavoro == null) continue;
            smaltiti++;
            esegui(id, lavoro);
        }
    }

    /** Spurga solo i lavori il cui id inizia col prefisso, lasciando intatti gli altri. */
    void svuota(String prefisso) {
        // Iterates a copy because matching ids are removed from the deque inside the loop.
        for (String id : new ArrayList<>(ordine)) {
            if (!id.startsWith(prefisso)) continue;
            ordine.remove(id);
            Runnable lavoro = lavori.remove(id);
            if (lavoro == null) continue;
            smaltiti++;
            esegui(id, lavoro);
        }
    }

    void ferma() {
        if (compito != null) {
            compito.cancel();
            compito = null;
        }
    }

    /**
     * With tempi on and a threshold of 50, a 73_400_000 ns job logs 73 ms, then further slow-job
     * warnings wait 60 seconds.
     */
    private void segnalaLento(String id, long durataNs) {
        if (!tempi.acceso()) return;
        long sogliaMs = tempi.sogliaMs();
        if (sogliaMs <= 0) return;
        if (durataNs < sogliaMs * 1_000_000L) return;
        long adesso = System.currentTimeMillis();
        if (adesso - ultimoAvvisoLento < 60_000) return;
        ultimoAvvisoLento = adesso;
        log.warning(voce + Lang.di(": il lavoro '" + id + "' ha preso " + (durataNs / 1_000_000)
                        + " ms da solo (soglia " + sogliaMs + ")",
                ": the job '" + id + "' took " + (durataNs / 1_000_000)
                        + " ms by itself (threshold " + sogliaMs + ")"));
    }

    /**
     * Catching every Throwable keeps one job from aborting giro or a flush; failures within a
     * minute of the last logged one are swallowed silently.
     */
    private void esegui(String id, Runnable lavoro) {
        try {
            lavoro.run();
        } catch (Throwable t) {
            // Al massimo un avviso al minuto.
            long adesso = System.currentTimeMillis();
            if (adesso - ultimoAvviso < 60_000) return;
            ultimoAvviso = adesso;
            log.log(Level.WARNING, voce + Lang.di(": il lavoro '" + id + "' e' saltato", ": the job '" + id + "' failed"), t);
        }
    }
}
