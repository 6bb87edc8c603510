// Stand-in for Paper's org.bukkit.NamespacedKey: a "namespace:key" pair.
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey implements java.io.Serializable {
    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        // Lowercases any text, where Bukkit's string constructor rejects invalid characters with
        // an exception.
        this.namespace = namespace.toLowerCase(Locale.ROOT);
        this.key = key.toLowerCase(Locale.ROOT);
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName(), key);
    }

    /** "ns:key" or "key" (namespace minecraft); null when malformed. */
    public static NamespacedKey fromString(String testo) {
        // Bukkit throws here instead of returning null.
        if (testo == null || testo.isEmpty()) return null;
        int due = testo.indexOf(':');
        if (due != testo.lastIndexOf(':')) return null;
        return due < 0 ? new NamespacedKey("minecraft", testo)
                : new NamespacedKey(due == 0 ? "minecraft" : testo.substring(0, due), testo.substring(due + 1));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }

    @Override
    public int hashCode() { return namespace.hashCode() * 31 + key.hashCode(); }

    @Override
    public String toString() { return namespace + ":" + key; }
}
