/*
 * Records and reads, per player UUID, which rules version that player accepted and when, in the
 * rules_acceptance table. find borrows a connection through the database manager's query helper
 * and maps at most one row into a RulesAcceptanceDto. accept goes through the execute helper and
 * writes an upsert, so a later acceptance overwrites the earlier version and timestamp instead of
 * adding a row.
 */
package vrx.nexcore.database.repository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.RulesAcceptanceDto;

public final class RulesRepository {

    private final DatabaseManager database;

    public RulesRepository(DatabaseManager database) {
        this.database = database;
    }

    /**
     * Returns an empty Optional when the player has no row. UUIDs are stored as text, so the
     * lookup binds playerUuid.toString() and the result parses the column back with
     * UUID.fromString.
     */
    public CompletableFuture<Optional<RulesAcceptanceDto>> find(UUID playerUuid) {
        return database.query(connection -> {
            String sql = "SELECT player_uuid, rules_version, accepted_at FROM rules_acceptance WHERE player_uuid=?";
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, playerUuid.toString());
                try (ResultSet result = statement.executeQuery()) {
                    if (!result.next()) return Optional.empty();
                    return Optional.of(new RulesAcceptanceDto(
                            UUID.fromString(result.getString("player_uuid")),
                            result.getString("rules_version"),
                            result.getLong("accepted_at")
                    ));
                }
            }
        });
    }

    /**
     * Both upsert forms replace an existing row only when player_uuid carries a unique or primary
     * key. Any dialect name other than "SQLITE" gets the ON DUPLICATE KEY form.
     */
    public CompletableFuture<Void> accept(UUID playerUuid, String rulesVersion, long acceptedAt) {
        return database.execute(connection -> {
            // Upsert syntax differs between SQLite and MySQL
            String sql = database.dialect().name().equals("SQLITE")
                    ? "INSERT INTO rules_acceptance(player_uuid,rules_version,accepted_at) VALUES(?,?,?) ON CONFLICT(player_uuid) DO UPDATE SET rules_version=excluded.rules_version, accepted_at=excluded.accepted_at"
                    : "INSERT INTO rules_acceptance(player_uuid,rules_version,accepted_at) VALUES(?,?,?) ON DUPLICATE KEY UPDATE rules_version=VALUES(rules_version), accepted_at=VALUES(accepted_at)";
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, playerUuid.toString());
                statement.setString(2, rulesVersion);
                statement.setLong(3, acceptedAt);
                statement.executeUpdate();
            }
            // The lambda must return a value for the Void-typed future, so it returns null.
            return null;
        });
    }
}
