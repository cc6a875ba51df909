/*
 * Schema step numbered 20 that creates the moderation_punishments table and three lookup indexes
 * on it. apply first runs an idempotent CREATE TABLE, then calls the private index helper once per
 * index. The helper reads the connection's index metadata and issues CREATE INDEX only when no
 * index of that name is listed, so rerunning the step leaves an existing schema as it is.
 */
package vrx.nexcore.database.migration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import vrx.nexcore.database.DatabaseDialect;

public final class ModerationPunishmentsMigration implements DatabaseMigration {
    @Override public int version() { return 20; }
    @Override public void apply(Connection connection, DatabaseDialect dialect) throws SQLException {
        // SQLite gets INTEGER PRIMARY KEY AUTOINCREMENT for an auto-assigned rowid key; any
        // dialect other than SQLITE gets the BIGINT AUTO_INCREMENT spelling.
        String id = dialect == DatabaseDialect.SQLITE ? "INTEGER PRIMARY KEY AUTOINCREMENT" : "BIGINT PRIMARY KEY AUTO_INCREMENT";
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS moderation_punishments (id " + id + ",player_uuid VARCHAR(36) NOT NULL,type VARCHAR(16) NOT NULL,reason VARCHAR(512) NOT NULL,staff_uuid VARCHAR(36) NULL,staff_name VARCHAR(64) NOT NULL,created_at BIGINT NOT NULL,expires_at BIGINT NULL,active INTEGER NOT NULL DEFAULT 1)");
        }
        index(connection,"moderation_punishments","idx_mod_punish_player_active","player_uuid,active"); index(connection,"moderation_punishments","idx_mod_punish_type_active","type,active"); index(connection,"moderation_punishments","idx_mod_punish_expires","expires_at");
    }
    private void index(Connection c, String table, String index, String cols) throws SQLException { try(ResultSet r=c.getMetaData().getIndexInfo(null,null,table,false,false)){ while(r.next()){ String n=r.getString("INDEX_NAME"); if(n!=null&&n.equalsIgnoreCase(index)) return; } } try(Statement s=c.createStatement()){ s.executeUpdate("CREATE INDEX "+index+" ON "+table+"("+cols+")"); } }
}
