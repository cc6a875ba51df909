/*
 * Builds the analytics settings from the modules config file: the server id defaults to "local"
 * and is trimmed, the two intervals are read as durations, and the top-command limit is read with
 * 1 and 50 passed as its bounds.
 */
package vrx.nexcore.module.analytics;

import java.time.Duration;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.ConfigView;

public record AnalyticsSettings(String serverId, Duration flushInterval, Duration snapshotInterval, int topCommandLimit) {
    public static AnalyticsSettings load(ConfigService configs) {
        ConfigView view = configs.view(ConfigFile.MODULES);
        // The service reads topCommandLimit for each snapshot and serverId for each flush.
        return new AnalyticsSettings(
                view.getString("modules.analytics.server-id", "local").trim(),
                view.getDuration("modules.analytics.flush-interval"),
                view.getDuration("modules.analytics.snapshot-interval"),
                view.getInt("modules.analytics.top-command-limit", 1, 50));
    }
}
