/*
 * Creates the cooldowns table at schema version 19. The primary key allows one expiry per player,
 * cooldown id and scope key, so storing the same triple again must update the existing row rather
 * than add a second one.
 */
package vrx.nexcore.database.migration;

import java.sql.Connection;
import java.sql.SQLException;

import vrx.nexcore.database.DatabaseDialect;

/** Schema version 19: persistent cooldowns per player, id and scope. */
public final class CooldownsMigration implements DatabaseMigration {
    @Override
    public int version() {
        return 19;
    }

    @Override
    public void apply(Connection connection, DatabaseDialect dialect) throws SQLException {
        MigrationSupport.execute(connection,
                "CREATE TABLE IF NOT EXISTS cooldowns (player_uuid VARCHAR(36) NOT NULL,cooldown_id VARCHAR(96) NOT NULL,scope_key VARCHAR(160) NOT NULL,expires_at BIGINT NOT NULL,updated_at BIGINT NOT NULL,PRIMARY KEY(player_uuid,cooldown_id,scope_key))");
        // The expires_at index supports finding expired rows across all players. The next index
        // narrows that search to one scope.
        MigrationSupport.createIndex(connection, "cooldowns", "idx_cooldowns_expires", "expires_at");
        MigrationSupport.createIndex(connection, "cooldowns", "idx_cooldowns_scope", "scope_key,expires_at");
    }
}
