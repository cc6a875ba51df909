/*
 * Persists and reads daily analytics counters through the DatabaseManager's asynchronous execute
 * and query calls. flush applies one batch of increments to the per-server, per-player, command
 * and unique-player tables in a single transaction. It uses dialect-specific upserts, so repeated
 * flushes add to existing rows instead of replacing them. refreshDerivedMetrics recounts reports,
 * tickets and economy activity for a time window and overwrites those totals under a reserved
 * server id. snapshot and playerSummary sum rows across server ids or days and map metric names
 * onto DTO fields, reading absent metrics as zero.
 */
package vrx.nexcore.database.repository;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import vrx.nexcore.database.DatabaseDialect;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.AnalyticsFlushDto;
import vrx.nexcore.database.dto.AnalyticsSnapshotDto;
import vrx.nexcore.database.dto.PlayerAnalyticsDto;
import vrx.nexcore.module.analytics.AnalyticsMetric;

public final class AnalyticsRepository {
    /**
     * Server id for rows written by refreshDerivedMetrics. snapshot groups only by metric, so
     * these rows are summed together with any per-server rows that share the same metric name.
     */
    private static final String DERIVED_SERVER = "__derived__";
    private final DatabaseManager database;

    public AnalyticsRepository(DatabaseManager database) {
        this.database = database;
    }

    /**
     * Writes every increment of one flush as one transaction: all rows are upserted, then
     * committed once. On an SQLException the whole batch is rolled back and the exception
     * rethrown, so a failed flush leaves no partial counts behind.
     */
    public CompletableFuture<Void> flush(AnalyticsFlushDto flush) {
        return database.execute(connection -> {
            // Saved so the finally block can put the connection back into the mode it had on
            // entry, whether the commit succeeded or not.
            boolean oldAutoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                for (AnalyticsFlushDto.MetricIncrement metric : flush.metrics()) {
                    incrementDaily(connection, flush.dayKey(), flush.serverId(), metric.metric(), metric.count(), flush.timestamp());
                }
                // Player increments carry no server id, so their rows are keyed only by day,
                // player and metric, and counts from different servers merge.
                for (AnalyticsFlushDto.PlayerMetricIncrement metric : flush.playerMetrics()) {
                    incrementPlayerDaily(connection, flush.dayKey(), metric.playerUuid(), metric.metric(), metric.count(), flush.timestamp());
                }
                for (AnalyticsFlushDto.CommandIncrement command : flush.commands()) {
                    incrementCommand(connection, flush.dayKey(), flush.serverId(), command.commandName(), command.count(), flush.timestamp());
                }
                // A player reported in several flushes on the same day keeps one row, merged by
                // upsertUnique.
                for (AnalyticsFlushDto.UniquePlayer unique : flush.uniquePlayers()) {
                    upsertUnique(connection, flush.dayKey(), unique.playerUuid(), unique.firstJoin(), unique.firstSeenAt());
                }
                // Reached only after all four loops succeed.
                connection.commit();
                return null;
            } catch (SQLException exception) {
                connection.rollback();
                throw exception;
            } finally {
                connection.setAutoCommit(oldAutoCommit);
            }
        });
    }

    /**
     * Counts rows whose created_at lies in the half-open range from dayStart up to, but not
     * including, dayEnd. The totals are written with setDaily, which overwrites instead of adding,
     * so running it again for the same day replaces the earlier values rather than doubling them.
     */
    public CompletableFuture<Void> refreshDerivedMetrics(String dayKey, long dayStart, long dayEnd, long now) {
        return database.execute(connection -> {
            long reports = count(connection, "SELECT COUNT(*) FROM reports WHERE created_at>=? AND created_at<?", dayStart, dayEnd);
            long tickets = count(connection, "SELECT COUNT(*) FROM support_tickets WHERE created_at>=? AND created_at<?", dayStart, dayEnd);
            CountAmount economy = sumEconomy(connection, dayStart, dayEnd);
            CountAmount bank = sumBank(connection, dayStart, dayEnd);
            // Economy count and flow combine two tables. For example, economy amounts of 10 and -5
            // plus one bank amount of 2.5 give a count of 3 and a flow of 17.5, since amounts are
            // summed by absolute value.
            long economyCount = economy.count() + bank.count();
            BigDecimal economyFlow = economy.amount().add(bank.amount());
            setDaily(connection, dayKey, DERIVED_SERVER, AnalyticsMetric.REPORTS.name(), reports, BigDecimal.ZERO, now);
            setDaily(connection, dayKey, DERIVED_SERVER, AnalyticsMetric.TICKETS.name(), tickets, BigDecimal.ZERO, now);
            setDaily(connection, dayKey, DERIVED_SERVER, AnalyticsMetric.ECONOMY_TRANSACTIONS.name(), economyCount, BigDecimal.ZERO, now);
            // ECONOMY_FLOW keeps its total in amount_value with a count of 0, while the three
            // counters keep their count with an amount of zero.
            setDaily(connection, dayKey, DERIVED_SERVER, AnalyticsMetric.ECONOMY_FLOW.name(), 0, economyFlow, now);
            return null;
        });
    }

    public CompletableFuture<AnalyticsSnapshotDto> snapshot(String dayKey, int topCommandLimit) {
        return database.query(connection -> {
            Map<String, Long> counts = new java.util.LinkedHashMap<>();
            Map<String, BigDecimal> amounts = new java.util.LinkedHashMap<>();
            // Summing across server_id merges every server's row, plus the derived row, into one
            // total per metric name.
            try (PreparedStatement statement = connection.prepareStatement("SELECT metric, SUM(count_value) AS total_count, SUM(amount_value) AS total_amount FROM analytics_daily WHERE day_key=? GROUP BY metric")) {
                statement.setString(1, dayKey);
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        counts.put(result.getString("metric"), result.getLong("total_count"));
                        BigDecimal amount = result.getBigDecimal("total_amount");
                        // A null sum is stored as zero, so the amounts map never holds null.
                        amounts.put(result.getString("metric"), amount == null ? BigDecimal.ZERO : amount);
                    }
                }
            }
            long uniqueToday = scalarLong(connection, "SELECT COUNT(*) FROM analytics_unique_players WHERE day_key=?", dayKey);
            // upsertUnique stores first_join as 1 or 0, so this counts the players marked as a
            // first join on that day.
            long newToday = scalarLong(connection, "SELECT COUNT(*) FROM analytics_unique_players WHERE day_key=? AND first_join<>0", dayKey);
            // Counts the whole players table and is not limited to dayKey.
            long totalUnique = scalarLong(connection, "SELECT COUNT(*) FROM players");
            Map<String, Long> topCommands = new java.util.LinkedHashMap<>();
            // Uses are summed across servers and ordered highest first, and the LinkedHashMap
            // keeps that order. topCommandLimit is bound as the LIMIT parameter.
            try (PreparedStatement statement = connection.prepareStatement("SELECT command_name, SUM(count_value) AS uses FROM analytics_command_daily WHERE day_key=? GROUP BY command_name ORDER BY uses DESC LIMIT ?")) {
                statement.setString(1, dayKey);
                statement.setInt(2, topCommandLimit);
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        topCommands.put(result.getString("command_name"), result.getLong("uses"));
                    }
                }
            }
            // value turns any metric with no row for the day into 0.
            return new AnalyticsSnapshotDto(totalUnique, uniqueToday, newToday, value(counts, AnalyticsMetric.SESSIONS), value(counts, AnalyticsMetric.COMMANDS),
                    value(counts, AnalyticsMetric.TELEPORTS), value(counts, AnalyticsMetric.MODERATION_ACTIONS), value(counts, AnalyticsMetric.REPORTS),
                    value(counts, AnalyticsMetric.TICKETS), value(counts, AnalyticsMetric.STAFF_ACTIVITY), value(counts, AnalyticsMetric.ECONOMY_TRANSACTIONS),
                    amounts.getOrDefault(AnalyticsMetric.ECONOMY_FLOW.name(), BigDecimal.ZERO), topCommands);
        });
    }

    public CompletableFuture<PlayerAnalyticsDto> playerSummary(UUID playerUuid) {
        return database.query(connection -> {
            Map<String, Long> values = new java.util.LinkedHashMap<>();
            // No day_key filter is applied, so each total covers every stored day for this player.
            try (PreparedStatement statement = connection.prepareStatement("SELECT metric, SUM(count_value) AS total FROM analytics_player_daily WHERE player_uuid=? GROUP BY metric")) {
                statement.setString(1, playerUuid.toString());
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) values.put(result.getString("metric"), result.getLong("total"));
                }
            }
            return new PlayerAnalyticsDto(playerUuid, value(values, AnalyticsMetric.SESSIONS), value(values, AnalyticsMetric.COMMANDS),
                    value(values, AnalyticsMetric.TELEPORTS), value(values, AnalyticsMetric.MODERATION_ACTIONS), value(values, AnalyticsMetric.STAFF_ACTIVITY));
        });
    }

    /**
     * Upsert keyed on day_key, server_id and metric. SQLite uses ON CONFLICT with excluded, and
     * the other dialect uses ON DUPLICATE KEY UPDATE. On conflict the stored count grows by the
     * new count (stored 5 plus increment 3 gives 8). amount_value is inserted as 0 and left
     * untouched on update. The conflict only fires if a unique key covers those three columns.
     */
    private void incrementDaily(Connection connection, String day, String server, String metric, long count, long now) throws SQLException {
        String sql = database.dialect() == DatabaseDialect.SQLITE
                ? "INSERT INTO analytics_daily(day_key,server_id,metric,count_value,amount_value,updated_at) VALUES(?,?,?,?,0,?) ON CONFLICT(day_key,server_id,metric) DO UPDATE SET count_value=count_value+excluded.count_value,updated_at=excluded.updated_at"
                : "INSERT INTO analytics_daily(day_key,server_id,metric,count_value,amount_value,updated_at) VALUES(?,?,?,?,0,?) ON DUPLICATE KEY UPDATE count_value=count_value+VALUES(count_value),updated_at=VALUES(updated_at)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, day);
            statement.setString(2, server);
            statement.setString(3, metric);
            statement.setLong(4, count);
            statement.setLong(5, now);
            statement.executeUpdate();
        }
    }

    /**
     * Same additive upsert as incrementDaily, keyed on day_key, player_uuid and metric, with the
     * UUID stored in its string form and no amount column.
     */
    private void incrementPlayerDaily(Connection connection, String day, UUID player, String metric, long count, long now) throws SQLException {
        String sql = database.dialect() == DatabaseDialect.SQLITE
                ? "INSERT INTO analytics_player_daily(day_key,player_uuid,metric,count_value,updated_at) VALUES(?,?,?,?,?) ON CONFLICT(day_key,player_uuid,metric) DO UPDATE SET count_value=count_value+excluded.count_value,updated_at=excluded.updated_at"
                : "INSERT INTO analytics_player_daily(day_key,player_uuid,metric,count_value,updated_at) VALUES(?,?,?,?,?) ON DUPLICATE KEY UPDATE count_value=count_value+VALUES(count_value),updated_at=VALUES(updated_at)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, day);
            statement.setString(2, player.toString());
            statement.setString(3, metric);
            statement.setLong(4, count);
            statement.setLong(5, now);
            statement.executeUpdate();
        }
    }

    /**
     * Additive upsert keyed on day_key, server_id and command_name. Per-server command counts are
     * kept apart here and only merged when snapshot sums them.
     */
    private void incrementCommand(Connection connection, String day, String server, String command, long count, long now) throws SQLException {
        String sql = database.dialect() == DatabaseDialect.SQLITE
                ? "INSERT INTO analytics_command_daily(day_key,server_id,command_name,count_value,updated_at) VALUES(?,?,?,?,?) ON CONFLICT(day_key,server_id,command_name) DO UPDATE SET count_value=count_value+excluded.count_value,updated_at=excluded.updated_at"
                : "INSERT INTO analytics_command_daily(day_key,server_id,command_name,count_value,updated_at) VALUES(?,?,?,?,?) ON DUPLICATE KEY UPDATE count_value=count_value+VALUES(count_value),updated_at=VALUES(updated_at)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, day);
            statement.setString(2, server);
            statement.setString(3, command);
            statement.setLong(4, count);
            statement.setLong(5, now);
            statement.executeUpdate();
        }
    }

    /**
     * first_join keeps the larger value, so once any flush reports a first join for the day it
     * stays 1. first_seen_at keeps the earliest time. For example, a stored (0, 1000) merged with
     * an incoming (1, 900) becomes (1, 900).
     */
    private void upsertUnique(Connection connection, String day, UUID player, boolean firstJoin, long firstSeen) throws SQLException {
        String sql = database.dialect() == DatabaseDialect.SQLITE
                ? "INSERT INTO analytics_unique_players(day_key,player_uuid,first_join,first_seen_at) VALUES(?,?,?,?) ON CONFLICT(day_key,player_uuid) DO UPDATE SET first_join=MAX(first_join,excluded.first_join),first_seen_at=MIN(first_seen_at,excluded.first_seen_at)"
                : "INSERT INTO analytics_unique_players(day_key,player_uuid,first_join,first_seen_at) VALUES(?,?,?,?) ON DUPLICATE KEY UPDATE first_join=GREATEST(first_join,VALUES(first_join)),first_seen_at=LEAST(first_seen_at,VALUES(first_seen_at))";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, day);
            statement.setString(2, player.toString());
            statement.setInt(3, firstJoin ? 1 : 0);
            statement.setLong(4, firstSeen);
            statement.executeUpdate();
        }
    }

    /**
     * Unlike incrementDaily, a conflicting row has its count, amount and timestamp replaced, not
     * added to.
     */
    private void setDaily(Connection connection, String day, String server, String metric, long count, BigDecimal amount, long now) throws SQLException {
        String sql = database.dialect() == DatabaseDialect.SQLITE
                ? "INSERT INTO analytics_daily(day_key,server_id,metric,count_value,amount_value,updated_at) VALUES(?,?,?,?,?,?) ON CONFLICT(day_key,server_id,metric) DO UPDATE SET count_value=excluded.count_value,amount_value=excluded.amount_value,updated_at=excluded.updated_at"
                : "INSERT INTO analytics_daily(day_key,server_id,metric,count_value,amount_value,updated_at) VALUES(?,?,?,?,?,?) ON DUPLICATE KEY UPDATE count_value=VALUES(count_value),amount_value=VALUES(amount_value),updated_at=VALUES(updated_at)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, day);
            statement.setString(2, server);
            statement.setString(3, metric);
            statement.setLong(4, count);
            statement.setBigDecimal(5, amount);
            statement.setLong(6, now);
            statement.executeUpdate();
        }
    }

    /**
     * Expects SQL with exactly two placeholders, bound as from and then to. An empty result yields
     * 0.
     */
    private long count(Connection connection, String sql, long from, long to) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, from);
            statement.setLong(2, to);
            try (ResultSet result = statement.executeQuery()) { return result.next() ? result.getLong(1) : 0L; }
        }
    }

    /**
     * COALESCE makes an empty window sum to 0 instead of null. The Java null check and the
     * missing-row branch give the same zero result.
     */
    private CountAmount sumEconomy(Connection connection, long from, long to) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*), COALESCE(SUM(ABS(amount)),0) FROM economy_transactions WHERE created_at>=? AND created_at<?")) {
            statement.setLong(1, from);
            statement.setLong(2, to);
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) return new CountAmount(0, BigDecimal.ZERO);
                BigDecimal amount = result.getBigDecimal(2);
                return new CountAmount(result.getLong(1), amount == null ? BigDecimal.ZERO : amount);
            }
        }
    }

    private CountAmount sumBank(Connection connection, long from, long to) throws SQLException {
        // Same shape as sumEconomy, but it reads the transactions table, and its result is added
        // to the economy totals.
        try (PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*), COALESCE(SUM(ABS(amount)),0) FROM transactions WHERE created_at>=? AND created_at<?")) {
            statement.setLong(1, from);
            statement.setLong(2, to);
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) return new CountAmount(0, BigDecimal.ZERO);
                BigDecimal amount = result.getBigDecimal(2);
                return new CountAmount(result.getLong(1), amount == null ? BigDecimal.ZERO : amount);
            }
        }
    }

    private long scalarLong(Connection connection, String sql, Object... parameters) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // Binds the parameters in order with setObject, so the caller must pass them in
            // placeholder order. Calls here pass either one day key or none.
            for (int i = 0; i < parameters.length; i++) statement.setObject(i + 1, parameters[i]);
            try (ResultSet result = statement.executeQuery()) { return result.next() ? result.getLong(1) : 0L; }
        }
    }

    /**
     * Looks the metric up by its enum name and returns 0 when the map has no such key.
     */
    private long value(Map<String, Long> values, AnalyticsMetric metric) { return values.getOrDefault(metric.name(), 0L); }
    /**
     * Row count and absolute-amount total returned by sumEconomy and sumBank.
     */
    private record CountAmount(long count, BigDecimal amount) {}
}
