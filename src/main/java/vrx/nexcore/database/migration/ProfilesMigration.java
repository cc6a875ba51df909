/*
 * Schema step numbered 11 that creates two tables. player_profiles holds one row per player UUID
 * with playtime, custom status, current server and an afk flag. player_warnings holds warnings
 * with an author, a reason and an active flag. Three indexes follow, each created through the
 * index helper only when the metadata does not already list an index of that name.
 */
package vrx.nexcore.database.migration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import vrx.nexcore.database.DatabaseDialect;

public final class ProfilesMigration implements DatabaseMigration {
    @Override public int version() { return 11; }
    @Override public void apply(Connection connection, DatabaseDialect dialect) throws SQLException {
        // SQLite needs INTEGER PRIMARY KEY AUTOINCREMENT for an auto-assigned key; other dialects
        // use BIGINT with AUTO_INCREMENT.
        String id = dialect == DatabaseDialect.SQLITE ? "INTEGER PRIMARY KEY AUTOINCREMENT" : "BIGINT PRIMARY KEY AUTO_INCREMENT";
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS player_profiles (player_uuid VARCHAR(36) PRIMARY KEY, playtime_ms BIGINT NOT NULL DEFAULT 0, custom_status VARCHAR(64) NULL, current_server VARCHAR(64) NULL, afk INTEGER NOT NULL DEFAULT 0, updated_at BIGINT NOT NULL)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS player_warnings (id " + id + ", player_uuid VARCHAR(36) NOT NULL, author_uuid VARCHAR(36) NULL, author_name VARCHAR(64) NULL, reason VARCHAR(512) NOT NULL, active INTEGER NOT NULL DEFAULT 1, created_at BIGINT NOT NULL)");
        }
        index(connection,"player_profiles","idx_player_profiles_server","current_server");
        // The composite index leads with player_uuid, so a query filtering by player, optionally
        // narrowed by active, can use it.
        index(connection,"player_warnings","idx_player_warnings_player_active","player_uuid,active");
        index(connection,"player_warnings","idx_player_warnings_created","created_at");
    }
    /**
     * Matches existing index names ignoring case and returns early on a hit, which makes repeated
     * runs a no-op; otherwise builds CREATE INDEX name ON table(columns) by plain concatenation.
     */
    private void index(Connection connection, String table, String name, String columns) throws SQLException {
        try (ResultSet result = connection.getMetaData().getIndexInfo(null,null,table,false,false)) { while(result.next()) { String existing=result.getString("INDEX_NAME"); if(existing!=null&&existing.equalsIgnoreCase(name)) return; } }
        try (Statement statement=connection.createStatement()) { statement.executeUpdate("CREATE INDEX " + name + " ON " + table + "(" + columns + ")"); }
    }
}
