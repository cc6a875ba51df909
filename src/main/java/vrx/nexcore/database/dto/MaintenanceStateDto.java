/*
 * Maintenance state per scope with an optional scheduled start, message and the server that set
 * it.
 */
package vrx.nexcore.database.dto;

public record MaintenanceStateDto(
        String scopeKey,
        boolean enabled,
        Long startsAt,
        String motd,
        long updatedAt,
        String sourceServer
) {

    public boolean isScheduled(long now) {
        return startsAt != null && startsAt > now;
    }

    /**
     * Active when enabled or when a scheduled start has passed: with startsAt 1000, now 1000 is
     * active and now 999 is only scheduled.
     */
    public boolean isActive(long now) {
        return enabled || (startsAt != null && startsAt <= now);
    }
}
