/*
 * Schema step version 2 that creates the warps table, keyed by warp name, plus one index on
 * category and one on sort order then name.
 */
package vrx.nexcore.database.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import vrx.nexcore.database.DatabaseDialect;

public final class WarpsMigration implements DatabaseMigration {
  @Override public int version() { return 2; }
  @Override public void apply(Connection connection, DatabaseDialect dialect) throws SQLException {
    try (Statement statement = connection.createStatement()) {
      // cost is DECIMAL(19,2), so amounts keep two fractional digits.
      statement.executeUpdate("CREATE TABLE IF NOT EXISTS warps (name VARCHAR(64) PRIMARY KEY,world VARCHAR(128) NOT NULL,x DOUBLE NOT NULL,y DOUBLE NOT NULL,z DOUBLE NOT NULL,yaw REAL NOT NULL,pitch REAL NOT NULL,category VARCHAR(64) NOT NULL,icon VARCHAR(64) NOT NULL,description VARCHAR(512) NOT NULL,protected BOOLEAN NOT NULL DEFAULT FALSE,cost DECIMAL(19,2) NOT NULL DEFAULT 0,sort_order INTEGER NOT NULL DEFAULT 0,updated_at BIGINT NOT NULL)");
      // A plain CREATE INDEX fails when the index already exists, so each index statement swallows
      // any SQLException and a rerun of this step still succeeds.
      try { statement.executeUpdate("CREATE INDEX idx_warps_category ON warps(category)"); } catch (SQLException ignored) {}
      try { statement.executeUpdate("CREATE INDEX idx_warps_order ON warps(sort_order,name)"); } catch (SQLException ignored) {}
    }
  }
}
