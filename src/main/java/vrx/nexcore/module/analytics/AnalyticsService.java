/*
 * Collects analytics counts in memory and writes them to the database in batches. The record
 * methods add to concurrent counters for server-wide metrics, per-player metrics and command
 * roots, and note each joining player. flushAsync drains all four maps into one flush object and
 * sends it to the repository, merging the counts back if the write fails. refreshSnapshotAsync
 * runs a flush, then recomputes derived metrics for the current local day, then reads a snapshot
 * that replaces the cached one. cachedSnapshot serves that copy without touching the database, and
 * shutdownFlush runs the same chain but blocks for at most four seconds.
 */
package vrx.nexcore.module.analytics;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.AnalyticsFlushDto;
import vrx.nexcore.database.dto.AnalyticsSnapshotDto;
import vrx.nexcore.database.dto.PlayerAnalyticsDto;
import vrx.nexcore.database.repository.AnalyticsRepository;

public final class AnalyticsService {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ISO_LOCAL_DATE;
    private final DatabaseManager database;
    private final AnalyticsRepository repository;
    /**
     * Day keys and day boundaries both use the JVM default zone, so a different host zone moves
     * where each day starts.
     */
    private final ZoneId zone = ZoneId.systemDefault();
    /**
     * Volatile so that a reload on one thread is seen by flushes and refreshes running on other
     * threads.
     */
    private volatile AnalyticsSettings settings;
    /**
     * Starts as an all-zero snapshot with an empty map, so callers get a value and not null before
     * the first successful refresh.
     */
    private volatile AnalyticsSnapshotDto cachedSnapshot = new AnalyticsSnapshotDto(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, BigDecimal.ZERO, Map.of());
    private final Map<String, Long> metricCounters = new ConcurrentHashMap<>();
    private final Map<PlayerMetricKey, Long> playerCounters = new ConcurrentHashMap<>();
    private final Map<String, Long> commandCounters = new ConcurrentHashMap<>();
    /**
     * One entry per player since the last drain; merge keeps firstJoin true if any recorded join
     * was a first join, and keeps the earliest time.
     */
    private final Map<UUID, UniqueSeen> uniquePlayers = new ConcurrentHashMap<>();

    public AnalyticsService(DatabaseManager database, AnalyticsSettings settings) {
        this.database = database;
        this.repository = database.analytics();
        this.settings = settings;
    }

    public void reload(AnalyticsSettings settings) {
        this.settings = settings;
    }

    /**
     * Example: two joins for one player before a flush, (false, 1000) and then (true, 2000), leave
     * a single entry (true, 1000).
     */
    public void recordJoin(UUID playerUuid, boolean firstJoin, long now) {
        increment(AnalyticsMetric.SESSIONS);
        increment(playerUuid, AnalyticsMetric.SESSIONS);
        uniquePlayers.merge(playerUuid, new UniqueSeen(firstJoin, now), UniqueSeen::merge);
    }

    public void recordCommand(UUID playerUuid, String rootCommand) {
        increment(AnalyticsMetric.COMMANDS);
        increment(playerUuid, AnalyticsMetric.COMMANDS);
        // Counts go under the sanitized root, so "/Home set" and "home" add to the same counter.
        commandCounters.merge(sanitizeCommand(rootCommand), 1L, Long::sum);
    }

    public void recordTeleport(UUID playerUuid) {
        increment(AnalyticsMetric.TELEPORTS);
        increment(playerUuid, AnalyticsMetric.TELEPORTS);
    }

    public void recordModerationAction(UUID playerUuid) {
        increment(AnalyticsMetric.MODERATION_ACTIONS);
        increment(playerUuid, AnalyticsMetric.MODERATION_ACTIONS);
    }

    public void recordStaffActivity(UUID playerUuid) {
        increment(AnalyticsMetric.STAFF_ACTIVITY);
        increment(playerUuid, AnalyticsMetric.STAFF_ACTIVITY);
    }

    public AnalyticsSnapshotDto cachedSnapshot() {
        return cachedSnapshot;
    }

    public CompletableFuture<PlayerAnalyticsDto> playerSummary(UUID playerUuid) {
        return repository.playerSummary(playerUuid);
    }

    public CompletableFuture<Void> flushAsync() {
        // While disconnected nothing is drained, so the counters keep growing in memory until a
        // connected flush takes them.
        if (!database.isConnected()) return CompletableFuture.completedFuture(null);
        AnalyticsFlushDto flush = drain();
        if (flush.metrics().isEmpty() && flush.playerMetrics().isEmpty() && flush.commands().isEmpty() && flush.uniquePlayers().isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        // The returned future fails if the write fails, and restore adds the drained counts back
        // with sums so increments made in the meantime are kept.
        return repository.flush(flush).whenComplete((ignored, error) -> {
            if (error != null) restore(flush);
        });
    }

    public CompletableFuture<AnalyticsSnapshotDto> refreshSnapshotAsync() {
        if (!database.isConnected()) return CompletableFuture.completedFuture(cachedSnapshot);
        // The window is taken before the async chain starts, so the derived metrics and the
        // snapshot use the same day even if midnight passes while it runs.
        DayWindow window = currentWindow();
        long now = System.currentTimeMillis();
        // Each stage starts only when the previous one succeeds; a failed flush skips the refresh
        // and the read and leaves the cached snapshot unchanged.
        return flushAsync().thenCompose(ignored -> repository.refreshDerivedMetrics(window.dayKey(), window.startMillis(), window.endMillis(), now))
                .thenCompose(ignored -> repository.snapshot(window.dayKey(), settings.topCommandLimit()))
                .thenApply(snapshot -> { cachedSnapshot = snapshot; return snapshot; });
    }

    public void shutdownFlush() {
        if (!database.isConnected()) return;
        // A timeout or failure is swallowed so shutdown goes on; a chain that times out is not
        // cancelled here.
        try { refreshSnapshotAsync().get(4L, TimeUnit.SECONDS); } catch (Exception ignored) { }
    }

    private void increment(AnalyticsMetric metric) {
        metricCounters.merge(metric.name(), 1L, Long::sum);
    }

    private void increment(UUID playerUuid, AnalyticsMetric metric) {
        playerCounters.merge(new PlayerMetricKey(playerUuid, metric.name()), 1L, Long::sum);
    }

    private AnalyticsFlushDto drain() {
        String day = dayKey(System.currentTimeMillis());
        long now = System.currentTimeMillis();
        List<AnalyticsFlushDto.MetricIncrement> metrics = new ArrayList<>();
        drainMap(metricCounters).forEach((metric, count) -> metrics.add(new AnalyticsFlushDto.MetricIncrement(metric, count)));
        List<AnalyticsFlushDto.PlayerMetricIncrement> players = new ArrayList<>();
        drainMap(playerCounters).forEach((key, count) -> players.add(new AnalyticsFlushDto.PlayerMetricIncrement(key.playerUuid(), key.metric(), count)));
        List<AnalyticsFlushDto.CommandIncrement> commands = new ArrayList<>();
        drainMap(commandCounters).forEach((command, count) -> commands.add(new AnalyticsFlushDto.CommandIncrement(command, count)));
        List<AnalyticsFlushDto.UniquePlayer> unique = new ArrayList<>();
        Map<UUID, UniqueSeen> uniqueSnapshot = drainMap(uniquePlayers);
        uniqueSnapshot.forEach((uuid, seen) -> unique.add(new AnalyticsFlushDto.UniquePlayer(uuid, seen.firstJoin(), seen.firstSeenAt())));
        // The server id comes from the settings current at drain time, so a reload changes it for
        // later flushes.
        return new AnalyticsFlushDto(day, settings.serverId(), metrics, players, commands, unique, now);
    }

    private void restore(AnalyticsFlushDto flush) {
        flush.metrics().forEach(metric -> metricCounters.merge(metric.metric(), metric.count(), Long::sum));
        flush.playerMetrics().forEach(metric -> playerCounters.merge(new PlayerMetricKey(metric.playerUuid(), metric.metric()), metric.count(), Long::sum));
        flush.commands().forEach(command -> commandCounters.merge(command.commandName(), command.count(), Long::sum));
        // Restored first-seen records are merged with any newer ones through UniqueSeen.merge, so
        // they keep the earliest time.
        flush.uniquePlayers().forEach(unique -> uniquePlayers.merge(unique.playerUuid(), new UniqueSeen(unique.firstJoin(), unique.firstSeenAt()), UniqueSeen::merge));
    }

    // Only entries still holding the value that was read are removed, so concurrent updates stay for the next drain.
    private <K, V> Map<K, V> drainMap(Map<K, V> source) {
        Map<K, V> copy = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : source.entrySet()) {
            // Example: the value read is 3 and another thread raises it to 4 first; the remove
            // fails, nothing is copied, and 4 stays for the next drain.
            if (source.remove(entry.getKey(), entry.getValue())) copy.put(entry.getKey(), entry.getValue());
        }
        return copy;
    }

    private DayWindow currentWindow() {
        LocalDate date = LocalDate.now(zone);
        long start = date.atStartOfDay(zone).toInstant().toEpochMilli();
        // The end is the next local midnight, so on a daylight-saving change the window is 23 or
        // 25 hours long.
        long end = date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
        return new DayWindow(date.format(DAY), start, end);
    }

    private String dayKey(long millis) {
        return Instant.ofEpochMilli(millis).atZone(zone).toLocalDate().format(DAY);
    }

    /**
     * Example: " /Spawn@2 now" is lowercased to "/spawn@2 now", loses the slash and the argument,
     * then the filter drops "@" to give "spawn2"; null or fully filtered input becomes "unknown",
     * and results are capped at 64 characters.
     */
    private String sanitizeCommand(String command) {
        String value = command == null ? "unknown" : command.trim().toLowerCase(Locale.ROOT);
        if (value.startsWith("/")) value = value.substring(1);
        int space = value.indexOf(' ');
        if (space >= 0) value = value.substring(0, space);
        value = value.replaceAll("[^a-z0-9:_-]", "");
        return value.isBlank() ? "unknown" : value.substring(0, Math.min(64, value.length()));
    }

    private record PlayerMetricKey(UUID playerUuid, String metric) { }
    private record DayWindow(String dayKey, long startMillis, long endMillis) { }
    private record UniqueSeen(boolean firstJoin, long firstSeenAt) {
        private UniqueSeen merge(UniqueSeen other) {
            return new UniqueSeen(firstJoin || other.firstJoin, Math.min(firstSeenAt, other.firstSeenAt));
        }
    }
}
