/*
 * Stores each player's daily reward state (last login date, last claim date, streak) and a log of
 * claims in SQL, with separate SQL for SQLite and for a dialect that supports FOR UPDATE and ON
 * DUPLICATE KEY. Both login and claim read the state row with lockState, move it to today with
 * advanceLogin, then write it back with upsertState, all inside one transaction. After that
 * transaction the connection's previous auto-commit setting is restored. Dates are stored as
 * LocalDate.toString text and read back through date().
 */
package vrx.nexcore.database.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import vrx.nexcore.database.DatabaseDialect;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.DailyRewardClaimResult;
import vrx.nexcore.database.dto.DailyRewardStateDto;
import vrx.nexcore.module.dailyrewards.DailyRewardSchedule;

public final class DailyRewardsRepository {
    private final DatabaseManager database;

    public DailyRewardsRepository(DatabaseManager database) {
        this.database = database;
    }

    /**
     * Read-only lookup with no lock; resolves to empty when the player has no row, and null or
     * blank date columns come back as null.
     */
    public CompletableFuture<Optional<DailyRewardStateDto>> find(UUID uuid) {
        return database.query(c -> {
            try (PreparedStatement p = c.prepareStatement("SELECT last_login_date,last_claim_date,streak,updated_at FROM daily_reward_state WHERE player_uuid=?")) {
                p.setString(1, uuid.toString());
                try (ResultSet r = p.executeQuery()) {
                    if (!r.next()) return Optional.empty();
                    return Optional.of(new DailyRewardStateDto(uuid, date(r.getString("last_login_date")), date(r.getString("last_claim_date")), r.getInt("streak"), r.getLong("updated_at")));
                }
            }
        });
    }

    /**
     * A second call on the same day leaves the dates and streak as they were, but the row is still
     * rewritten with a fresh updated_at.
     */
    public CompletableFuture<DailyRewardStateDto> registerLogin(UUID uuid, LocalDate today, boolean resetAfterMissedDay) {
        return database.execute(c -> transactionalStateUpdate(c, uuid, today, resetAfterMissedDay, false, 1));
    }

    /**
     * The login is advanced inside the claim's own transaction, so a claim still counts today's
     * login even if registerLogin was never called for it.
     */
    public CompletableFuture<DailyRewardClaimResult> claim(UUID uuid, LocalDate today, int maxDay, boolean resetAfterMissedDay) {
        return database.execute(c -> {
            boolean old = c.getAutoCommit();
            c.setAutoCommit(false);
            try {
                State state = lockState(c, uuid);
                state = advanceLogin(state, today, resetAfterMissedDay);
                // The reward day comes from the streak after today's login is applied, not from
                // the stored one.
                int rewardDay = DailyRewardSchedule.rewardDay(state.streak, maxDay);
                // Already claimed today: the rollback ends the transaction and releases the row
                // lock, and the result reports false with the current streak and reward day.
                if (today.equals(state.lastClaim)) {
                    c.rollback();
                    return new DailyRewardClaimResult(false, state.streak, rewardDay, today);
                }
                // Any SQLException from this insert is not rethrown; it rolls back the transaction
                // and gives the same not-claimed result as a repeat claim.
                try (PreparedStatement p = c.prepareStatement("INSERT INTO daily_reward_claims(player_uuid,claim_date,reward_day,claimed_at) VALUES(?,?,?,?)")) {
                    p.setString(1, uuid.toString());
                    p.setString(2, today.toString());
                    p.setInt(3, rewardDay);
                    p.setLong(4, System.currentTimeMillis());
                    p.executeUpdate();
                } catch (SQLException duplicate) {
                    c.rollback();
                    return new DailyRewardClaimResult(false, state.streak, rewardDay, today);
                }
                // Writes today as the last claim date, along with the advanced login date and
                // streak.
                upsertState(c, uuid, state.lastLogin, today, state.streak);
                c.commit();
                return new DailyRewardClaimResult(true, state.streak, rewardDay, today);
            } catch (SQLException e) {
                c.rollback();
                throw e;
            } finally {
                // Runs on every exit path, including the early returns, so the caller's
                // auto-commit mode is restored.
                c.setAutoCommit(old);
            }
        });
    }

    /**
     * Runs as two statements with no explicit transaction. The streak and last login date are left
     * unchanged.
     */
    public CompletableFuture<Void> unclaim(UUID uuid, LocalDate claimDate) {
        return database.execute(c -> {
            try (PreparedStatement p = c.prepareStatement("DELETE FROM daily_reward_claims WHERE player_uuid=? AND claim_date=?")) {
                p.setString(1, uuid.toString());
                p.setString(2, claimDate.toString());
                p.executeUpdate();
            }
            // Sets last_claim_date to the latest claim that remains, compared as text; ISO
            // yyyy-MM-dd strings sort the same way as dates. If no claims remain, MAX yields NULL
            // and last_claim_date is cleared.
            try (PreparedStatement p = c.prepareStatement("UPDATE daily_reward_state SET last_claim_date=(SELECT MAX(claim_date) FROM daily_reward_claims WHERE player_uuid=?) WHERE player_uuid=?")) {
                p.setString(1, uuid.toString());
                p.setString(2, uuid.toString());
                p.executeUpdate();
            }
            return null;
        });
    }

    private DailyRewardStateDto transactionalStateUpdate(Connection c, UUID uuid, LocalDate today, boolean reset, boolean claim, int maxDay) throws SQLException {
        boolean old = c.getAutoCommit();
        c.setAutoCommit(false);
        try {
            State state = advanceLogin(lockState(c, uuid), today, reset);
            upsertState(c, uuid, state.lastLogin, state.lastClaim, state.streak);
            c.commit();
            // The returned updated_at is read again here, so it can differ slightly from the value
            // written by upsertState.
            return new DailyRewardStateDto(uuid, state.lastLogin, state.lastClaim, state.streak, System.currentTimeMillis());
        } catch (SQLException e) {
            c.rollback();
            throw e;
        } finally {
            c.setAutoCommit(old);
        }
    }

    /**
     * Outside SQLite, FOR UPDATE locks the row until commit or rollback, so concurrent updates for
     * one player run one after another. A missing row gives State(null, null, 0).
     */
    private State lockState(Connection c, UUID uuid) throws SQLException {
        String sql = "SELECT last_login_date,last_claim_date,streak FROM daily_reward_state WHERE player_uuid=?" + (database.dialect() == DatabaseDialect.SQLITE ? "" : " FOR UPDATE");
        try (PreparedStatement p = c.prepareStatement(sql)) {
            p.setString(1, uuid.toString());
            try (ResultSet r = p.executeQuery()) {
                if (!r.next()) return new State(null, null, 0);
                return new State(date(r.getString(1)), date(r.getString(2)), r.getInt(3));
            }
        }
    }

    /**
     * A repeat login on the same day returns the state as it is. Otherwise
     * DailyRewardSchedule.nextStreak works out the new streak from the previous login date.
     */
    private State advanceLogin(State s, LocalDate today, boolean reset) {
        if (today.equals(s.lastLogin)) return s;
        int streak = DailyRewardSchedule.nextStreak(s.lastLogin, s.streak, today, reset);
        return new State(today, s.lastClaim, streak);
    }

    /**
     * Both SQL variants insert the row or overwrite all four value columns, and updated_at is set
     * to the current time.
     */
    private void upsertState(Connection c, UUID uuid, LocalDate login, LocalDate claim, int streak) throws SQLException {
        String sql = database.dialect() == DatabaseDialect.SQLITE
                ? "INSERT INTO daily_reward_state(player_uuid,last_login_date,last_claim_date,streak,updated_at) VALUES(?,?,?,?,?) ON CONFLICT(player_uuid) DO UPDATE SET last_login_date=excluded.last_login_date,last_claim_date=excluded.last_claim_date,streak=excluded.streak,updated_at=excluded.updated_at"
                : "INSERT INTO daily_reward_state(player_uuid,last_login_date,last_claim_date,streak,updated_at) VALUES(?,?,?,?,?) ON DUPLICATE KEY UPDATE last_login_date=VALUES(last_login_date),last_claim_date=VALUES(last_claim_date),streak=VALUES(streak),updated_at=VALUES(updated_at)";
        try (PreparedStatement p = c.prepareStatement(sql)) {
            p.setString(1, uuid.toString());
            p.setString(2, login == null ? null : login.toString());
            p.setString(3, claim == null ? null : claim.toString());
            p.setInt(4, streak);
            p.setLong(5, System.currentTimeMillis());
            p.executeUpdate();
        }
    }

    private static LocalDate date(String value) {
        return value == null || value.isBlank() ? null : LocalDate.parse(value);
    }

    /**
     * In-transaction snapshot of one state row; both dates are null before the first login.
     */
    private record State(LocalDate lastLogin, LocalDate lastClaim, int streak) {}
}
