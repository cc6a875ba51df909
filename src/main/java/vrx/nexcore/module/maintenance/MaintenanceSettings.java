/*
 * Loads the maintenance module's settings from the modules config file into an immutable record.
 * `load` reads each key under the "modules.maintenance." prefix and supplies a default for most of
 * them. It parses the default scope with SERVER as the fallback. It also turns the countdown
 * announcement list into a descending, unmodifiable list.
 */
package vrx.nexcore.module.maintenance;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.ConfigView;

public record MaintenanceSettings(
        String serverId,
        MaintenanceScope defaultScope,
        boolean networkEnabled,
        Duration pollInterval,
        String joinDenyMessage,
        boolean kickExisting,
        String kickMessage,
        boolean motdEnabled,
        String activeMotd,
        String scheduledMotd,
        List<Integer> countdownSeconds
) {
    public static MaintenanceSettings load(ConfigService configs) {
        ConfigView view = configs.view(ConfigFile.MODULES);
        String root = "modules.maintenance.";
        // The bounds 1 and 86,400 are passed to the view together with the key.
        List<Integer> raw = view.getIntList(root + "countdown.announce-at-seconds", 1, 86_400);
        // The values are copied into an ArrayList so that sorting never touches the list the view
        // returned.
        List<Integer> countdown = new ArrayList<>(raw);
        // Largest first, so [10, 300, 60] becomes [300, 60, 10].
        countdown.sort(Comparator.reverseOrder());
        return new MaintenanceSettings(
                view.getString(root + "server-id", "local"),
                MaintenanceScope.parse(view.getString(root + "default-scope", "server"), MaintenanceScope.SERVER),
                view.getBoolean(root + "network.enabled", false),
                view.getDuration(root + "network.poll-interval"),
                view.getString(root + "join-deny-message", "&cThis server is currently under maintenance."),
                view.getBoolean(root + "kick.existing-players", true),
                view.getString(root + "kick.message", "&cThe server entered maintenance mode."),
                view.getBoolean(root + "motd.enabled", true),
                view.getString(root + "motd.active", "&cMaintenance Mode\n&7Please try again later."),
                view.getString(root + "motd.scheduled", "&eMaintenance in {time}\n&7Please prepare to disconnect."),
                List.copyOf(countdown));
    }
}
