/*
 * Schema step numbered 14 that creates rules_acceptance and indexes its version and
 * acceptance-time columns. Each row records a player, the rules version string they accepted and
 * when. Because player_uuid is the primary key, only one acceptance row per player can be stored.
 */
package vrx.nexcore.database.migration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import vrx.nexcore.database.DatabaseDialect;

public final class RulesMigration implements DatabaseMigration {
    @Override public int version() { return 14; }
    @Override public void apply(Connection connection, DatabaseDialect dialect) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS rules_acceptance (player_uuid VARCHAR(36) PRIMARY KEY,rules_version VARCHAR(64) NOT NULL,accepted_at BIGINT NOT NULL)");
        }
        index(connection,"rules_acceptance","idx_rules_acceptance_version","rules_version");
        index(connection,"rules_acceptance","idx_rules_acceptance_time","accepted_at");
    }
    /**
     * Returns as soon as an index of this name is listed, ignoring case; otherwise concatenates
     * and runs the CREATE INDEX statement.
     */
    private void index(Connection connection, String table, String name, String columns) throws SQLException {
        try (ResultSet result = connection.getMetaData().getIndexInfo(null,null,table,false,false)) { while(result.next()) { String existing=result.getString("INDEX_NAME"); if(existing!=null&&existing.equalsIgnoreCase(name)) return; } }
        try (Statement statement=connection.createStatement()) { statement.executeUpdate("CREATE INDEX " + name + " ON " + table + "(" + columns + ")"); }
    }
}
