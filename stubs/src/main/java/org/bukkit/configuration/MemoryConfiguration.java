// Stand-in for the Bukkit API type org.bukkit.configuration.MemoryConfiguration.
package org.bukkit.configuration;

/** A root section with optional defaults. */
public class MemoryConfiguration extends MemorySection implements Configuration {
    private Configuration defaults;

    public MemoryConfiguration() {
    }

    @Override
    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new MemoryConfiguration();
        }
        defaults.set(path, value);
    }

    @Override
    public Configuration getDefaults() {
        return defaults;
    }

    @Override
    public boolean copiesDefaults() {
        return false;
    }
}
