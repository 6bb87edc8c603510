package it.f66.assedio;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;

/** Cio' che e' uguale per ogni listener: anziche' farsi ricopiare in ciascuno. */
final class Ascolto {

  private Ascolto() {
  }

  /** Un esecutore per metodo, riusato se lo stesso metodo si registra di nuovo. */
  private static final Map<Method, EventExecutor> ESECUTORI = new HashMap<>();

  /** Registra un oggetto come listener e misura ogni suo metodo @EventHandler a parte; gli eventi asincroni non si misurano. */
  static void registra(Plugin plugin, Tempi tempi, Listener listener) {
    for (Method metodo : metodi(listener.getClass())) {
      EventHandler hdr = metodo.getAnnotation(EventHandler.class);
      // Bridge and synthetic methods are skipped so an overriding or generic handler is not
      // registered twice. A handler must take exactly one parameter.
      if (hdr == null || metodo.isBridge() || metodo.isSynthetic() || metodo.getParameterCount() != 1) {
        continue;
      }
      Class<?> tipo = metodo.getParameterTypes()[0];
      if (!Event.class.isAssignableFrom(tipo)) {
        continue;
      }
      Class<? extends Event> evento = tipo.asSubclass(Event.class);

      String voce = "ev:" + listener.getClass().getSimpleName() + "." + metodo.getName();
      EventExecutor esecutore = ESECUTORI.computeIfAbsent(metodo, m -> EventExecutor.create(m, evento));

      EventExecutor cronometro = (ascoltatore, e) -> {
        // Events of another type that reach this executor are ignored instead of being passed to
        // the created executor.
        if (!evento.isInstance(e)) {
          return;
        }
        // Asynchronous events pass 0 as the start instead of reading the clock.
        long inizio = e.isAsynchronous() ? 0 : tempi.inizio();
        try {
          esecutore.execute(ascoltatore, e);
        } finally {
          tempi.fine(voce, inizio);
        }
      };
      Bukkit.getPluginManager().registerEvent(evento, listener, hdr.priority(), cronometro, plugin, hdr.ignoreCancelled());
    }
  }

  /** getMethods salta i metodi privati, getDeclaredMethods quelli ereditati: servono entrambi. */
  static Set<Method> metodi(Class<?> classe) {
    Method[] visibili = classe.getMethods();
    Method[] nascosti = classe.getDeclaredMethods();
    // Sized for both arrays with load factor 1, so it never rehashes. Public methods declared in
    // the class appear in both arrays and collapse into one entry.
    Set<Method> insieme = new HashSet<>(visibili.length + nascosti.length, 1F);
    Collections.addAll(insieme, visibili);
    Collections.addAll(insieme, nascosti);
    return insieme;
  }
}
