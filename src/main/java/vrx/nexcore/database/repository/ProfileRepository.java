/*
 * Stores per-player profile rows in player_profiles and warning rows in player_warnings. A profile
 * row holds playtime, custom status, current server, an AFK flag, three visibility flags and
 * updated_at. Each public method returns a CompletableFuture built from a DatabaseManager query or
 * execute callback that receives a Connection. Most profile writers first call ensureRow so their
 * UPDATE has a row to hit, then change only their own columns plus updated_at. The change listener
 * runs after privacy, status and AFK writes, but not after presence or playtime writes. Warnings
 * are never deleted here: deactivation sets active to 0, so warning history still returns them.
 */
package vrx.nexcore.database.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.PlayerProfileDto;
import vrx.nexcore.database.dto.ProfilePrivacyDto;
import vrx.nexcore.database.dto.WarningDto;

public final class ProfileRepository {
    private final DatabaseManager database;
    /**
     * Called with the player's UUID after setPrivacy, setStatus or setAfk completes normally. It
     * is volatile so a listener swapped in on one thread is seen by callbacks that run on another.
     * The no-op default means the thenRun steps never need a null check.
     */
    private volatile Consumer<UUID> changeListener = ignored -> {};

    public ProfileRepository(DatabaseManager database) {
        this.database = database;
    }

    /**
     * Passing null restores the no-op listener instead of storing null, so the thenRun callbacks
     * cannot throw a NullPointerException.
     */
    public void setChangeListener(Consumer<UUID> listener) {
        changeListener = listener == null ? ignored -> {} : listener;
    }

    public CompletableFuture<Optional<PlayerProfileDto>> find(UUID playerUuid) {
        // This is a pure read that never calls ensureRow, so an unknown player yields an empty
        // Optional and no row is created.
        return database.query(connection -> findSync(connection, playerUuid));
    }

    /**
     * Reads first and inserts defaults only when the row is missing, then reads again so the
     * returned DTO holds the stored values. If the re-read still finds nothing, a DTO is built in
     * memory with the same defaults ensureRow inserts: zero playtime, no status or server, not
     * AFK, all three flags visible.
     */
    public CompletableFuture<PlayerProfileDto> getOrCreate(UUID playerUuid, long now) {
        return database.execute(connection -> {
            Optional<PlayerProfileDto> existing = findSync(connection, playerUuid);
            if (existing.isPresent()) return existing.get();
            ensureRow(connection, playerUuid, now);
            return findSync(connection, playerUuid).orElse(new PlayerProfileDto(playerUuid, 0, null, null, false, true, true, true, now));
        });
    }

    /**
     * Goes through getOrCreate, so asking for an unseen player's privacy inserts a default profile
     * row as a side effect.
     */
    public CompletableFuture<ProfilePrivacyDto> privacy(UUID playerUuid, long now) {
        return getOrCreate(playerUuid, now).thenApply(profile -> new ProfilePrivacyDto(playerUuid, profile.balanceVisible(), profile.playtimeVisible(), profile.homesVisible()));
    }

    public CompletableFuture<Void> setPrivacy(UUID playerUuid, boolean balance, boolean playtime, boolean homes, long now) {
        // All three flags are overwritten together, so a caller changing one flag must pass the
        // current values of the other two. The listener runs only on success, because thenRun is
        // skipped when the future completes exceptionally.
        return database.execute(connection -> {
            ensureRow(connection, playerUuid, now);
            try (PreparedStatement statement = connection.prepareStatement("UPDATE player_profiles SET balance_visible=?,playtime_visible=?,homes_visible=?,updated_at=? WHERE player_uuid=?")) {
                // Flags are stored as 1 or 0, which findSync decodes with != 0.
                statement.setInt(1, balance ? 1 : 0);
                statement.setInt(2, playtime ? 1 : 0);
                statement.setInt(3, homes ? 1 : 0);
                statement.setLong(4, now);
                statement.setString(5, playerUuid.toString());
                statement.executeUpdate();
            }
            // The null return satisfies the callback's result type for a Void future.
            return null;
        }).thenRun(() -> changeListener.accept(playerUuid));
    }

    public CompletableFuture<Void> addPlaytime(UUID playerUuid, long deltaMillis, @SuppressWarnings("unused") String serverId, long now) {
        // Negative deltas are clamped to zero, so playtime never decreases; for example -500 adds
        // 0.
        long delta = Math.max(0, deltaMillis);
        return database.execute(connection -> {
            ensureRow(connection, playerUuid, now);
            // The increment happens inside SQL (playtime_ms=playtime_ms+?), so no value is read
            // into Java and written back.
            try (PreparedStatement statement = connection.prepareStatement("UPDATE player_profiles SET playtime_ms=playtime_ms+?,updated_at=? WHERE player_uuid=?")) {
                statement.setLong(1, delta);
                statement.setLong(2, now);
                statement.setString(3, playerUuid.toString());
                statement.executeUpdate();
            }
            return null;
        });
    }

    public CompletableFuture<Void> addPlaytimeBatch(Map<UUID, Long> deltasMillis, @SuppressWarnings("unused") String serverId, long now) {
        // The map is copied on the caller's thread, so later changes to the caller's map don't
        // affect what the async callback writes. LinkedHashMap keeps the caller's iteration order.
        // A null map fails here, before any database work.
        Map<UUID, Long> snapshot = new LinkedHashMap<>(deltasMillis);
        return database.execute(connection -> {
            // Each entry gets its own ensureRow and its own prepared UPDATE in turn. A null delta
            // value throws when Math.max unboxes it, and entries already written stay written
            // unless execute undoes them.
            for (Map.Entry<UUID, Long> entry : snapshot.entrySet()) {
                ensureRow(connection, entry.getKey(), now);
                try (PreparedStatement statement = connection.prepareStatement("UPDATE player_profiles SET playtime_ms=playtime_ms+?,updated_at=? WHERE player_uuid=?")) {
                    statement.setLong(1, Math.max(0, entry.getValue()));
                    statement.setLong(2, now);
                    statement.setString(3, entry.getKey().toString());
                    statement.executeUpdate();
                }
            }
            return null;
        });
    }

    /**
     * For each player, adds pending playtime and then clears presence only where the row still
     * names serverId. A player who already moved elsewhere keeps that presence. Example: the row
     * says "lobby" and serverId is "survival", so playtime is added but current_server and afk are
     * left alone.
     */
    public CompletableFuture<Void> flushAndClearPresence(Map<UUID, Long> deltasMillis, String serverId, long now) {
        Map<UUID, Long> snapshot = new LinkedHashMap<>(deltasMillis);
        return database.execute(connection -> {
            for (Map.Entry<UUID, Long> entry : snapshot.entrySet()) {
                ensureRow(connection, entry.getKey(), now);
                try (PreparedStatement statement = connection.prepareStatement("UPDATE player_profiles SET playtime_ms=playtime_ms+?,updated_at=? WHERE player_uuid=?")) {
                    statement.setLong(1, Math.max(0, entry.getValue()));
                    statement.setLong(2, now);
                    statement.setString(3, entry.getKey().toString());
                    statement.executeUpdate();
                }
                // Resets afk to 0 together with current_server, so a cleared presence never leaves
                // a stale AFK flag.
                try (PreparedStatement statement = connection.prepareStatement("UPDATE player_profiles SET current_server=NULL,afk=0,updated_at=? WHERE player_uuid=? AND current_server=?")) {
                    statement.setLong(1, now);
                    statement.setString(2, entry.getKey().toString());
                    statement.setString(3, serverId);
                    statement.executeUpdate();
                }
            }
            return null;
        });
    }

    public CompletableFuture<Void> setPresence(UUID playerUuid, String serverId, boolean afk, long now) {
        return database.execute(connection -> {
            ensureRow(connection, playerUuid, now);
            // Overwrites current_server and afk unconditionally, whatever server the row named
            // before. The change listener is not notified.
            try (PreparedStatement statement = connection.prepareStatement("UPDATE player_profiles SET current_server=?,afk=?,updated_at=? WHERE player_uuid=?")) {
                statement.setString(1, serverId);
                statement.setInt(2, afk ? 1 : 0);
                statement.setLong(3, now);
                statement.setString(4, playerUuid.toString());
                statement.executeUpdate();
            }
            return null;
        });
    }

    public CompletableFuture<Void> clearPresence(UUID playerUuid, String serverId, long now) {
        return database.execute(connection -> {
            // There is no ensureRow here, so a missing row simply matches nothing. Because the
            // match is on current_server=?, a null serverId matches no row under SQL NULL
            // comparison.
            try (PreparedStatement statement = connection.prepareStatement("UPDATE player_profiles SET current_server=NULL,afk=0,updated_at=? WHERE player_uuid=? AND current_server=?")) {
                statement.setLong(1, now);
                statement.setString(2, playerUuid.toString());
                statement.setString(3, serverId);
                statement.executeUpdate();
            }
            return null;
        });
    }

    public CompletableFuture<Void> setStatus(UUID playerUuid, String status, long now) {
        // Computed before the async callback. Null or blank input is stored as NULL; other text is
        // trimmed. For example "  busy " becomes "busy" and "   " becomes NULL.
        String safe = status == null || status.isBlank() ? null : status.trim();
        return database.execute(connection -> {
            ensureRow(connection, playerUuid, now);
            try (PreparedStatement statement = connection.prepareStatement("UPDATE player_profiles SET custom_status=?,updated_at=? WHERE player_uuid=?")) {
                statement.setString(1, safe);
                statement.setLong(2, now);
                statement.setString(3, playerUuid.toString());
                statement.executeUpdate();
            }
            return null;
        }).thenRun(() -> changeListener.accept(playerUuid));
    }

    public CompletableFuture<Void> setAfk(UUID playerUuid, boolean afk, long now) {
        return database.execute(connection -> {
            ensureRow(connection, playerUuid, now);
            // Touches only afk and updated_at, so current_server is kept.
            try (PreparedStatement statement = connection.prepareStatement("UPDATE player_profiles SET afk=?,updated_at=? WHERE player_uuid=?")) {
                statement.setInt(1, afk ? 1 : 0);
                statement.setLong(2, now);
                statement.setString(3, playerUuid.toString());
                statement.executeUpdate();
            }
            return null;
        }).thenRun(() -> changeListener.accept(playerUuid));
    }

    public CompletableFuture<Void> addWarning(UUID playerUuid, UUID authorUuid, String authorName, String reason, long now) {
        return database.execute(connection -> {
            // Inserts the warning as active. No profile row is required, because ensureRow is not
            // called.
            try (PreparedStatement statement = connection.prepareStatement("INSERT INTO player_warnings(player_uuid,author_uuid,author_name,reason,active,created_at) VALUES(?,?,?,?,1,?)")) {
                statement.setString(1, playerUuid.toString());
                // A null authorUuid is stored as SQL NULL; listWarnings maps it back to null.
                statement.setString(2, authorUuid == null ? null : authorUuid.toString());
                statement.setString(3, authorName);
                statement.setString(4, reason);
                statement.setLong(5, now);
                statement.executeUpdate();
            }
            return null;
        });
    }

    public CompletableFuture<WarningDto> addWarningEntry(UUID playerUuid, UUID authorUuid, String authorName, String reason, long now) {
        return database.execute(connection -> {
            // Same insert as addWarning, but it also requests generated keys so the new row id can
            // be returned.
            try (PreparedStatement statement = connection.prepareStatement("INSERT INTO player_warnings(player_uuid,author_uuid,author_name,reason,active,created_at) VALUES(?,?,?,?,1,?)", Statement.RETURN_GENERATED_KEYS)) {
                statement.setString(1, playerUuid.toString());
                statement.setString(2, authorUuid == null ? null : authorUuid.toString());
                statement.setString(3, authorName);
                statement.setString(4, reason);
                statement.setLong(5, now);
                statement.executeUpdate();
                // Stays -1 if the driver returns no generated key. The DTO is built from the
                // arguments, not re-read from the table.
                long id = -1;
                try (ResultSet result = statement.getGeneratedKeys()) {
                    if (result.next()) id = result.getLong(1);
                }
                return new WarningDto(id, playerUuid, authorUuid, authorName, reason, true, now);
            }
        });
    }

    public CompletableFuture<Boolean> deactivateWarning(UUID playerUuid, long warningId) {
        return database.execute(connection -> {
            // Deactivates only a warning that belongs to this player and is still active. The
            // result is false for an unknown id, another player's warning or a warning that is
            // already inactive.
            try (PreparedStatement statement = connection.prepareStatement("UPDATE player_warnings SET active=0 WHERE player_uuid=? AND id=? AND active=1")) {
                statement.setString(1, playerUuid.toString());
                statement.setLong(2, warningId);
                return statement.executeUpdate() > 0;
            }
        });
    }

    public CompletableFuture<List<WarningDto>> listActiveWarnings(UUID playerUuid) {
        // Active warnings are capped at the 200 newest.
        return listWarnings(playerUuid, true, 200);
    }

    public CompletableFuture<List<WarningDto>> warningHistory(UUID playerUuid, int limit) {
        return listWarnings(playerUuid, false, limit);
    }

    private CompletableFuture<List<WarningDto>> listWarnings(UUID playerUuid, boolean activeOnly, int limit) {
        return database.query(connection -> {
            List<WarningDto> out = new ArrayList<>();
            // activeOnly appends the active=1 filter. Rows come newest first, and warnings with
            // equal created_at have no defined relative order. The limit is bound as a parameter
            // rather than concatenated into the SQL.
            String sql = "SELECT id,player_uuid,author_uuid,author_name,reason,active,created_at FROM player_warnings WHERE player_uuid=?"
                    + (activeOnly ? " AND active=1" : "") + " ORDER BY created_at DESC LIMIT ?";
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, playerUuid.toString());
                statement.setInt(2, limit);
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        String author = result.getString("author_uuid");
                        out.add(new WarningDto(result.getLong("id"), UUID.fromString(result.getString("player_uuid")),
                                author == null ? null : UUID.fromString(author), result.getString("author_name"),
                                result.getString("reason"), result.getInt("active") != 0, result.getLong("created_at")));
                    }
                }
            }
            return out;
        });
    }

    public CompletableFuture<Integer> clearWarnings(UUID playerUuid) {
        return database.execute(connection -> {
            // Returns the number of warnings switched off, which is 0 when none were active.
            try (PreparedStatement statement = connection.prepareStatement("UPDATE player_warnings SET active=0 WHERE player_uuid=? AND active=1")) {
                statement.setString(1, playerUuid.toString());
                return statement.executeUpdate();
            }
        });
    }

    public CompletableFuture<Integer> countActiveWarnings(UUID playerUuid) {
        return database.query(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM player_warnings WHERE player_uuid=? AND active=1")) {
                statement.setString(1, playerUuid.toString());
                try (ResultSet result = statement.executeQuery()) {
                    // COUNT(*) yields exactly one row, so the 0 fallback covers only a result set
                    // with no rows.
                    return result.next() ? result.getInt(1) : 0;
                }
            }
        });
    }

    /**
     * Inserts a default row only if none exists for the player; an existing row, including its
     * updated_at, is left unchanged. A dialect named "SQLITE" uses ON CONFLICT DO NOTHING, and
     * every other dialect uses INSERT IGNORE. Both forms depend on player_uuid being a unique key.
     */
    private void ensureRow(Connection connection, UUID playerUuid, long now) throws SQLException {
        String sql = database.dialect().name().equals("SQLITE")
                ? "INSERT INTO player_profiles(player_uuid,playtime_ms,custom_status,current_server,afk,balance_visible,playtime_visible,homes_visible,updated_at) VALUES(?,0,NULL,NULL,0,1,1,1,?) ON CONFLICT(player_uuid) DO NOTHING"
                : "INSERT IGNORE INTO player_profiles(player_uuid,playtime_ms,custom_status,current_server,afk,balance_visible,playtime_visible,homes_visible,updated_at) VALUES(?,0,NULL,NULL,0,1,1,1,?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerUuid.toString());
            statement.setLong(2, now);
            statement.executeUpdate();
        }
    }

    /**
     * Runs on the caller's connection, so getOrCreate reads back the row its own ensureRow just
     * inserted. Integer flag columns become booleans with != 0.
     */
    private Optional<PlayerProfileDto> findSync(Connection connection, UUID playerUuid) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT player_uuid,playtime_ms,custom_status,current_server,afk,balance_visible,playtime_visible,homes_visible,updated_at FROM player_profiles WHERE player_uuid=?")) {
            statement.setString(1, playerUuid.toString());
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) return Optional.empty();
                return Optional.of(new PlayerProfileDto(UUID.fromString(result.getString("player_uuid")), result.getLong("playtime_ms"),
                        result.getString("custom_status"), result.getString("current_server"), result.getInt("afk") != 0,
                        result.getInt("balance_visible") != 0, result.getInt("playtime_visible") != 0, result.getInt("homes_visible") != 0,
                        result.getLong("updated_at")));
            }
        }
    }
}
