/*
 * Moves configuration files from version 3 to 4. Only the ranks file gains content:
 * permission-security and LuckPerms-import defaults, each added only where absent. Every file
 * passed in is then stamped with config-version 4.
 */
package vrx.nexcore.config.migration;

import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.config.ConfigFile;

public final class Version4PermissionSecurityMigration implements ConfigMigration {
    @Override public int fromVersion() { return 3; }
    @Override public int toVersion() { return 4; }

    @Override
    public void migrate(ConfigFile file, YamlConfiguration configuration) {
        if (file == ConfigFile.RANKS) {
            setIfMissing(configuration, "permissions.security.enforce-role-hierarchy", true);
            setIfMissing(configuration, "permissions.security.self-modification-protection", true);
            setIfMissing(configuration, "permissions.security.override-permission", "nexcore.panel.security.override");
            setIfMissing(configuration, "permissions.luckperms-import.enabled", true);
            setIfMissing(configuration, "permissions.luckperms-import.import-known-offline-players", true);
        }
        // This line sits outside the RANKS check, so other files advance to version 4 with no
        // other change.
        configuration.set("config-version", toVersion());
    }

    private static void setIfMissing(YamlConfiguration configuration, String path, Object value) {
        // Follows the same absent-only rule as the version 3 step, so an existing choice such as a
        // disabled hierarchy check survives the migration.
        if (!configuration.contains(path)) configuration.set(path, value);
    }
}
