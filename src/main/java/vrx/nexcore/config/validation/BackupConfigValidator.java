/*
 * Checks the backups file, not the modules file. The automatic on/off switch, the four include
 * switches and the two safety switches are checked as booleans, interval-hours against 1 and 168,
 * and keep against 1 and 1000.
 */
package vrx.nexcore.config.validation;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.config.ConfigFile;

final class BackupConfigValidator {
    /**
     * The private constructor leaves the static validate as the only way in, and ConfigValidator
     * calls it directly for BACKUPS.
     */
    private BackupConfigValidator() {}

    static void validate(YamlConfiguration config, List<String> errors) {
        ValidationSupport.bool(ConfigFile.BACKUPS, config, "automatic.enabled", errors);
        ValidationSupport.integer(ConfigFile.BACKUPS, config, "automatic.interval-hours", 1, 168, errors);
        ValidationSupport.integer(ConfigFile.BACKUPS, config, "automatic.keep", 1, 1000, errors);
        ValidationSupport.bool(ConfigFile.BACKUPS, config, "automatic.include-database", errors);
        ValidationSupport.bool(ConfigFile.BACKUPS, config, "automatic.include-configurations", errors);
        ValidationSupport.bool(ConfigFile.BACKUPS, config, "automatic.include-player-data", errors);
        ValidationSupport.bool(ConfigFile.BACKUPS, config, "automatic.include-module-data", errors);
        ValidationSupport.bool(ConfigFile.BACKUPS, config, "safety.before-config-migration", errors);
        ValidationSupport.bool(ConfigFile.BACKUPS, config, "safety.before-database-migration", errors);
    }
}
