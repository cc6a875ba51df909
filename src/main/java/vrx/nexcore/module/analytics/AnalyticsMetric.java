package vrx.nexcore.module.analytics;

/** The counters analytics keeps per day and player; name() is the stored metric key. */
public enum AnalyticsMetric {
    SESSIONS,
    COMMANDS,
    TELEPORTS,
    MODERATION_ACTIONS,
    STAFF_ACTIVITY,
    REPORTS,
    TICKETS,
    ECONOMY_TRANSACTIONS,
    ECONOMY_FLOW
}
