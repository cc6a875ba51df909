/*
 * Reads the world-manager options from the modules config into an immutable record, using built-in
 * defaults for every key except the delete confirmation timeout, which is read without a default.
 */
package vrx.nexcore.module.worldmanager;

import java.time.Duration;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.ConfigView;

/**
 * Parsed world-manager module settings from the modules config.
 */
public record WorldManagerSettings(
        String fallbackWorld,
        boolean movePlayersOnUnload,
        boolean autoLoadConfiguredWorlds,
        boolean backupBeforeDelete,
        Duration deleteConfirmationTimeout
) {
    public static WorldManagerSettings load(ConfigService configs) {
        ConfigView view = configs.view(ConfigFile.MODULES);
        // Every key is this prefix plus a relative path, so "fallback-world" is read from
        // "modules.world-manager.fallback-world" and nested keys such as
        // "delete.backup-before-delete" keep their own dots.
        String base = "modules.world-manager.";
        return new WorldManagerSettings(
                view.getString(base + "fallback-world", "world"),
                view.getBoolean(base + "safe-unload.move-players", true),
                view.getBoolean(base + "auto-load-configured-worlds", true),
                view.getBoolean(base + "delete.backup-before-delete", true),
                view.getDuration(base + "delete.confirmation-timeout")
        );
    }
}
