/*
 * Declares one migration step: the version it starts from, the version it produces, and the edit
 * it makes to a loaded YAML file.
 */
package vrx.nexcore.config.migration;

import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.config.ConfigFile;

public interface ConfigMigration {
    int fromVersion();
    int toVersion();
    void migrate(ConfigFile file, YamlConfiguration configuration);
}
