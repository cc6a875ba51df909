/*
 * Reads the profiles options from the modules and GUI config views into an immutable record. The
 * module calls load on enable and on every reload, then compares serverId between the old and new
 * instances.
 */
package vrx.nexcore.module.profiles;

import java.time.Duration;
import java.util.List;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.ConfigView;

/** Immutable profiles module configuration. */
public record ProfilesSettings(
        String serverId,
        Duration playtimeFlushInterval,
        int guiSize,
        List<String> statuses,
        int maxStatusLength
) {
    /** Loads module and GUI settings. */
    public static ProfilesSettings load(ConfigService configs) {
        ConfigView modules = configs.view(ConfigFile.MODULES);
        ConfigView gui = configs.view(ConfigFile.GUI);
        // The GUI size and status length are read with the 9–54 and 1–64 bounds as arguments.
        // List.copyOf makes an unmodifiable copy, so later changes to the source list do not alter
        // this record.
        return new ProfilesSettings(
                modules.getString("modules.profiles.server-id", "local"),
                modules.getDuration("modules.profiles.playtime-flush-interval"),
                gui.getInt("gui.profiles.size", 9, 54),
                List.copyOf(modules.getStringList("modules.profiles.custom-statuses")),
                modules.getInt("modules.profiles.status-max-length", 1, 64));
    }
}
