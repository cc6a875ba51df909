/*
 * Schema step numbered 22 that creates report_action_links, indexed by report and creation time.
 * Each row records an action taken on a report by a named actor, with an optional punishment_id.
 * The index is skipped when the metadata already lists an index of the same name, ignoring case.
 */
package vrx.nexcore.database.migration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import vrx.nexcore.database.DatabaseDialect;

public final class ReportActionLinksMigration implements DatabaseMigration {
    @Override public int version() { return 22; }
    @Override public void apply(Connection c, DatabaseDialect dialect) throws SQLException {
        String id = dialect == DatabaseDialect.SQLITE ? "INTEGER PRIMARY KEY AUTOINCREMENT" : "BIGINT PRIMARY KEY AUTO_INCREMENT";
        // report_id and punishment_id are plain BIGINT columns with no foreign key, so the
        // database does not check that the rows they point to exist.
        try (Statement s = c.createStatement()) { s.executeUpdate("CREATE TABLE IF NOT EXISTS report_action_links (id " + id + ",report_id BIGINT NOT NULL,action VARCHAR(32) NOT NULL,punishment_id BIGINT NULL,actor_uuid VARCHAR(36) NOT NULL,actor_name VARCHAR(64) NOT NULL,created_at BIGINT NOT NULL)"); }
        createIndex(c, "report_action_links", "idx_report_action_links_report", "report_id, created_at");
    }
    private void createIndex(Connection c, String table, String index, String cols) throws SQLException { try (ResultSet r = c.getMetaData().getIndexInfo(null, null, table, false, false)) { while (r.next()) { String n = r.getString("INDEX_NAME"); if (n != null && n.equalsIgnoreCase(index)) return; } } try (Statement s = c.createStatement()) { s.executeUpdate("CREATE INDEX " + index + " ON " + table + "(" + cols + ")"); } }
}
