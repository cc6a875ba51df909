/*
 * Batch of analytics deltas for one day key and server: global metric counts, per-player metric
 * counts, command counts and unique players seen, with first-join flag and first-seen time.
 */
package vrx.nexcore.database.dto;

import java.util.List;
import java.util.UUID;

public record AnalyticsFlushDto(
        String dayKey,
        String serverId,
        List<MetricIncrement> metrics,
        List<PlayerMetricIncrement> playerMetrics,
        List<CommandIncrement> commands,
        List<UniquePlayer> uniquePlayers,
        long timestamp
) {

    public record MetricIncrement(String metric, long count) {
    }

    public record PlayerMetricIncrement(UUID playerUuid, String metric, long count) {
    }

    public record CommandIncrement(String commandName, long count) {
    }

    public record UniquePlayer(UUID playerUuid, boolean firstJoin, long firstSeenAt) {
    }
}
