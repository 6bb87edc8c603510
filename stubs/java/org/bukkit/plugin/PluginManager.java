// Stand-in for Paper's org.bukkit.plugin.PluginManager: the plugins, their listeners and the firing of events.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

public class PluginManager {
    private final Map<String, Plugin> plugin = new LinkedHashMap<>();
    /** Permission name -> its plugin.yml default: true, false, op or not op. */
    private final Map<String, String> permessi = new HashMap<>();

    public Plugin getPlugin(String nome) { return plugin.get(nome); }

    public Plugin[] getPlugins() { return plugin.values().toArray(new Plugin[0]); }

    /** Disables a plugin as Paper does: onDisable, then its tasks, listeners and services go. */
    public void disablePlugin(Plugin p) {
        if (!p.isEnabled()) return;
        ((org.bukkit.plugin.java.JavaPlugin) p).setEnabled(false);
        org.bukkit.Bukkit.getScheduler().cancelTasks(p);
        HandlerList.unregisterAll(p);
        org.bukkit.Bukkit.getServicesManager().unregisterAll(p);
    }

    /** Adds a loaded plugin with its permissions; the host's part. */
    public void aggiungi(Plugin p) {
        plugin.put(p.getName(), p);
        p.getPluginMeta().permessi().forEach((nome, voce) ->
                permessi.put(nome.toLowerCase(), voce == null ? "op" : String.valueOf(voce.getOrDefault("default", "op"))));
    }

    /** The default of a permission nobody set: what plugin.yml says, else op only. */
    public boolean perDefault(String permesso, boolean op) {
        return switch (permessi.getOrDefault(permesso.toLowerCase(), "op").toLowerCase()) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op" -> !op;
            default -> op;
        };
    }

    public void registerEvents(Listener listener, Plugin p) {
        for (Method m : listener.getClass().getDeclaredMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            Class<? extends Event> tipo = m.getParameterTypes()[0].asSubclass(Event.class);
            registerEvent(tipo, listener, h.priority(), EventExecutor.create(m, tipo), p, h.ignoreCancelled());
        }
    }

    public void registerEvent(Class<? extends Event> tipo, Listener listener, EventPriority priorita, EventExecutor esecutore,
                              Plugin p, boolean ignoraCancellati) {
        if (!p.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + tipo + " while not enabled");
        lista(tipo).registra(new HandlerList.Registrato(listener, priorita, esecutore, p, ignoraCancellati));
    }

    public void registerEvent(Class<? extends Event> tipo, Listener listener, EventPriority priorita, EventExecutor esecutore,
                              Plugin p) {
        registerEvent(tipo, listener, priorita, esecutore, p, false);
    }

    /** The list that the class or its nearest superclass declares, as Bukkit looks it up. */
    private static HandlerList lista(Class<?> tipo) {
        for (Class<?> c = tipo; c != null && c != Event.class; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                if (Modifier.isStatic(m.getModifiers())) {
                    m.setAccessible(true);
                    return (HandlerList) m.invoke(null);
                }
            } catch (NoSuchMethodException e) {
                // one level up
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No static getHandlerList in " + tipo.getName());
    }

    /** Runs the listeners by priority; one that throws is logged and the others still run. */
    public void callEvent(Event e) {
        List<HandlerList.Registrato> chi = new ArrayList<>(e.getHandlers().registrati());
        for (HandlerList.Registrato r : chi) {
            if (!r.plugin().isEnabled()) continue;
            if (r.ignoraCancellati() && e instanceof Cancellable c && c.isCancelled()) continue;
            try {
                r.esecutore().execute(r.listener(), e);
            } catch (Throwable t) {
                Throwable causa = t.getCause() != null ? t.getCause() : t;
                r.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + e.getEventName() + " to "
                        + r.plugin().getName(), causa);
            }
        }
    }
}
