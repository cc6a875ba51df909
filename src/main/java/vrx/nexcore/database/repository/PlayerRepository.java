/*
 * Reads and writes rows of the players table, turning each result row into a PlayerDto and
 * returning every result as a CompletableFuture from DatabaseManager. Lookups go through
 * database.query and writes through database.execute. The upsert SQL comes from the manager's
 * dialect, and bind fills its placeholders in a fixed order. When the search text is blank, search
 * hands off to findRecent. List results come back as unmodifiable copies.
 */
package vrx.nexcore.database.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.PlayerDto;

public final class PlayerRepository {
    private final DatabaseManager database;

    public PlayerRepository(DatabaseManager database) {
        this.database = database;
    }

    /**
     * Matches the stored uuid text exactly against UUID.toString(), and yields an empty Optional
     * when no row exists.
     */
    public CompletableFuture<Optional<PlayerDto>> findByUuid(UUID uuid) {
        String value = uuid.toString();
        return database.query(c -> {
            try (PreparedStatement p = c.prepareStatement("SELECT uuid,name,first_seen,last_seen FROM players WHERE uuid=?")) {
                p.setString(1, value);
                try (ResultSet r = p.executeQuery()) {
                    if (!r.next()) return Optional.empty();
                    return Optional.of(new PlayerDto(UUID.fromString(r.getString("uuid")), r.getString("name"), r.getLong("first_seen"), r.getLong("last_seen")));
                }
            }
        });
    }

    /**
     * A null name is treated as an empty string and surrounding spaces are trimmed. The match
     * ignores case on both sides. When several rows share a name, ORDER BY last_seen DESC LIMIT 1
     * returns only the most recently seen one.
     */
    public CompletableFuture<Optional<PlayerDto>> findByName(String name) {
        String value = name == null ? "" : name.trim();
        return database.query(c -> {
            try (PreparedStatement p = c.prepareStatement("SELECT uuid,name,first_seen,last_seen FROM players WHERE LOWER(name)=LOWER(?) ORDER BY last_seen DESC LIMIT 1")) {
                p.setString(1, value);
                try (ResultSet r = p.executeQuery()) {
                    if (!r.next()) return Optional.empty();
                    return Optional.of(new PlayerDto(UUID.fromString(r.getString("uuid")), r.getString("name"), r.getLong("first_seen"), r.getLong("last_seen")));
                }
            }
        });
    }

    public CompletableFuture<List<PlayerDto>> search(String query, int limit) {
        String value = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        // Clamps the limit to 1..50, so a limit of 0 becomes 1 and a limit of 100 becomes 50.
        int safeLimit = Math.max(1, Math.min(50, limit));
        // A blank query returns the most recent players instead of matching every row through an
        // empty pattern.
        if (value.isBlank()) return findRecent(safeLimit, 0);
        return database.query(c -> {
            List<PlayerDto> out = new ArrayList<>();
            try (PreparedStatement p = c.prepareStatement("SELECT uuid,name,first_seen,last_seen FROM players WHERE LOWER(name) LIKE ? OR LOWER(uuid) LIKE ? ORDER BY last_seen DESC LIMIT ?")) {
                // The text is wrapped in % on both sides, so it matches anywhere in the name or
                // uuid. For example, "  Steve " becomes "%steve%". Both columns are lowercased in
                // SQL to match the lowercased input.
                String pattern = "%" + value + "%";
                p.setString(1, pattern);
                p.setString(2, pattern);
                p.setInt(3, safeLimit);
                try (ResultSet r = p.executeQuery()) {
                    while (r.next()) out.add(new PlayerDto(UUID.fromString(r.getString("uuid")), r.getString("name"), r.getLong("first_seen"), r.getLong("last_seen")));
                }
            }
            return List.copyOf(out);
        });
    }

    public CompletableFuture<List<PlayerDto>> findRecent(int limit, int offset) {
        // Clamps the page size to 1..200 and the offset to at least 0. For example, limit 500 with
        // offset -5 runs as LIMIT 200 OFFSET 0.
        int safeLimit = Math.max(1, Math.min(200, limit));
        int safeOffset = Math.max(0, offset);
        return database.query(c -> {
            List<PlayerDto> out = new ArrayList<>();
            try (PreparedStatement p = c.prepareStatement("SELECT uuid,name,first_seen,last_seen FROM players ORDER BY last_seen DESC LIMIT ? OFFSET ?")) {
                p.setInt(1, safeLimit);
                p.setInt(2, safeOffset);
                try (ResultSet r = p.executeQuery()) {
                    while (r.next()) out.add(new PlayerDto(UUID.fromString(r.getString("uuid")), r.getString("name"), r.getLong("first_seen"), r.getLong("last_seen")));
                }
            }
            return List.copyOf(out);
        });
    }

    /**
     * Writes a single player through the dialect's upsert statement, by way of upsertSync.
     */
    public CompletableFuture<Void> upsert(PlayerDto player) {
        return database.execute(c -> {
            upsertSync(c, player);
            return null;
        });
    }

    public CompletableFuture<Void> upsertAll(Collection<PlayerDto> players) {
        // Copies the collection before the deferred work runs, so later changes by the caller
        // don't alter what gets written. List.copyOf rejects null elements.
        List<PlayerDto> snapshot = List.copyOf(players);
        return database.execute(c -> {
            try (PreparedStatement p = c.prepareStatement(database.dialect().upsertPlayerSql())) {
                // Every player is bound into one statement and sent as a single batch.
                for (PlayerDto player : snapshot) { bind(p, player); p.addBatch(); }
                p.executeBatch();
            }
            return null;
        });
    }

    private void upsertSync(Connection c, PlayerDto player) throws SQLException {
        try (PreparedStatement p = c.prepareStatement(database.dialect().upsertPlayerSql())) {
            bind(p, player);
            p.executeUpdate();
        }
    }

    /**
     * Binds uuid, name, first_seen and last_seen to placeholders 1 to 4. The dialect's upsert SQL
     * must list its parameters in this order.
     */
    private void bind(PreparedStatement p, PlayerDto v) throws SQLException {
        p.setString(1, v.uuid().toString());
        p.setString(2, v.name());
        p.setLong(3, v.firstSeen());
        p.setLong(4, v.lastSeen());
    }
}
