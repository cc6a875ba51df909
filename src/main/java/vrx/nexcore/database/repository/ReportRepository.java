/*
 * Persists player reports in the reports table and the staff actions linked to them in
 * report_action_links. Status changes go through conditional UPDATEs whose WHERE clauses encode
 * which transitions are allowed, so an update count of zero means the change was refused. claim
 * and close then re-read the row so the caller can see its current state. create runs its cooldown
 * check, open-report limit and insert inside one manual transaction. Every path that turns a
 * reports row into a DTO goes through read.
 */
package vrx.nexcore.database.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.ReportDto;
import vrx.nexcore.database.dto.ReportStatus;

public final class ReportRepository {
    private final DatabaseManager database;

    public ReportRepository(DatabaseManager database) {
        this.database = database;
    }

    /**
     * NONE always comes with a created report; the other two values explain a refusal.
     */
    public enum CreateFailure {
        NONE,
        COOLDOWN,
        TOO_MANY_OPEN
    }

    /**
     * Success depends only on report being non-null. retryAfterMillis is non-zero only for
     * COOLDOWN.
     */
    public record CreateResult(ReportDto report, CreateFailure failure, long retryAfterMillis) {
        public boolean success() {
            return report != null;
        }
    }

    /**
     * report holds the row as re-read after the attempt, or is empty if the id does not exist.
     */
    public record ClaimResult(boolean claimed, Optional<ReportDto> report) {}
    public record CloseResult(boolean closed, Optional<ReportDto> report) {}

    public CompletableFuture<CreateResult> create(
            UUID reporterUuid,
            String reporterName,
            UUID targetUuid,
            String targetName,
            String reason,
            long now,
            long cooldownMillis,
            int maxOpenPerPlayer
    ) {
        return database.execute(connection -> {
            // Auto-commit is saved so the finally block can restore it whatever the outcome.
            boolean previousAutoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                // Stays 0 for a reporter with no reports, because MAX over no rows is NULL and
                // getLong reads NULL as 0.
                long latestCreatedAt = 0L;
                try (PreparedStatement statement = connection.prepareStatement(
                        "SELECT MAX(created_at) FROM reports WHERE reporter_uuid=?"
                )) {
                    statement.setString(1, reporterUuid.toString());
                    try (ResultSet result = statement.executeQuery()) {
                        if (result.next()) latestCreatedAt = result.getLong(1);
                    }
                }

                // Example: cooldown 60000, latest report at 1000, now 31000 gives 60000 - 30000 =
                // 30000 ms to wait. Once now - latest reaches the cooldown, the result clamps to
                // 0. The latestCreatedAt > 0 guard keeps a first-time reporter from being blocked
                // even when cooldownMillis exceeds now.
                long retryAfter = Math.max(0L, cooldownMillis - (now - latestCreatedAt));
                if (latestCreatedAt > 0L && retryAfter > 0L) {
                    // Rolls back even though nothing was written, to end the transaction opened by
                    // setAutoCommit(false).
                    connection.rollback();
                    return new CreateResult(null, CreateFailure.COOLDOWN, retryAfter);
                }

                // Every status except CLOSED counts as open, CLAIMED included. Example: with a
                // maximum of 3, two OPEN reports plus one CLAIMED report refuses the new one.
                int openReports = 0;
                try (PreparedStatement statement = connection.prepareStatement(
                        "SELECT COUNT(*) FROM reports WHERE reporter_uuid=? AND status<>?"
                )) {
                    statement.setString(1, reporterUuid.toString());
                    statement.setString(2, ReportStatus.CLOSED.name());
                    try (ResultSet result = statement.executeQuery()) {
                        if (result.next()) openReports = result.getInt(1);
                    }
                }

                if (openReports >= maxOpenPerPlayer) {
                    connection.rollback();
                    return new CreateResult(null, CreateFailure.TOO_MANY_OPEN, 0L);
                }

                long id;
                try (PreparedStatement statement = connection.prepareStatement(
                        "INSERT INTO reports(reporter_uuid,reporter_name,target_uuid,target_name,reason,status,created_at) VALUES(?,?,?,?,?,?,?)",
                        Statement.RETURN_GENERATED_KEYS
                )) {
                    statement.setString(1, reporterUuid.toString());
                    statement.setString(2, reporterName);
                    statement.setString(3, targetUuid.toString());
                    statement.setString(4, targetName);
                    statement.setString(5, reason);
                    statement.setString(6, ReportStatus.OPEN.name());
                    statement.setLong(7, now);
                    statement.executeUpdate();
                    try (ResultSet result = statement.getGeneratedKeys()) {
                        // Throwing sends control to the catch block, which rolls back the insert
                        // rather than committing a report without an id.
                        if (!result.next()) throw new SQLException("No report ID was returned by the database.");
                        id = result.getLong(1);
                    }
                }
                connection.commit();
                // The DTO is built from the arguments; the assignment and the claimed and closed
                // times start as null.
                return new CreateResult(new ReportDto(id, reporterUuid, reporterName, targetUuid, targetName,
                        reason, ReportStatus.OPEN, null, null, now, null, null), CreateFailure.NONE, 0L);
            } catch (SQLException exception) {
                // Rolls back any partial work, then rethrows so the failure reaches the caller.
                // The finally block still restores auto-commit.
                connection.rollback();
                throw exception;
            } finally {
                connection.setAutoCommit(previousAutoCommit);
            }
        });
    }

    public CompletableFuture<List<ReportDto>> listActive(int limit) {
        // Active reports come oldest first; listAll and history return newest first.
        return database.query(connection -> list(connection, "SELECT * FROM reports WHERE status<>? ORDER BY created_at ASC LIMIT ?", statement -> {
            statement.setString(1, ReportStatus.CLOSED.name());
            statement.setInt(2, limit);
        }));
    }

    public CompletableFuture<List<ReportDto>> listAll(int limit) {
        return database.query(connection -> list(connection, "SELECT * FROM reports ORDER BY created_at DESC LIMIT ?", statement -> statement.setInt(1, limit)));
    }

    public CompletableFuture<List<ReportDto>> history(UUID targetUuid, int limit) {
        return database.query(connection -> list(connection, "SELECT * FROM reports WHERE target_uuid=? ORDER BY created_at DESC LIMIT ?", statement -> {
            statement.setString(1, targetUuid.toString());
            statement.setInt(2, limit);
        }));
    }

    public CompletableFuture<Optional<ReportDto>> find(long id) {
        return database.query(connection -> {
            try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM reports WHERE id=?")) {
                statement.setLong(1, id);
                try (ResultSet result = statement.executeQuery()) {
                    return result.next() ? Optional.of(read(result)) : Optional.empty();
                }
            }
        });
    }

    /**
     * Succeeds only from OPEN. When zero rows change, for example because another staff member
     * claimed first, claimed is false and the re-read row shows who holds it.
     */
    public CompletableFuture<ClaimResult> claim(long id, UUID staffUuid, String staffName, long now) {
        return database.execute(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "UPDATE reports SET status=?,assigned_staff_uuid=?,assigned_staff_name=?,claimed_at=? WHERE id=? AND status=?"
            )) {
                statement.setString(1, ReportStatus.CLAIMED.name());
                statement.setString(2, staffUuid.toString());
                statement.setString(3, staffName);
                statement.setLong(4, now);
                statement.setLong(5, id);
                statement.setString(6, ReportStatus.OPEN.name());
                if (statement.executeUpdate() == 0) {
                    return new ClaimResult(false, findSync(connection, id));
                }
            }
            return new ClaimResult(true, findSync(connection, id));
        });
    }

    public CompletableFuture<Boolean> assign(long id, UUID staffUuid, String staffName, long now) {
        return database.execute(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "UPDATE reports SET status=?,assigned_staff_uuid=?,assigned_staff_name=?,claimed_at=COALESCE(claimed_at,?) WHERE id=? AND status<>?"
            )) {
                statement.setString(1, ReportStatus.CLAIMED.name());
                statement.setString(2, staffUuid.toString());
                statement.setString(3, staffName);
                statement.setLong(4, now);
                statement.setLong(5, id);
                statement.setString(6, ReportStatus.CLOSED.name());
                // True only when exactly one row changed; a closed or unknown id gives false.
                return statement.executeUpdate() == 1;
            }
        });
    }

    public CompletableFuture<CloseResult> close(long id, UUID staffUuid, boolean force, long now) {
        return database.execute(connection -> {
            // force closes any report that is not closed. Without force, the report must be OPEN
            // or assigned to staffUuid. Example: a report CLAIMED by A that B closes without force
            // updates 0 rows, so closed is false.
            String sql = force
                    ? "UPDATE reports SET status=?,closed_at=? WHERE id=? AND status<>?"
                    : "UPDATE reports SET status=?,closed_at=? WHERE id=? AND status<>? AND (assigned_staff_uuid=? OR status=?)";
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, ReportStatus.CLOSED.name());
                statement.setLong(2, now);
                statement.setLong(3, id);
                statement.setString(4, ReportStatus.CLOSED.name());
                if (!force) {
                    statement.setString(5, staffUuid.toString());
                    statement.setString(6, ReportStatus.OPEN.name());
                }
                if (statement.executeUpdate() == 0) {
                    return new CloseResult(false, findSync(connection, id));
                }
            }
            return new CloseResult(true, findSync(connection, id));
        });
    }

    public record ActionLink(long id, long reportId, String action, Long punishmentId, UUID actorUuid, String actorName, long createdAt) {}

    public CompletableFuture<Void> linkAction(long reportId, String action, Long punishmentId, UUID staffUuid, String staffName, long now) {
        return database.execute(connection -> {
            // Existence is checked on the same connection, and a missing report throws
            // IllegalArgumentException rather than SQLException.
            if (findSync(connection, reportId).isEmpty()) throw new IllegalArgumentException("Report not found.");
            try (PreparedStatement statement = connection.prepareStatement(
                    "INSERT INTO report_action_links(report_id,action,punishment_id,actor_uuid,actor_name,created_at) VALUES(?,?,?,?,?,?)"
            )) {
                statement.setLong(1, reportId);
                statement.setString(2, action);
                // setNull with BIGINT stores SQL NULL when there is no punishment; setLong needs
                // an unboxed value.
                if (punishmentId == null) statement.setNull(3, Types.BIGINT);
                else statement.setLong(3, punishmentId);
                statement.setString(4, staffUuid.toString());
                statement.setString(5, staffName);
                statement.setLong(6, now);
                statement.executeUpdate();
            }
            return null;
        });
    }

    public CompletableFuture<List<ActionLink>> actionLinks(long reportId) {
        return database.query(connection -> {
            List<ActionLink> out = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT * FROM report_action_links WHERE report_id=? ORDER BY created_at ASC"
            )) {
                statement.setLong(1, reportId);
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        // getLong returns 0 for NULL, so wasNull is what tells a real 0 apart from
                        // no punishment.
                        long punishmentValue = result.getLong("punishment_id");
                        Long punishmentId = result.wasNull() ? null : punishmentValue;
                        out.add(new ActionLink(result.getLong("id"), result.getLong("report_id"), result.getString("action"),
                                punishmentId, UUID.fromString(result.getString("actor_uuid")), result.getString("actor_name"),
                                result.getLong("created_at")));
                    }
                }
            }
            return out;
        });
    }

    /**
     * Lets list accept parameter binders that throw SQLException, which a plain Consumer cannot.
     */
    @FunctionalInterface private interface Binder { void bind(PreparedStatement statement) throws SQLException; }

    /**
     * Uses the caller's connection, so claim and close read their own UPDATE.
     */
    private Optional<ReportDto> findSync(Connection connection, long id) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM reports WHERE id=?")) {
            statement.setLong(1, id);
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? Optional.of(read(result)) : Optional.empty();
            }
        }
    }

    private List<ReportDto> list(Connection connection, String sql, Binder binder) throws SQLException {
        List<ReportDto> reports = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // The binder must set every placeholder in sql before the query runs.
            binder.bind(statement);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) reports.add(read(result));
            }
        }
        return reports;
    }

    /**
     * Columns are read by name, so SELECT * works whatever the column order. A status string that
     * matches no ReportStatus constant makes valueOf throw IllegalArgumentException.
     */
    private ReportDto read(ResultSet result) throws SQLException {
        String assigned = result.getString("assigned_staff_uuid");
        return new ReportDto(result.getLong("id"), UUID.fromString(result.getString("reporter_uuid")),
                result.getString("reporter_name"), UUID.fromString(result.getString("target_uuid")), result.getString("target_name"),
                result.getString("reason"), ReportStatus.valueOf(result.getString("status")),
                assigned == null ? null : UUID.fromString(assigned), result.getString("assigned_staff_name"),
                result.getLong("created_at"), nullableLong(result, "claimed_at"), nullableLong(result, "closed_at"));
    }

    /**
     * Maps SQL NULL to a null Long, since getLong alone would report 0.
     */
    private Long nullableLong(ResultSet result, String column) throws SQLException {
        long value = result.getLong(column);
        return result.wasNull() ? null : value;
    }
}
