/*
 * Schema step numbered 9 that creates the reports table and four composite indexes. Each report
 * carries reporter and target identities, a status string, optional assigned staff and three
 * timestamps, of which only created_at is required. createIndex consults the index metadata before
 * each CREATE INDEX, so a rerun leaves existing indexes alone.
 */
package vrx.nexcore.database.migration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import vrx.nexcore.database.DatabaseDialect;

public final class ReportsMigration implements DatabaseMigration {
    @Override public int version() { return 9; }
    @Override public void apply(Connection connection, DatabaseDialect dialect) throws SQLException {
        String id = dialect == DatabaseDialect.SQLITE ? "INTEGER PRIMARY KEY AUTOINCREMENT" : "BIGINT PRIMARY KEY AUTO_INCREMENT";
        // reason is TEXT rather than a VARCHAR with a declared length, unlike the other string
        // columns here.
        try (Statement s = connection.createStatement()) { s.executeUpdate("CREATE TABLE IF NOT EXISTS reports (id " + id + ",reporter_uuid VARCHAR(36) NOT NULL,reporter_name VARCHAR(64) NOT NULL,target_uuid VARCHAR(36) NOT NULL,target_name VARCHAR(64) NOT NULL,reason TEXT NOT NULL,status VARCHAR(16) NOT NULL,assigned_staff_uuid VARCHAR(36) NULL,assigned_staff_name VARCHAR(64) NULL,created_at BIGINT NOT NULL,claimed_at BIGINT NULL,closed_at BIGINT NULL)"); }
        // Each index leads with the column being filtered on and ends with created_at or status. A
        // lookup for one status, target, reporter or staff member can then also be ordered or
        // narrowed by the second column.
        createIndex(connection, "reports", "idx_reports_status_created", "status, created_at");
        createIndex(connection, "reports", "idx_reports_target_created", "target_uuid, created_at");
        createIndex(connection, "reports", "idx_reports_reporter_created", "reporter_uuid, created_at");
        createIndex(connection, "reports", "idx_reports_assigned_status", "assigned_staff_uuid, status");
    }
    private void createIndex(Connection c, String table, String index, String cols) throws SQLException { try (ResultSet r = c.getMetaData().getIndexInfo(null, null, table, false, false)) { while (r.next()) { String n = r.getString("INDEX_NAME"); if (n != null && n.equalsIgnoreCase(index)) return; } } try (Statement s = c.createStatement()) { s.executeUpdate("CREATE INDEX " + index + " ON " + table + "(" + cols + ")"); } }
}
