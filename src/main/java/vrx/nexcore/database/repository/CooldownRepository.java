/*
 * Stores per-player cooldown expiry timestamps in a cooldowns table keyed by player, cooldown id
 * and scope. Each read, check-and-set or delete runs as one job handed to DatabaseManager, and its
 * result comes back as a CompletableFuture. Timestamps are plain longs compared against a
 * caller-supplied now, and a row counts as active only while expires_at is strictly greater than
 * now. The scope key 'network' is shared: the two finders return network rows alongside, or
 * instead of, a local scope. SQL text branches on a dialect name of "SQLITE"; every other dialect
 * gets MySQL-style syntax.
 */
package vrx.nexcore.database.repository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.CooldownDto;

public final class CooldownRepository {
    private final DatabaseManager database;

    public CooldownRepository(DatabaseManager database) {
        this.database = database;
    }

    /**
     * Returns one player's unexpired cooldowns in either the given local scope or the shared
     * 'network' scope; a row whose expires_at equals now is already excluded.
     */
    public CompletableFuture<List<CooldownDto>> findActive(UUID uuid, String localScope, long now) {
        return database.query(c -> {
            List<CooldownDto> result = new ArrayList<>();
            String sql = "SELECT player_uuid,cooldown_id,scope_key,expires_at FROM cooldowns WHERE player_uuid=? AND expires_at>? AND (scope_key=? OR scope_key='network')";
            try (PreparedStatement p = c.prepareStatement(sql)) {
                p.setString(1, uuid.toString());
                p.setLong(2, now);
                p.setString(3, localScope);
                try (ResultSet r = p.executeQuery()) {
                    while (r.next()) {
                        result.add(new CooldownDto(UUID.fromString(r.getString(1)), r.getString(2), r.getString(3), r.getLong(4)));
                    }
                }
            }
            return result;
        });
    }


    /**
     * The collection is copied first so the bound parameters match the placeholder count. An empty
     * set returns a completed empty list without calling the database, which also keeps the IN
     * clause from being empty.
     */
    public CompletableFuture<List<CooldownDto>> findActiveNetwork(Collection<UUID> uuids, long now) {
        List<UUID> snapshot = List.copyOf(uuids);
        if (snapshot.isEmpty()) return CompletableFuture.completedFuture(List.of());
        return database.query(c -> {
            List<CooldownDto> result = new ArrayList<>();
            // One placeholder per player, so three UUIDs give "?,?,?"; parameter 1 is now, so
            // those UUIDs bind at indexes 2 through 4.
            String placeholders = String.join(",", Collections.nCopies(snapshot.size(), "?"));
            String sql = "SELECT player_uuid,cooldown_id,scope_key,expires_at FROM cooldowns WHERE scope_key='network' AND expires_at>? AND player_uuid IN (" + placeholders + ")";
            try (PreparedStatement p = c.prepareStatement(sql)) {
                p.setLong(1, now);
                int index = 2;
                for (UUID uuid : snapshot) p.setString(index++, uuid.toString());
                try (ResultSet r = p.executeQuery()) {
                    while (r.next()) result.add(new CooldownDto(UUID.fromString(r.getString(1)), r.getString(2), r.getString(3), r.getLong(4)));
                }
            }
            return result;
        });
    }

    /**
     * Yields 0 when no row exists. An expired row still returns its stored past timestamp, so
     * callers must compare the result against now themselves.
     */
    public CompletableFuture<Long> findExpiry(UUID uuid, String id, String scopeKey) {
        return database.query(c -> {
            try (PreparedStatement p = c.prepareStatement("SELECT expires_at FROM cooldowns WHERE player_uuid=? AND cooldown_id=? AND scope_key=?")) {
                p.setString(1, uuid.toString());
                p.setString(2, id);
                p.setString(3, scopeKey);
                try (ResultSet r = p.executeQuery()) { return r.next() ? r.getLong(1) : 0L; }
            }
        });
    }

    /**
     * Check-and-set in one transaction: it reads the current expiry, refuses while that is still
     * in the future, and otherwise writes the new expiry. For example, stored 5000 with now 4000
     * gives false, while stored 4000 with now 4000, or no row at all (current 0), writes expiresAt
     * and gives true.
     */
    public CompletableFuture<Boolean> tryAcquire(UUID uuid, String id, String scopeKey, long expiresAt, long now) {
        return database.execute(c -> {
            // With auto-commit off, the select and the upsert commit together; the finally block
            // restores the connection's previous setting.
            boolean oldAutoCommit = c.getAutoCommit(); c.setAutoCommit(false);
            // Any failure rolls back. SQLExceptions are rethrown unchanged and other exceptions
            // are wrapped in one, so the future always fails with an SQLException.
            try {
                long current = 0L;
                // On non-SQLite databases, FOR UPDATE holds the row until commit, so concurrent
                // acquires of the same key wait for each other.
                String select = database.dialect().name().equals("SQLITE") ? "SELECT expires_at FROM cooldowns WHERE player_uuid=? AND cooldown_id=? AND scope_key=?" : "SELECT expires_at FROM cooldowns WHERE player_uuid=? AND cooldown_id=? AND scope_key=? FOR UPDATE";
                try (PreparedStatement p = c.prepareStatement(select)) {
                    p.setString(1, uuid.toString()); p.setString(2, id); p.setString(3, scopeKey);
                    try (ResultSet r = p.executeQuery()) { if (r.next()) current = r.getLong(1); }
                }
                // The rollback writes nothing, but it ends the transaction and releases any lock
                // taken by the select.
                if (current > now) { c.rollback(); return false; }
                String sql = database.dialect().name().equals("SQLITE") ?
                        "INSERT INTO cooldowns(player_uuid,cooldown_id,scope_key,expires_at,updated_at) VALUES(?,?,?,?,?) ON CONFLICT(player_uuid,cooldown_id,scope_key) DO UPDATE SET expires_at=excluded.expires_at,updated_at=excluded.updated_at" :
                        "INSERT INTO cooldowns(player_uuid,cooldown_id,scope_key,expires_at,updated_at) VALUES(?,?,?,?,?) ON DUPLICATE KEY UPDATE expires_at=VALUES(expires_at),updated_at=VALUES(updated_at)";
                try (PreparedStatement p = c.prepareStatement(sql)) {
                    p.setString(1, uuid.toString()); p.setString(2, id); p.setString(3, scopeKey); p.setLong(4, expiresAt); p.setLong(5, now); p.executeUpdate();
                }
                c.commit(); return true;
            } catch (Exception ex) { c.rollback(); if (ex instanceof SQLException sql) throw sql; throw new SQLException("Cooldown acquire failed", ex); }
            finally { c.setAutoCommit(oldAutoCommit); }
        });
    }

    public CompletableFuture<Void> upsert(CooldownDto dto) {
        return database.execute(c -> {
            String sql = database.dialect().name().equals("SQLITE") ?
                    "INSERT INTO cooldowns(player_uuid,cooldown_id,scope_key,expires_at,updated_at) VALUES(?,?,?,?,?) ON CONFLICT(player_uuid,cooldown_id,scope_key) DO UPDATE SET expires_at=excluded.expires_at,updated_at=excluded.updated_at" :
                    "INSERT INTO cooldowns(player_uuid,cooldown_id,scope_key,expires_at,updated_at) VALUES(?,?,?,?,?) ON DUPLICATE KEY UPDATE expires_at=VALUES(expires_at),updated_at=VALUES(updated_at)";
            // updated_at comes from the system clock at write time, not from the DTO.
            try (PreparedStatement p = c.prepareStatement(sql)) { p.setString(1, dto.playerUuid().toString()); p.setString(2, dto.cooldownId()); p.setString(3, dto.scopeKey()); p.setLong(4, dto.expiresAt()); p.setLong(5, System.currentTimeMillis()); p.executeUpdate(); }
            return null;
        });
    }

    /**
     * Deleting a row that does not exist is not an error; the affected-row count is discarded.
     */
    public CompletableFuture<Void> delete(UUID uuid, String id, String scopeKey) {
        return database.execute(c -> { try (PreparedStatement p=c.prepareStatement("DELETE FROM cooldowns WHERE player_uuid=? AND cooldown_id=? AND scope_key=?")) { p.setString(1, uuid.toString()); p.setString(2, id); p.setString(3, scopeKey); p.executeUpdate(); } return null; });
    }

    /**
     * Returns how many rows were removed across all of the player's cooldown ids and scopes, or 0
     * if there were none.
     */
    public CompletableFuture<Integer> deleteAll(UUID uuid) {
        return database.execute(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "DELETE FROM cooldowns WHERE player_uuid=?")) {
                statement.setString(1, uuid.toString());
                return statement.executeUpdate();
            }
        });
    }

    /**
     * The <= removes exactly the rows the finders already treat as inactive, including a row that
     * expires at now.
     */
    public CompletableFuture<Void> deleteExpired(long now) {
        return database.execute(c -> { try (PreparedStatement p=c.prepareStatement("DELETE FROM cooldowns WHERE expires_at<=?")) { p.setLong(1, now); p.executeUpdate(); } return null; });
    }
}
