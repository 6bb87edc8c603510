// Stand-in for Paper's org.bukkit.event.Event.
package org.bukkit.event;

/**
 * Lacks Paper's callEvent(), so events here are fired through the PluginManager.
 */
public abstract class Event {
    private final boolean asincrono;

    protected Event() { this(false); }

    protected Event(boolean asincrono) { this.asincrono = asincrono; }

    public boolean isAsynchronous() { return asincrono; }

    public String getEventName() { return getClass().getSimpleName(); }

    public abstract HandlerList getHandlers();
}
