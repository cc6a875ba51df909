/*
 * Holds an immutable snapshot of the reports module settings, read from the modules config under
 * the "modules.reports." prefix.
 */
package vrx.nexcore.module.reports;

import java.time.Duration;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.ConfigView;

public record ReportsSettings(Duration spamCooldown, int maxOpenPerReporter, int minReasonLength, int maxReasonLength, int guiLimit, int historyLimit, boolean staffNotifications, boolean discordSrvEnabled, String discordSrvChannel, boolean webhookEnabled, String webhookUrl) {
    public static ReportsSettings load(ConfigService configs) {
        ConfigView v = configs.view(ConfigFile.MODULES); String b = "modules.reports.";
        // The integer keys are read with inclusive bounds, such as 1 to 54 for gui-limit and 1 to
        // 2048 for the maximum reason length; the booleans and strings fall back to the defaults
        // given here.
        return new ReportsSettings(v.getDuration(b + "spam-cooldown"), v.getInt(b + "max-open-per-reporter", 1, 100), v.getInt(b + "reason.min-length", 1, 256), v.getInt(b + "reason.max-length", 1, 2048), v.getInt(b + "gui-limit", 1, 54), v.getInt(b + "history-limit", 1, 100), v.getBoolean(b + "staff-notifications", true), v.getBoolean(b + "integrations.discordsrv.enabled", false), v.getString(b + "integrations.discordsrv.channel", "global"), v.getBoolean(b + "integrations.webhook.enabled", false), v.getString(b + "integrations.webhook.url", ""));
    }
}
