/*
 * Describes what the configured storage type allows. Only MySQL and MariaDB count as shared across
 * servers, SQLite is local-only, and displayName gives a readable backend name for messages.
 */
package vrx.nexcore.database;

import java.util.Objects;

import vrx.nexcore.config.DatabaseSettings;

public record StorageCapabilities(
        DatabaseSettings.Type type,
        boolean sharedPersistence
) {
    public StorageCapabilities {
        Objects.requireNonNull(type, "type");
    }

    public static StorageCapabilities forType(DatabaseSettings.Type type) {
        return new StorageCapabilities(type, type == DatabaseSettings.Type.MYSQL || type == DatabaseSettings.Type.MARIADB);
    }

    public boolean localOnly() {
        return !sharedPersistence;
    }

    public String displayName() {
        return switch (type) {
            case SQLITE -> "SQLite";
            case MYSQL -> "MySQL";
            case MARIADB -> "MariaDB";
        };
    }
}
