/*
 * Builds an immutable snapshot of the storage settings from a ConfigView using strict getters, so
 * any missing or mistyped key aborts with a ConfigException.
 */
package vrx.nexcore.config;

import java.time.Duration;
import java.util.Locale;

/** Database configuration read from a config view. */
public record DatabaseSettings(
        Type type,
        String sqliteFile,
        String host,
        int port,
        String database,
        String username,
        String password,
        boolean useSsl,
        int maximumPoolSize,
        int minimumIdle,
        Duration connectionTimeout,
        Duration validationTimeout
) {
    public enum Type {
        SQLITE,
        MYSQL,
        MARIADB;

        /**
         * Trims and uppercases the value before valueOf, which throws IllegalArgumentException for
         * unknown names.
         */
        public static Type parse(String value) {
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        }
    }

    public static DatabaseSettings from(ConfigView config) {
        Type type = config.getEnum("storage.type", Type.class);
        // MARIADB reads storage.mariadb.*, while MYSQL and SQLITE both read storage.mysql.*. The
        // SQLite file and all network keys are read for every type, so a SQLite setup still needs
        // a complete storage.mysql section.
        String prefix = type == Type.MARIADB ? "storage.mariadb" : "storage.mysql";
        return new DatabaseSettings(
                type,
                config.getString("storage.sqlite.file"),
                config.getString(prefix + ".host"),
                config.getInt(prefix + ".port", 1, 65535),
                config.getString(prefix + ".database"),
                config.getString(prefix + ".username"),
                config.getString(prefix + ".password"),
                config.getBoolean(prefix + ".use-ssl"),
                config.getInt("storage.pool.maximum-pool-size", 1, 256),
                config.getInt("storage.pool.minimum-idle", 0, 256),
                config.getDuration("storage.pool.connection-timeout"),
                config.getDuration("storage.pool.validation-timeout")
        );
    }
}
