// Stand-in for Paper's org.bukkit.event.HandlerList: the listeners of one kind of event, by priority.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;

/**
 * Unlike Paper's, this stub has no bake step or getRegisteredListeners. registrati returns a copy
 * sorted by priority, and equal priorities keep registration order.
 */
public class HandlerList {
    private static final List<HandlerList> TUTTE = new ArrayList<>();

    /** One registration: who listens, at which priority, through which executor. */
    public record Registrato(Listener listener, EventPriority priorita, EventExecutor esecutore, Plugin plugin,
                             boolean ignoraCancellati) {}

    private final List<Registrato> registrati = new ArrayList<>();

    public HandlerList() {
        synchronized (TUTTE) {
            TUTTE.add(this);
        }
    }

    public synchronized void registra(Registrato r) {
        registrati.add(r);
        registrati.sort(Comparator.comparing(Registrato::priorita));
    }

    public synchronized List<Registrato> registrati() { return new ArrayList<>(registrati); }

    public synchronized void unregister(Listener l) { registrati.removeIf(r -> r.listener() == l); }

    public synchronized void unregister(Plugin p) { registrati.removeIf(r -> r.plugin() == p); }

    public static void unregisterAll(Listener l) {
        synchronized (TUTTE) {
            for (HandlerList h : TUTTE) h.unregister(l);
        }
    }

    public static void unregisterAll(Plugin p) {
        synchronized (TUTTE) {
            for (HandlerList h : TUTTE) h.unregister(p);
        }
    }
}
