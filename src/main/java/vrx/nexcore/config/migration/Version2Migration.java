package vrx.nexcore.config.migration;

import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.config.ConfigFile;

/** Migrates every configuration file from version 1 to 2; missing keys are then merged from the bundled defaults. */
public final class Version2Migration implements ConfigMigration {
    @Override public int fromVersion() { return 1; }
    @Override public int toVersion() { return 2; }

    @Override
    public void migrate(ConfigFile file, YamlConfiguration configuration) {
        if (file == ConfigFile.SETTINGS) {
            // The web-panel connector stays off until the owner configures it.
            setIfMissing(configuration, "web-panel.enabled", false);
        } else if (file == ConfigFile.STORAGE) {
            setIfMissing(configuration, "storage.type", "sqlite");
        }
        configuration.set("config-version", toVersion());
    }

    private static void setIfMissing(YamlConfiguration configuration, String path, Object value) {
        if (!configuration.contains(path)) configuration.set(path, value);
    }
}
