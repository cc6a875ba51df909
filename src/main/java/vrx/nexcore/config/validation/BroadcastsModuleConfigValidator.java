/*
 * Checks the broadcasts part of the modules file in two stages. First come the fixed settings for
 * autobroadcast, the network relay and output titles. Then each child of autobroadcast.messages is
 * checked for its type, text, subtitle, world, network flag, sound and duration. A missing
 * messages section adds one error and ends the checks. Sound names are also resolved through
 * SoundCompat, so unknown sounds are reported.
 */
package vrx.nexcore.config.validation;

import java.util.List;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.platform.SoundCompat;

final class BroadcastsModuleConfigValidator implements ModuleSectionValidator {
    @Override public String moduleId() { return "broadcasts"; }

    @Override public void validate(YamlConfiguration config, List<String> errors) {
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.broadcasts.autobroadcast.enabled", errors);
        ValidationSupport.duration(ConfigFile.MODULES, config, "modules.broadcasts.autobroadcast.interval", errors);
        ValidationSupport.enumString(ConfigFile.MODULES, config, "modules.broadcasts.autobroadcast.mode", Set.of("sequential", "random"), errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.broadcasts.network.enabled", errors);
        ValidationSupport.string(ConfigFile.MODULES, config, "modules.broadcasts.network.server-id", false, errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.broadcasts.network.scheduled-broadcaster", errors);
        ValidationSupport.duration(ConfigFile.MODULES, config, "modules.broadcasts.network.poll-interval", errors);
        ValidationSupport.string(ConfigFile.MODULES, config, "modules.broadcasts.output.chat-format", false, errors);
        // The two fade timings use a lower bound of 0, while stay starts at 1.
        ValidationSupport.integer(ConfigFile.MODULES, config, "modules.broadcasts.output.title.fade-in", 0, 200, errors);
        ValidationSupport.integer(ConfigFile.MODULES, config, "modules.broadcasts.output.title.stay", 1, 1_200, errors);
        ValidationSupport.integer(ConfigFile.MODULES, config, "modules.broadcasts.output.title.fade-out", 0, 200, errors);

        // getConfigurationSection returns null both when the path is absent and when it holds a
        // value that is not a section, such as a list. Either case gives the single section error
        // and skips the per-message checks.
        ConfigurationSection broadcasts = config.getConfigurationSection("modules.broadcasts.autobroadcast.messages");
        if (broadcasts == null) {
            errors.add(ValidationSupport.loc(ConfigFile.MODULES, "modules.broadcasts.autobroadcast.messages") + " must be a configuration section");
            return;
        }
        // getKeys(false) lists direct children only, so each key names one message. For example,
        // the key welcome gives the base modules.broadcasts.autobroadcast.messages.welcome. An
        // empty section adds no errors.
        for (String key : broadcasts.getKeys(false)) {
            String base = "modules.broadcasts.autobroadcast.messages." + key;
            ValidationSupport.enumString(ConfigFile.MODULES, config, base + ".type", Set.of("chat", "title", "actionbar", "bossbar"), errors);
            ValidationSupport.string(ConfigFile.MODULES, config, base + ".message", false, errors);
            ValidationSupport.string(ConfigFile.MODULES, config, base + ".subtitle", true, errors);
            ValidationSupport.string(ConfigFile.MODULES, config, base + ".world", false, errors);
            ValidationSupport.bool(ConfigFile.MODULES, config, base + ".network", errors);
            ValidationSupport.string(ConfigFile.MODULES, config, base + ".sound", true, errors);
            // The empty default and the trim make a missing or whitespace-only sound count as no
            // sound. Only a non-empty name that SoundCompat cannot resolve adds this error.
            String sound = config.getString(base + ".sound", "").trim();
            if (!sound.isEmpty() && SoundCompat.resolve(sound) == null) {
                errors.add(ValidationSupport.loc(ConfigFile.MODULES, base + ".sound") + " must be empty or a valid Bukkit Sound");
            }
            ValidationSupport.duration(ConfigFile.MODULES, config, base + ".duration", errors);
        }
    }
}
