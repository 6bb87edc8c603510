// Part of the Paper stand-in: a persistent data container (Paper's PersistentDataContainer), a map by key.
package finto;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class Dati implements PersistentDataContainer, Serializable {
    private final LinkedHashMap<NamespacedKey, Object> valori = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (value == null) throw new IllegalArgumentException("null value for " + key);
        valori.put(key, copia(value));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = valori.get(key);
        if (v == null) return null;
        // Matches by the complex Java type, not the stored primitive, and never calls the type's
        // conversions, so a value set as BOOLEAN cannot be read as BYTE here, which Paper allows.
        if (!type.getComplexType().isInstance(v)) throw new IllegalArgumentException(key + " does not hold a " + type.getComplexType().getSimpleName());
        return type.getComplexType().cast(copia(v));
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(valori.get(key));
    }

    @Override public boolean has(NamespacedKey key) { return valori.containsKey(key); }
    @Override public void remove(NamespacedKey key) { valori.remove(key); }

    public Dati copia() {
        Dati d = new Dati();
        for (Map.Entry<NamespacedKey, Object> e : valori.entrySet()) d.valori.put(e.getKey(), copia(e.getValue()));
        return d;
    }

    private static Object copia(Object v) {
        return v instanceof byte[] b ? b.clone() : v instanceof int[] i ? i.clone() : v;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Dati d) || !d.valori.keySet().equals(valori.keySet())) return false;
        for (Map.Entry<NamespacedKey, Object> e : valori.entrySet()) {
            if (!Arrays.deepEquals(new Object[] {e.getValue()}, new Object[] {d.valori.get(e.getKey())})) return false;
        }
        return true;
    }

    @Override
    public int hashCode() { return valori.keySet().hashCode(); }

    @Override
    public String toString() { return valori.keySet().toString(); }
}
