/*
 * Holds static checks for two top-level files: validateConfig covers language, the flags, the
 * prefix and network bridge settings in the main config, and validateSettings covers platform,
 * performance, defaults and web-panel console lists in the settings file. Both add messages to the
 * caller's errors list and keep no state, and the private constructor means the class is only used
 * through these statics.
 */
package vrx.nexcore.config.validation;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.config.ConfigFile;

final class GeneralConfigValidator {
    private GeneralConfigValidator() {
    }

    static void validateConfig(YamlConfiguration config, List<String> errors) {
        // The language value must be one of ValidationSupport.LANGUAGES.
        ValidationSupport.enumString(ConfigFile.CONFIG, config, "language", ValidationSupport.LANGUAGES, errors);
        ValidationSupport.bool(ConfigFile.CONFIG, config, "language-per-player", errors);
        ValidationSupport.bool(ConfigFile.CONFIG, config, "debug", errors);
        ValidationSupport.string(ConfigFile.CONFIG, config, "prefix", false, errors);
        ValidationSupport.bool(ConfigFile.CONFIG, config, "network.enabled", errors);
        ValidationSupport.string(ConfigFile.CONFIG, config, "network.network-id", false, errors);
        ValidationSupport.string(ConfigFile.CONFIG, config, "network.server-id", false, errors);
        ValidationSupport.string(ConfigFile.CONFIG, config, "network.bridge.channel", false, errors);
        // The isString guard limits the format check to real string values. The pattern needs a
        // lowercase namespace, a colon, and then a lowercase path that may also contain "/". So
        // "nexcore:bridge" passes, while "NexCore:Bridge" and "bridge" fail.
        if (config.isString("network.bridge.channel")
            && !config.getString("network.bridge.channel", "").matches("^[a-z0-9_.-]+:[a-z0-9/._-]+$")) {
            errors.add("config.yml:network.bridge.channel must be a lowercase namespaced channel such as nexcore:bridge");
        }
        // The bridge stale timeout must be between 5 and 300 seconds.
        ValidationSupport.integer(ConfigFile.CONFIG, config, "network.bridge.stale-after-seconds", 5, 300, errors);
    }

    static void validateSettings(YamlConfiguration config, List<String> errors) {
        ValidationSupport.bool(ConfigFile.SETTINGS, config, "platform.paper-enhancements", errors);
        // Using Integer.MAX_VALUE as the upper bound means any non-negative int is accepted for
        // the cache time.
        ValidationSupport.integer(ConfigFile.SETTINGS, config, "performance.placeholder-cache-ms", 0, Integer.MAX_VALUE, errors);
        // The defaults are checked with the optional variants, and the multiplier must not be
        // negative.
        ValidationSupport.optionalDuration(ConfigFile.SETTINGS, config, "defaults.teleport-delay", errors);
        ValidationSupport.optionalMaterial(ConfigFile.SETTINGS, config, "defaults.menu-material", errors);
        ValidationSupport.optionalSound(ConfigFile.SETTINGS, config, "defaults.notification-sound", errors);
        ValidationSupport.optionalWorld(ConfigFile.SETTINGS, config, "defaults.world", errors);
        ValidationSupport.optionalPermission(ConfigFile.SETTINGS, config, "defaults.permission", errors);
        ValidationSupport.optionalDouble(ConfigFile.SETTINGS, config, "defaults.multiplier", 0D, Double.MAX_VALUE, errors);
        ValidationSupport.stringList(ConfigFile.SETTINGS, config, "web-panel.console.blocked-commands", errors);
        ValidationSupport.stringList(ConfigFile.SETTINGS, config, "web-panel.console.critical-commands", errors);
    }
}
