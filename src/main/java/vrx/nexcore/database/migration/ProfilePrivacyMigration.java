/*
 * Schema step numbered 15 that adds three visibility flag columns to player_profiles, each
 * defaulting to 1 so existing rows get 1. Each column goes through addColumnIfMissing, which looks
 * the column up in the connection metadata and issues ALTER TABLE only when it is not found. The
 * step needs player_profiles to exist, which ProfilesMigration at number 11 creates.
 */
package vrx.nexcore.database.migration;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import vrx.nexcore.database.DatabaseDialect;

public final class ProfilePrivacyMigration implements DatabaseMigration {
    @Override public int version() { return 15; }
    @Override public void apply(Connection connection, DatabaseDialect dialect) throws SQLException {
        addColumnIfMissing(connection, "player_profiles", "balance_visible", "INTEGER NOT NULL DEFAULT 1");
        addColumnIfMissing(connection, "player_profiles", "playtime_visible", "INTEGER NOT NULL DEFAULT 1");
        addColumnIfMissing(connection, "player_profiles", "homes_visible", "INTEGER NOT NULL DEFAULT 1");
    }
    private void addColumnIfMissing(Connection connection, String table, String column, String definition) throws SQLException {
        DatabaseMetaData meta = connection.getMetaData();
        // Any returned row counts as the column being present, so a rerun skips the ALTER TABLE.
        try (ResultSet columns = meta.getColumns(null, null, table, column)) { if (columns.next()) return; }
        try (Statement statement = connection.createStatement()) { statement.executeUpdate("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition); }
    }
}
