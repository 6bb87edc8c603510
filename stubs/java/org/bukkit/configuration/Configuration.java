// Stand-in for Paper's org.bukkit.configuration.Configuration.
package org.bukkit.configuration;

/** The root section: it may carry defaults, read where it lacks a value. */
public interface Configuration extends ConfigurationSection {

    void setDefaults(Configuration defaults);

    Configuration getDefaults();
}
