/*
 * Schema step version 24 that adds support-case workflow storage: a metadata table keyed by case
 * type and id, and a table of timestamped notes. apply creates both tables with IF NOT EXISTS and
 * picks the auto-increment id syntax from the dialect. It then adds the notes index through
 * createIndex, which checks the driver's index metadata first, so applying the step again changes
 * nothing.
 */
package vrx.nexcore.database.migration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import vrx.nexcore.database.DatabaseDialect;

public final class SupportWorkflowMigration implements DatabaseMigration {
  @Override public int version() { return 24; }
  @Override public void apply(Connection connection, DatabaseDialect dialect) throws SQLException {
    // SQLite gets INTEGER PRIMARY KEY AUTOINCREMENT; every other dialect gets BIGINT PRIMARY KEY
    // AUTO_INCREMENT.
    String id = dialect == DatabaseDialect.SQLITE ? "INTEGER PRIMARY KEY AUTOINCREMENT" : "BIGINT PRIMARY KEY AUTO_INCREMENT";
    try (Statement statement = connection.createStatement()) {
      // The composite primary key allows only one metadata row per case_type and case_id pair.
      statement.executeUpdate("CREATE TABLE IF NOT EXISTS support_case_meta (case_type VARCHAR(16) NOT NULL, case_id BIGINT NOT NULL, priority VARCHAR(16) NOT NULL DEFAULT 'NORMAL', workflow_status VARCHAR(32) NOT NULL DEFAULT 'OPEN', category VARCHAR(96) NULL, resolution VARCHAR(96) NULL, resolution_note TEXT NULL, notify_reporter INTEGER NOT NULL DEFAULT 1, updated_at BIGINT NOT NULL, PRIMARY KEY(case_type,case_id))");
      statement.executeUpdate("CREATE TABLE IF NOT EXISTS support_case_notes (id " + id + ", case_type VARCHAR(16) NOT NULL, case_id BIGINT NOT NULL, actor_uuid VARCHAR(36) NOT NULL, actor_name VARCHAR(64) NOT NULL, note TEXT NOT NULL, created_at BIGINT NOT NULL)");
    }
    createIndex(connection, "support_case_notes", "idx_support_case_notes_case", "case_type, case_id, created_at");
  }
  // Creates the index only if no index with that name exists on the table yet.
  private void createIndex(Connection connection, String table, String index, String cols) throws SQLException {
    // Passing unique=false asks for every index on the table, not only unique ones.
    try (ResultSet rs = connection.getMetaData().getIndexInfo(null, null, table, false, false)) {
      while (rs.next()) { String name = rs.getString("INDEX_NAME"); if (name != null && name.equalsIgnoreCase(index)) return; }
    }
    try (Statement statement = connection.createStatement()) { statement.executeUpdate("CREATE INDEX " + index + " ON " + table + "(" + cols + ")"); }
  }
}
