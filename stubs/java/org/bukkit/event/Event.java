// Stand-in for Paper's org.bukkit.event.Event.
package org.bukkit.event;

import org.bukkit.Bukkit;

public abstract class Event {
    private final boolean asincrono;

    protected Event() { this(false); }

    protected Event(boolean asincrono) { this.asincrono = asincrono; }

    public boolean isAsynchronous() { return asincrono; }

    public String getEventName() { return getClass().getSimpleName(); }

    public abstract HandlerList getHandlers();

    /** Fires the event; false when a listener cancelled it. */
    public boolean callEvent() {
        Bukkit.getPluginManager().callEvent(this);
        return !(this instanceof Cancellable c) || !c.isCancelled();
    }
}
