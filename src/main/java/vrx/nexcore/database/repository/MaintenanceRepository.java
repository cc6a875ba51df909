/*
 * Reads and writes maintenance flags, one maintenance_state row per scope key, through the
 * DatabaseManager's query and execute callbacks. findScopes loads the local and network scopes in
 * one query, and upsert writes a state by updating its row and inserting one only when no row
 * matched. A null startsAt is stored as SQL NULL and read back as null.
 */
package vrx.nexcore.database.repository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.MaintenanceStateDto;

public final class MaintenanceRepository {
    private final DatabaseManager database;

    public MaintenanceRepository(DatabaseManager database) { this.database = database; }

    public CompletableFuture<Map<String, MaintenanceStateDto>> findScopes(String localScope, String networkScope) {
        return database.query(connection -> {
            Map<String, MaintenanceStateDto> result = new HashMap<>();
            // Only scopes that have a row appear in the returned map, keyed by scope_key; if both
            // arguments are equal the map holds at most one entry, and an empty map means neither
            // scope is stored.
            try (PreparedStatement statement = connection.prepareStatement("SELECT scope_key,enabled,starts_at,motd,updated_at,source_server FROM maintenance_state WHERE scope_key IN (?,?)")) {
                statement.setString(1, localScope); statement.setString(2, networkScope);
                try (ResultSet rs = statement.executeQuery()) { while (rs.next()) { MaintenanceStateDto state = read(rs); result.put(state.scopeKey(), state); } }
            }
            return result;
        });
    }

    public CompletableFuture<Void> upsert(MaintenanceStateDto state) {
        return database.execute(connection -> {
            int updated;
            try (PreparedStatement statement = connection.prepareStatement("UPDATE maintenance_state SET enabled=?,starts_at=?,motd=?,updated_at=?,source_server=? WHERE scope_key=?")) {
                bindMutable(statement, state); statement.setString(6, state.scopeKey()); updated = statement.executeUpdate();
            }
            // An update count of 0 means no row has this scope_key yet, so the same values are
            // inserted with the key bound first.
            if (updated == 0) try (PreparedStatement statement = connection.prepareStatement("INSERT INTO maintenance_state(scope_key,enabled,starts_at,motd,updated_at,source_server) VALUES(?,?,?,?,?,?)")) {
                statement.setString(1, state.scopeKey()); statement.setBoolean(2, state.enabled());
                if (state.startsAt() == null) statement.setNull(3, Types.BIGINT); else statement.setLong(3, state.startsAt());
                statement.setString(4, state.motd()); statement.setLong(5, state.updatedAt()); statement.setString(6, state.sourceServer());
                statement.executeUpdate();
            }
            return null;
        });
    }

    /**
     * Binds parameters 1 to 5 in the UPDATE's column order, leaving 6 for the scope key; a null
     * startsAt becomes a BIGINT NULL.
     */
    private void bindMutable(PreparedStatement statement, MaintenanceStateDto state) throws SQLException {
        statement.setBoolean(1, state.enabled());
        if (state.startsAt() == null) statement.setNull(2, Types.BIGINT); else statement.setLong(2, state.startsAt());
        statement.setString(3, state.motd()); statement.setLong(4, state.updatedAt()); statement.setString(5, state.sourceServer());
    }

    private MaintenanceStateDto read(ResultSet rs) throws SQLException {
        // getLong returns 0 for SQL NULL, so wasNull tells a missing start time apart from a real
        // 0.
        long starts = rs.getLong("starts_at"); Long startsAt = rs.wasNull() ? null : starts;
        return new MaintenanceStateDto(rs.getString("scope_key"), rs.getBoolean("enabled"), startsAt, rs.getString("motd"), rs.getLong("updated_at"), rs.getString("source_server"));
    }
}
