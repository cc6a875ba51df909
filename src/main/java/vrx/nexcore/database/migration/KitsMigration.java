/*
 * Creates kits and kit_claims at schema version 6. Each kit stores its items as a binary blob,
 * together with cooldown and flag columns. Claims track the last claim time and a running count
 * for each player and kit.
 */
package vrx.nexcore.database.migration;

import java.sql.Connection;
import java.sql.SQLException;

import vrx.nexcore.database.DatabaseDialect;

/** Schema version 6: kits and per-player kit claims. */
public final class KitsMigration implements DatabaseMigration {
    @Override
    public int version() {
        return 6;
    }

    @Override
    public void apply(Connection connection, DatabaseDialect dialect) throws SQLException {
        // LONGBLOB is a MySQL type name. SQLite accepts any declared type name, so the same
        // statement also runs there.
        MigrationSupport.execute(connection,
                "CREATE TABLE IF NOT EXISTS kits (name VARCHAR(64) PRIMARY KEY,items LONGBLOB NOT NULL,icon VARCHAR(64) NOT NULL,cooldown_ms BIGINT NOT NULL DEFAULT 0,one_time BOOLEAN NOT NULL DEFAULT FALSE,first_join BOOLEAN NOT NULL DEFAULT FALSE,permission_required BOOLEAN NOT NULL DEFAULT FALSE,created_at BIGINT NOT NULL,updated_at BIGINT NOT NULL)",
                "CREATE TABLE IF NOT EXISTS kit_claims (player_uuid VARCHAR(36) NOT NULL,kit_name VARCHAR(64) NOT NULL,last_claimed_at BIGINT NOT NULL,claim_count INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(player_uuid,kit_name))");
        // The kit_claims primary key leads with player_uuid, so this index serves queries by kit
        // name alone.
        MigrationSupport.createIndex(connection, "kit_claims", "idx_kit_claims_kit", "kit_name");
    }
}
