/*
 * Creates maintenance_state at schema version 13 with one row per scope key. Each row holds an
 * enabled flag that defaults to false, plus an optional start time, MOTD and source server.
 */
package vrx.nexcore.database.migration;

import java.sql.Connection;
import java.sql.SQLException;

import vrx.nexcore.database.DatabaseDialect;

/** Schema version 13: maintenance state per server or network scope. */
public final class MaintenanceMigration implements DatabaseMigration {
    @Override
    public int version() {
        return 13;
    }

    @Override
    public void apply(Connection connection, DatabaseDialect dialect) throws SQLException {
        MigrationSupport.execute(connection,
                "CREATE TABLE IF NOT EXISTS maintenance_state (scope_key VARCHAR(160) PRIMARY KEY,enabled BOOLEAN NOT NULL DEFAULT FALSE,starts_at BIGINT NULL,motd TEXT NULL,updated_at BIGINT NOT NULL,source_server VARCHAR(64) NULL)");
    }
}
