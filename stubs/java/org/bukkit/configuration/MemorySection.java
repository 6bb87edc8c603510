// Stand-in for Paper's org.bukkit.configuration.MemorySection.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section held in memory: one LinkedHashMap, nested sections as values. */
public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration radice;
    private final String percorso;

    /** The root section: only a Configuration may call this. */
    protected MemorySection() {
        this.radice = (Configuration) this;
        this.percorso = "";
    }

    protected MemorySection(MemorySection padre, String chiave) {
        this.radice = padre.radice;
        this.percorso = padre.percorso.isEmpty() ? chiave : padre.percorso + "." + chiave;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> chiavi = new LinkedHashSet<>();
        for (Map.Entry<String, Object> voce : map.entrySet()) {
            chiavi.add(voce.getKey());
            if (deep && voce.getValue() instanceof MemorySection sotto) {
                for (String k : sotto.getKeys(true)) chiavi.add(voce.getKey() + "." + k);
            }
        }
        return chiavi;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> valori = new LinkedHashMap<>();
        for (String k : getKeys(deep)) valori.put(k, get(k));
        return valori;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        // An empty path gives the empty key's value, or def, in this stub, unlike Bukkit, which
        // returns this section itself.
        MemorySection sezione = this;
        int punto;
        // The separator is always '.' here, unlike Bukkit, which takes it from the root's
        // options().pathSeparator().
        while ((punto = path.indexOf('.')) >= 0) {
            if (!(sezione.map.get(path.substring(0, punto)) instanceof MemorySection sotto)) return def;
            sezione = sotto;
            path = path.substring(punto + 1);
        }
        Object valore = sezione.map.get(path);
        return valore == null ? def : valore;
    }

    @Override
    public void set(String path, Object value) {
        // An empty path just stores under the empty key here, unlike Bukkit, which throws
        // IllegalArgumentException.
        MemorySection sezione = this;
        int punto;
        while ((punto = path.indexOf('.')) >= 0) {
            String nodo = path.substring(0, punto);
            if (sezione.map.get(nodo) instanceof MemorySection sotto) sezione = sotto;
            else if (value == null) return; // niente da togliere
            else sezione = (MemorySection) sezione.createSection(nodo);
            path = path.substring(punto + 1);
        }
        if (value == null) sezione.map.remove(path);
        else sezione.map.put(path, value);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int punto = path.lastIndexOf('.');
        MemorySection sezione = this;
        if (punto >= 0) {
            // Sections already on the way are kept; missing ones (or plain values) become new ones.
            String sopra = path.substring(0, punto);
            sezione = get(sopra, null) instanceof MemorySection s ? s : (MemorySection) createSection(sopra);
            path = path.substring(punto + 1);
        }
        MemorySection nuova = new MemorySection(sezione, path);
        sezione.map.put(path, nuova);
        return nuova;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        // As in Bukkit: a section only the defaults have gives a new empty one here.
        Object valore = get(path, null);
        if (valore != null) return valore instanceof ConfigurationSection s ? s : null;
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object valore = get(path, def);
        return valore != null ? valore.toString() : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, getDefault(path) instanceof Number n ? n.longValue() : 0L);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, getDefault(path) instanceof Number n ? n.doubleValue() : 0.0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> lista = new ArrayList<>();
        for (Object o : lista(path)) {
            // Characters are dropped here, unlike Bukkit, which turns every primitive wrapper,
            // Character included, into its text.
            if (o instanceof String || o instanceof Number || o instanceof Boolean) {
                lista.add(String.valueOf(o));
            }
        }
        return lista;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> lista = new ArrayList<>();
        for (Object o : lista(path)) {
            // A Character element is skipped here, unlike Bukkit, which adds its char code.
            if (o instanceof Number n) lista.add(n.intValue());
            else if (o instanceof String s) {
                try {
                    lista.add(Integer.valueOf(s));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return lista;
    }

    @Override
    public List<Double> getDoubleList(String path) {
        List<Double> lista = new ArrayList<>();
        for (Object o : lista(path)) {
            // A Character element is skipped here, unlike Bukkit, which adds its char code as a
            // double.
            if (o instanceof Number n) lista.add(n.doubleValue());
            else if (o instanceof String s) {
                try {
                    lista.add(Double.valueOf(s));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return lista;
    }

    /** The value the root's defaults hold for this path, or null. */
    protected Object getDefault(String path) {
        Configuration difetti = radice.getDefaults();
        return difetti == null ? null : difetti.get(percorso.isEmpty() ? path : percorso + "." + path);
    }

    private List<?> lista(String path) {
        return get(path) instanceof List<?> l ? l : List.of();
    }
}
