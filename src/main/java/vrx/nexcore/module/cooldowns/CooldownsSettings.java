/*
 * Holds the cooldown module's settings from the modules config under "modules.cooldowns". Only the
 * server id has a default here ("local"); the intervals and sync flag take whatever ConfigView
 * returns for absent keys.
 */
package vrx.nexcore.module.cooldowns;

import java.time.Duration;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.ConfigView;

public record CooldownsSettings(
    String serverId,
    Duration cleanupInterval,
    boolean networkSyncEnabled,
    Duration networkSyncInterval) {

    public static CooldownsSettings load(ConfigService configs) {
        ConfigView view = configs.view(ConfigFile.MODULES);
        return new CooldownsSettings(
            view.getString("modules.cooldowns.server-id", "local"),
            view.getDuration("modules.cooldowns.cleanup-interval"),
            view.getBoolean("modules.cooldowns.network-sync.enabled"),
            view.getDuration("modules.cooldowns.network-sync.interval"));
    }
}
