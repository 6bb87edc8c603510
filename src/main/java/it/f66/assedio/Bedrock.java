package it.f66.assedio;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Riconosce i giocatori Bedrock tramite Geyser, se c'e', per riflessione: Geyser non e' una dipendenza obbligatoria.
 * "-Dassedio.bedrock=tutti" tratta ogni giocatore come Bedrock. */
final class Bedrock {

  private Bedrock() {
  }

  /**
   * Read once when the class loads; setting the property later has no effect.
   */
  private static final boolean TUTTI = "tutti".equals(System.getProperty("assedio.bedrock"));
  private static Object api;
  private static Method chiedi;
  /**
   * A per-UUID cache, not synchronized, cleared per player by esce.
   */
  private static final Map<UUID, Boolean> noti = new HashMap<>();

  static void prepara(Assedio assedio) {
    if (TUTTI) {
      assedio.getLogger().info(Lang.t(null, "log.bedrock-all"));
      return;
    }

    // Geyser must already be enabled when prepara runs, or every player counts as Java.
    Plugin geyser = Bukkit.getPluginManager().getPlugin("Geyser-Spigot");
    if (geyser == null || !geyser.isEnabled()) {
      return;
    }
    try {
      ClassLoader loader = geyser.getClass().getClassLoader();
      // Loaded through Geyser's own class loader, where the API class is resolved.
      Class<?> apiDef = Class.forName("org.geysermc.geyser.api.GeyserApi", true, loader);
      api = apiDef.getMethod("api").invoke(null);
      chiedi = apiDef.getMethod("isBedrockPlayer", UUID.class);
      assedio.getLogger().info(Lang.t(null, "log.geyser-hooked"));
    } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
      // With no API every player counts as Java.
      api = null;
      assedio.getLogger().warning(Lang.t(null, "log.geyser-error", "error", e));
    }
  }

  static boolean eBedrock(Player p) {
    if (TUTTI) {
      return true;
    }
    if (api == null) {
      return false;
    }
    // The answer is kept until esce, false included, so a failed lookup is not retried while the
    // player stays online.
    return noti.computeIfAbsent(p.getUniqueId(), Bedrock::chiedi);
  }

  private static boolean chiedi(UUID id) {
    try {
      // Se Geyser non risponde, il giocatore vale come Java.
      return Boolean.TRUE.equals(chiedi.invoke(api, id));
    } catch (ReflectiveOperationException | RuntimeException e) {
      return false;
    }
  }

  /** Dimentica la risposta salvata per chi esce. */
  static void esce(UUID id) {
    noti.remove(id);
  }
}
