/*
 * Holds the debug flag from the "debug" key of the main config, defaulting to off. Messages are
 * logged with a "[Debug]" prefix only while the flag is on. `toggle` flips the flag and saves it
 * back.
 */
package vrx.nexcore.service;

import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;

public final class DebugManager {
    private final JavaPlugin plugin;
    private final ConfigService configService;
    /**
     * Volatile so a flip from `toggle` or `reload` is seen by threads calling `debug`.
     */
    private volatile boolean enabled;

    public DebugManager(JavaPlugin plugin, ConfigService configService) {
        this.plugin = plugin;
        this.configService = configService;
        reload();
    }

    public void reload() {
        this.enabled = configService.view(ConfigFile.CONFIG).getBoolean("debug", false);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void debug(String message, Logger logger) {
        if (enabled) logger.info("[Debug] " + message);
    }

    public void toggle() {
        enabled = !enabled;
        // The new state is persisted immediately, so it survives a later `reload` from the same
        // config.
        configService.setAndSave(ConfigFile.CONFIG, "debug", enabled);
    }

    public void debug(String message) {
        debug(message, plugin.getLogger());
    }
}
