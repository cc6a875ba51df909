/*
 * Schema step numbered 3 that creates spawn_locations and tries to add an index on world. The
 * table holds one row per scope key with a world name, coordinates and facing angles.
 */
package vrx.nexcore.database.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import vrx.nexcore.database.DatabaseDialect;

public final class SpawnMigration implements DatabaseMigration {
    @Override public int version() { return 3; }
    @Override public void apply(Connection connection, DatabaseDialect dialect) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS spawn_locations (scope_key VARCHAR(160) PRIMARY KEY,world VARCHAR(128) NOT NULL,x DOUBLE NOT NULL,y DOUBLE NOT NULL,z DOUBLE NOT NULL,yaw REAL NOT NULL,pitch REAL NOT NULL,updated_at BIGINT NOT NULL)");
            // Failures creating the index are ignored
            try { statement.executeUpdate("CREATE INDEX idx_spawn_locations_world ON spawn_locations(world)"); } catch (SQLException ignored) {}
        }
    }
}
