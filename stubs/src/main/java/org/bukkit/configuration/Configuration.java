// Stand-in for the Bukkit API type org.bukkit.configuration.Configuration.
package org.bukkit.configuration;

/** The root section, with defaults that answer for paths it lacks. */
public interface Configuration extends ConfigurationSection {
    Configuration getDefaults();

    /** Stand-in: whether getKeys/getValues (and so saving) include the defaults, as options().copyDefaults() in Bukkit. */
    boolean copiesDefaults();
}
