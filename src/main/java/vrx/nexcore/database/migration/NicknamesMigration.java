/*
 * Schema step numbered 7 that creates the nicknames table, keyed by player UUID, and an index on
 * its update time.
 */
package vrx.nexcore.database.migration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import vrx.nexcore.database.DatabaseDialect;

public final class NicknamesMigration implements DatabaseMigration {
    @Override public int version() { return 7; }
    @Override public void apply(Connection connection, DatabaseDialect dialect) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // The UNIQUE constraint on normalized_name makes the database reject a second player
            // with the same normalized nickname, whatever the displayed nickname is.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS nicknames (player_uuid VARCHAR(36) PRIMARY KEY,nickname VARCHAR(128) NOT NULL,normalized_name VARCHAR(64) NOT NULL UNIQUE,updated_at BIGINT NOT NULL)");
        }
        if (!indexExists(connection, "nicknames", "idx_nicknames_updated_at")) try (Statement statement = connection.createStatement()) { statement.executeUpdate("CREATE INDEX idx_nicknames_updated_at ON nicknames(updated_at)"); }
    }
    /**
     * Scans every index row the driver reports for the table and compares names ignoring case, so
     * an index reported in another letter case still counts as present; returns false when nothing
     * matches.
     */
    private boolean indexExists(Connection c, String table, String index) throws SQLException { try (ResultSet r = c.getMetaData().getIndexInfo(null, null, table, false, false)) { while (r.next()) { String name = r.getString("INDEX_NAME"); if (name != null && name.equalsIgnoreCase(index)) return true; } } return false; }
}
