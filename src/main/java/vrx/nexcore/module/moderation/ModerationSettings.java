/*
 * Holds the moderation options read from the modules config file. load builds a new immutable
 * record, so a reload replaces the whole object rather than changing fields in place.
 */
package vrx.nexcore.module.moderation;

import java.time.Duration;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.ConfigView;

public record ModerationSettings(boolean freezeBlockInventory, boolean freezeNotifyDisconnect,
 boolean freezeBlockTeleport, boolean freezeBlockVehicles, Duration jailCheckInterval,
 double jailMaxDistance, int notesLimit, int historyLimit) {
    /**
     * Each freeze flag falls back to true when its key is missing. The listener compares
     * jailMaxDistance squared, so 10.0 allows a squared distance up to 100.
     */
    public static ModerationSettings load(ConfigService configs) { ConfigView v = configs.view(ConfigFile.MODULES); return new ModerationSettings(
        v.getBoolean("modules.moderation.freeze.block-inventory", true), v.getBoolean("modules.moderation.freeze.notify-staff-on-disconnect", true),
        v.getBoolean("modules.moderation.freeze.block-teleport", true), v.getBoolean("modules.moderation.freeze.block-vehicles", true),
        v.getDuration("modules.moderation.jail.check-interval"), v.getDouble("modules.moderation.jail.max-distance",1.0,256.0),
        v.getInt("modules.moderation.notes.limit",1,200), v.getInt("modules.moderation.history-limit",1,200));
    }
}
