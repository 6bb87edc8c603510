// Stand-in for Paper's org.bukkit.plugin.ServicesManager: services that plugins offer each other.
package org.bukkit.plugin;

import java.util.HashMap;
import java.util.Map;

public class ServicesManager {
    private record Fornitore(Object servizio, Plugin plugin, ServicePriority priorita) {}

    private final Map<Class<?>, Fornitore> servizi = new HashMap<>();

    public <T> void register(Class<T> tipo, T servizio, Plugin plugin, ServicePriority priorita) {
        Fornitore f = servizi.get(tipo);
        if (f == null || f.priorita().compareTo(priorita) <= 0) servizi.put(tipo, new Fornitore(servizio, plugin, priorita));
    }

    /** The service of the highest priority, or null. */
    public <T> T load(Class<T> tipo) {
        Fornitore f = servizi.get(tipo);
        return f == null ? null : tipo.cast(f.servizio());
    }

    public void unregisterAll(Plugin plugin) { servizi.values().removeIf(f -> f.plugin() == plugin); }
}
