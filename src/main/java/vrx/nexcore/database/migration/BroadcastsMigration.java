/*
 * Creates the network_broadcasts table at schema version 12. Each row records the sending server
 * and instance, an output type and the message, with an optional subtitle, world and sound, and a
 * duration in milliseconds that defaults to 0.
 */
package vrx.nexcore.database.migration;

import java.sql.Connection;
import java.sql.SQLException;

import vrx.nexcore.database.DatabaseDialect;

/** Schema version 12: broadcasts shared across a network. */
public final class BroadcastsMigration implements DatabaseMigration {
    @Override
    public int version() {
        return 12;
    }

    @Override
    public void apply(Connection connection, DatabaseDialect dialect) throws SQLException {
        MigrationSupport.execute(connection,
                "CREATE TABLE IF NOT EXISTS network_broadcasts (id " + dialect.autoIncrementPrimaryKey() + ",source_server VARCHAR(64) NOT NULL,source_instance VARCHAR(64) NOT NULL,output_type VARCHAR(16) NOT NULL,message TEXT NOT NULL,subtitle TEXT NULL,world_name VARCHAR(128) NULL,sound VARCHAR(128) NULL,duration_ms BIGINT NOT NULL DEFAULT 0,created_at BIGINT NOT NULL)");
        // Lets queries filtered or ordered by creation time use an index instead of a full scan.
        MigrationSupport.createIndex(connection, "network_broadcasts", "idx_network_broadcasts_created", "created_at");
    }
}
