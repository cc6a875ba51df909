/*
 * Adds a revision column to economy_accounts at schema version 21, but only when JDBC metadata
 * does not already report it. Existing rows take the default 0.
 */
package vrx.nexcore.database.migration;

import java.sql.Connection;
import java.sql.SQLException;

import vrx.nexcore.database.DatabaseDialect;

/** Schema version 21: a revision counter on economy accounts. */
public final class EconomyRevisionMigration implements DatabaseMigration {
    @Override
    public int version() {
        return 21;
    }

    @Override
    public void apply(Connection connection, DatabaseDialect dialect) throws SQLException {
        MigrationSupport.addColumnIfMissing(connection, "economy_accounts", "revision", "BIGINT NOT NULL DEFAULT 0");
    }
}
