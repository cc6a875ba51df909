/*
 * Keeps one nickname row per player uuid, holding the display nickname, its normalized form and an
 * update time. Lookups go by uuid or by normalized name, and found rows are mapped by read. set
 * replaces a player's row inside its own transaction. It reports a constraint violation as
 * DUPLICATE instead of throwing, with isConstraintViolation deciding which SQLExceptions count.
 */
package vrx.nexcore.database.repository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.NicknameDto;

public final class NicknameRepository {
    /**
     * Result of set: DUPLICATE when the insert broke a database constraint, SUCCESS when both
     * statements committed.
     */
    public enum SetResult { SUCCESS, DUPLICATE }

    private final DatabaseManager database;
    public NicknameRepository(DatabaseManager database) { this.database = database; }

    public CompletableFuture<Optional<NicknameDto>> findByPlayer(UUID uuid) {
        return database.query(c -> { try (PreparedStatement p = c.prepareStatement("SELECT player_uuid,nickname,normalized_name,updated_at FROM nicknames WHERE player_uuid=?")) { p.setString(1, uuid.toString()); try (ResultSet r = p.executeQuery()) { if (!r.next()) return Optional.empty(); return Optional.of(read(r)); } } });
    }

    public CompletableFuture<Optional<NicknameDto>> findByNickname(String normalizedName) {
        // Matches normalized_name exactly, so callers must pass an already normalized value; the
        // display nickname column is not searched.
        return database.query(c -> { try (PreparedStatement p = c.prepareStatement("SELECT player_uuid,nickname,normalized_name,updated_at FROM nicknames WHERE normalized_name=?")) { p.setString(1, normalizedName); try (ResultSet r = p.executeQuery()) { if (!r.next()) return Optional.empty(); return Optional.of(read(r)); } } });
    }

    /**
     * The delete and the insert run as one transaction. If the insert fails, the rollback also
     * undoes the delete, so the player's old nickname survives.
     */
    public CompletableFuture<SetResult> set(NicknameDto nickname) {
        return database.execute(c -> {
            // The connection's auto-commit mode is saved here and restored in finally, whether the
            // method commits, returns DUPLICATE or rethrows.
            boolean oldAutoCommit = c.getAutoCommit();
            c.setAutoCommit(false);
            try {
                try (PreparedStatement delete = c.prepareStatement("DELETE FROM nicknames WHERE player_uuid=?")) { delete.setString(1, nickname.playerUuid().toString()); delete.executeUpdate(); }
                try (PreparedStatement insert = c.prepareStatement("INSERT INTO nicknames(player_uuid,nickname,normalized_name,updated_at) VALUES(?,?,?,?)")) { insert.setString(1, nickname.playerUuid().toString()); insert.setString(2, nickname.nickname()); insert.setString(3, nickname.normalizedName()); insert.setLong(4, nickname.updatedAt()); insert.executeUpdate(); }
                c.commit();
                return SetResult.SUCCESS;
            } catch (SQLException ex) {
                c.rollback();
                // Only constraint violations become DUPLICATE; any other SQLException is rethrown
                // after the rollback.
                if (isConstraintViolation(ex)) return SetResult.DUPLICATE;
                throw ex;
            } finally { c.setAutoCommit(oldAutoCommit); }
        });
    }

    public CompletableFuture<Void> delete(UUID uuid) { return database.execute(c -> { try (PreparedStatement p = c.prepareStatement("DELETE FROM nicknames WHERE player_uuid=?")) { p.setString(1, uuid.toString()); p.executeUpdate(); } return null; }); }
    private NicknameDto read(ResultSet r) throws SQLException { return new NicknameDto(UUID.fromString(r.getString("player_uuid")), r.getString("nickname"), r.getString("normalized_name"), r.getLong("updated_at")); }
    // SQLState class 23 is an integrity violation; 19 and 1062 are the SQLite and MySQL constraint error codes.
    private boolean isConstraintViolation(SQLException ex) {
        // Walks the chain built by getNextException and stops at the first exception that matches.
        // For example, a MySQL duplicate key with SQLState 23000 matches on the state check alone.
        for (SQLException current = ex; current != null; current = current.getNextException()) {
            String state = current.getSQLState();
            if (state != null && state.startsWith("23")) return true;
            if (current.getErrorCode() == 19 || current.getErrorCode() == 1062) return true;
        }
        return false;
    }
}
