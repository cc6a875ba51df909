/*
 * Read-only analytics totals for the current day plus all-time unique players, economy flow and
 * top command counts.
 */
package vrx.nexcore.database.dto;

import java.math.BigDecimal;
import java.util.Map;

public record AnalyticsSnapshotDto(
        long totalUniquePlayers,
        long uniquePlayersToday,
        long newPlayersToday,
        long sessionsToday,
        long commandsToday,
        long teleportsToday,
        long moderationActionsToday,
        long reportsToday,
        long ticketsToday,
        long staffActivityToday,
        long economyTransactionsToday,
        BigDecimal economyFlowToday,
        Map<String, Long> topCommands
) {

    /**
     * A null flow becomes zero and a null map becomes empty. Map.copyOf makes an unmodifiable copy
     * that later changes to the caller's map cannot reach, and it throws on null keys or values.
     */
    public AnalyticsSnapshotDto {
        economyFlowToday = economyFlowToday == null ? BigDecimal.ZERO : economyFlowToday;
        topCommands = Map.copyOf(topCommands == null ? Map.of() : topCommands);
    }
}
