/*
 * Keeps each player's accumulated active play time and their milestone claim records in two
 * tables, with every public method returning a CompletableFuture from the DatabaseManager's query
 * or execute helpers. Time is added through an upsert whose SQL depends on the dialect, so the
 * first delta creates the row and later deltas add to it. A claim runs as one manual transaction:
 * it reads active time, finds the last claimed occurrence, computes the threshold, inserts the
 * next occurrence, then commits or rolls back. claimState and unclaim read and delete the same
 * claim rows.
 */
package vrx.nexcore.database.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import vrx.nexcore.database.DatabaseDialect;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.PlaytimeRewardClaimResult;
import vrx.nexcore.database.dto.PlaytimeRewardProgressDto;

public final class PlaytimeRewardsRepository {
    private final DatabaseManager database;

    public PlaytimeRewardsRepository(DatabaseManager database) { this.database = database; }

    /**
     * Returns zero active time and zero updated_at when the player has no progress row yet.
     */
    public CompletableFuture<PlaytimeRewardProgressDto> progress(UUID uuid) {
        return database.query(connection -> {
            try (PreparedStatement ps = connection.prepareStatement("SELECT active_ms,updated_at FROM playtime_reward_progress WHERE player_uuid=?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) return new PlaytimeRewardProgressDto(uuid, rs.getLong(1), rs.getLong(2));
                }
            }
            return new PlaytimeRewardProgressDto(uuid, 0L, 0L);
        });
    }

    /**
     * Maps each milestone the player has claimed to its highest occurrence number. Unclaimed
     * milestones are absent, and the returned map is unmodifiable.
     */
    public CompletableFuture<Map<String, Integer>> claimState(UUID uuid) {
        return database.query(connection -> {
            Map<String, Integer> state = new LinkedHashMap<>();
            try (PreparedStatement ps = connection.prepareStatement("SELECT milestone_id,MAX(occurrence) FROM playtime_reward_claims WHERE player_uuid=? GROUP BY milestone_id")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) { while (rs.next()) state.put(rs.getString(1), rs.getInt(2)); }
            }
            return Map.copyOf(state);
        });
    }

    public CompletableFuture<Void> addActiveTime(UUID uuid, long deltaMillis, long now) {
        // A zero or negative delta skips the database and returns an already completed future.
        if (deltaMillis <= 0L) return CompletableFuture.completedFuture(null);
        return database.execute(connection -> { upsertDelta(connection, uuid, deltaMillis, now); return null; });
    }

    public CompletableFuture<Void> addActiveTimeBatch(Map<UUID, Long> deltas, long now) {
        // Copied on the calling thread before the async work, so later changes to the caller's map
        // do not change what is written. All upserts share one connection inside a single execute
        // call.
        Map<UUID, Long> snapshot = new LinkedHashMap<>(deltas);
        if (snapshot.isEmpty()) return CompletableFuture.completedFuture(null);
        return database.execute(connection -> {
            for (Map.Entry<UUID, Long> entry : snapshot.entrySet()) {
                if (entry.getValue() > 0L) upsertDelta(connection, entry.getKey(), entry.getValue(), now);
            }
            return null;
        });
    }

    public CompletableFuture<PlaytimeRewardClaimResult> claim(UUID uuid, String milestoneId, long requiredMillis, long repeatMillis, long now) {
        return database.execute(connection -> claimSync(connection, uuid, milestoneId, requiredMillis, repeatMillis, now));
    }

    /**
     * Deleting the highest occurrence lowers the MAX that claimSync reads, so that occurrence can
     * be claimed again. Deleting a lower one leaves the next occurrence unchanged.
     */
    public CompletableFuture<Void> unclaim(UUID uuid, String milestoneId, int occurrence) {
        return database.execute(connection -> {
            try (PreparedStatement ps = connection.prepareStatement("DELETE FROM playtime_reward_claims WHERE player_uuid=? AND milestone_id=? AND occurrence=?")) {
                ps.setString(1, uuid.toString());
                ps.setString(2, milestoneId);
                ps.setInt(3, occurrence);
                ps.executeUpdate();
            }
            return null;
        });
    }

    private PlaytimeRewardClaimResult claimSync(Connection connection, UUID uuid, String milestoneId, long requiredMillis, long repeatMillis, long now) throws SQLException {
        // Auto-commit is saved here and restored in the finally block, so the connection goes back
        // to the mode it came in.
        boolean oldAutoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try {
            long active = readActiveForUpdate(connection, uuid);
            // -1 when nothing is claimed, which makes the first claim occurrence 0.
            int last = readLastOccurrence(connection, uuid, milestoneId).orElse(-1);
            int next = last + 1;
            // With no repeat interval, only occurrence 0 exists, so any later claim is reported
            // unavailable along with the occurrence it would have been.
            if (repeatMillis <= 0L && next > 0) {
                connection.rollback();
                return PlaytimeRewardClaimResult.unavailable(active, requiredMillis, next);
            }
            long required;
            try {
                // Threshold grows by one repeat interval per occurrence. For example, required
                // 3,600,000 plus repeat 1,800,000 times next 2 gives 7,200,000. On overflow it is
                // clamped to Long.MAX_VALUE, which no stored total can exceed.
                required = Math.addExact(requiredMillis, Math.multiplyExact(Math.max(0L, repeatMillis), next));
            } catch (ArithmeticException overflow) {
                required = Long.MAX_VALUE;
            }
            if (active < required) {
                connection.rollback();
                return PlaytimeRewardClaimResult.unavailable(active, required, next);
            }
            // Any SQLException from this insert is rolled back and returned as unavailable instead
            // of thrown.
            try (PreparedStatement ps = connection.prepareStatement("INSERT INTO playtime_reward_claims(player_uuid,milestone_id,occurrence,claimed_at) VALUES(?,?,?,?)")) {
                ps.setString(1, uuid.toString());
                ps.setString(2, milestoneId);
                ps.setInt(3, next);
                ps.setLong(4, now);
                ps.executeUpdate();
            } catch (SQLException duplicate) {
                connection.rollback();
                return PlaytimeRewardClaimResult.unavailable(active, required, next);
            }
            connection.commit();
            return new PlaytimeRewardClaimResult(true, next, active, required);
        } finally {
            // Failures while restoring auto-commit are swallowed so they cannot replace the result
            // or an exception already in flight.
            try { connection.setAutoCommit(oldAutoCommit); } catch (SQLException ignored) {}
        }
    }

    private long readActiveForUpdate(Connection connection, UUID uuid) throws SQLException {
        // Outside SQLite, FOR UPDATE locks the progress row until commit or rollback, so
        // concurrent claims for one player wait on each other. A missing row reads as 0.
        String sql = database.dialect() == DatabaseDialect.SQLITE
                ? "SELECT active_ms FROM playtime_reward_progress WHERE player_uuid=?"
                : "SELECT active_ms FROM playtime_reward_progress WHERE player_uuid=? FOR UPDATE";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getLong(1) : 0L; }
        }
    }

    private Optional<Integer> readLastOccurrence(Connection connection, UUID uuid, String milestoneId) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("SELECT MAX(occurrence) FROM playtime_reward_claims WHERE player_uuid=? AND milestone_id=?")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, milestoneId);
            // MAX over no matching rows still yields one row holding NULL, and wasNull separates
            // that from a real occurrence 0.
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    int value = rs.getInt(1);
                    if (!rs.wasNull()) return Optional.of(value);
                }
            }
        }
        return Optional.empty();
    }

    private void upsertDelta(Connection connection, UUID uuid, long delta, long now) throws SQLException {
        // On conflict, both variants add the new delta to the stored active_ms and overwrite
        // updated_at with now.
        String sql = database.dialect() == DatabaseDialect.SQLITE
                ? "INSERT INTO playtime_reward_progress(player_uuid,active_ms,updated_at) VALUES(?,?,?) ON CONFLICT(player_uuid) DO UPDATE SET active_ms=playtime_reward_progress.active_ms+excluded.active_ms,updated_at=excluded.updated_at"
                : "INSERT INTO playtime_reward_progress(player_uuid,active_ms,updated_at) VALUES(?,?,?) ON DUPLICATE KEY UPDATE active_ms=active_ms+VALUES(active_ms),updated_at=VALUES(updated_at)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            ps.setLong(2, Math.max(0L, delta));
            ps.setLong(3, now);
            ps.executeUpdate();
        }
    }
}
