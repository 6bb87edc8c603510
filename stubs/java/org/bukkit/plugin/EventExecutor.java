// Stand-in for Paper's org.bukkit.plugin.EventExecutor: calls one listener method.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.Listener;

public interface EventExecutor {
    void execute(Listener listener, Event event) throws EventException;

    /** An executor that invokes the method for events of that type. */
    static EventExecutor create(Method metodo, Class<? extends Event> tipo) {
        metodo.setAccessible(true);
        return (listener, event) -> {
            if (!tipo.isInstance(event)) return;
            try {
                metodo.invoke(listener, event);
            } catch (InvocationTargetException e) {
                throw new EventException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new EventException(e);
            }
        };
    }
}
