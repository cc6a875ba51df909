/*
 * Checks the storage file. Settings for sqlite, mysql and mariadb are all checked whatever
 * storage.type selects, so every backend's keys must be present and well formed. After the
 * single-field checks, one cross-field rule ties the pool's minimum idle count to its maximum
 * size. It is a static helper with a private constructor and is not a module validator.
 */
package vrx.nexcore.config.validation;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.config.ConfigFile;

final class StorageConfigValidator {

    private StorageConfigValidator() {
    }

    static void validate(YamlConfiguration config, List<String> errors) {
        ValidationSupport.enumString(ConfigFile.STORAGE, config, "storage.type", ValidationSupport.STORAGE_TYPES, errors);
        ValidationSupport.string(ConfigFile.STORAGE, config, "storage.sqlite.file", false, errors);
        ValidationSupport.string(ConfigFile.STORAGE, config, "storage.mysql.host", false, errors);
        ValidationSupport.integer(ConfigFile.STORAGE, config, "storage.mysql.port", 1, 65535, errors);
        ValidationSupport.string(ConfigFile.STORAGE, config, "storage.mysql.database", false, errors);
        // Username and password pass the true flag, so an empty string is valid here while host
        // and database must be non-blank.
        ValidationSupport.string(ConfigFile.STORAGE, config, "storage.mysql.username", true, errors);
        ValidationSupport.string(ConfigFile.STORAGE, config, "storage.mysql.password", true, errors);
        ValidationSupport.bool(ConfigFile.STORAGE, config, "storage.mysql.use-ssl", errors);
        ValidationSupport.string(ConfigFile.STORAGE, config, "storage.mariadb.host", false, errors);
        ValidationSupport.integer(ConfigFile.STORAGE, config, "storage.mariadb.port", 1, 65535, errors);
        ValidationSupport.string(ConfigFile.STORAGE, config, "storage.mariadb.database", false, errors);
        ValidationSupport.string(ConfigFile.STORAGE, config, "storage.mariadb.username", true, errors);
        ValidationSupport.string(ConfigFile.STORAGE, config, "storage.mariadb.password", true, errors);
        ValidationSupport.bool(ConfigFile.STORAGE, config, "storage.mariadb.use-ssl", errors);
        ValidationSupport.integer(ConfigFile.STORAGE, config, "storage.pool.maximum-pool-size", 1, 256, errors);
        ValidationSupport.integer(ConfigFile.STORAGE, config, "storage.pool.minimum-idle", 0, 256, errors);
        // The comparison only runs when both values are integers, since each was already reported
        // otherwise. Minimum 10 with maximum 8 fails, while equal values pass.
        if (config.isInt("storage.pool.minimum-idle") && config.isInt("storage.pool.maximum-pool-size")
                && config.getInt("storage.pool.minimum-idle") > config.getInt("storage.pool.maximum-pool-size")) {
            errors.add(ValidationSupport.loc(ConfigFile.STORAGE, "storage.pool.minimum-idle") + " must not exceed storage.pool.maximum-pool-size");
        }
        ValidationSupport.duration(ConfigFile.STORAGE, config, "storage.pool.connection-timeout", errors);
        ValidationSupport.duration(ConfigFile.STORAGE, config, "storage.pool.validation-timeout", errors);
    }
}
