// Stand-in for Paper's org.bukkit.configuration.ConfigurationSection.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Values under paths separated by '.'. Getters without a default fall back to the root's
 * defaults, then to 0, false, null or an empty list.
 */
public interface ConfigurationSection {

    /** The keys in insertion order; deep also lists every path below, as "a.b". */
    Set<String> getKeys(boolean deep);

    /** Key to value, sections as sections; deep adds every path below. */
    Map<String, Object> getValues(boolean deep);

    /** Whether the path has a value here or in the defaults. */
    boolean contains(String path);

    boolean isConfigurationSection(String path);

    boolean isList(String path);

    Object get(String path);

    Object get(String path, Object def);

    /** Null removes the path; missing sections on the way are created. */
    void set(String path, Object value);

    /** A new empty section at the path, replacing what was there. */
    ConfigurationSection createSection(String path);

    ConfigurationSection getConfigurationSection(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path);

    long getLong(String path, long def);

    double getDouble(String path);

    double getDouble(String path, double def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    List<String> getStringList(String path);

    List<Integer> getIntegerList(String path);

    List<Double> getDoubleList(String path);
}
