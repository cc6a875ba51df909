/*
 * Checks the modules.presentation section of the modules config and appends one message per
 * problem to the caller's errors list. General keys are checked first, then animations, which are
 * optional, and then events, of which at least one must exist. Each event is checked for timing,
 * title, actionbar, boss bar, countdown, sound and condition settings. Game modes are checked here
 * entry by entry, and the other condition values are passed to ValidationSupport.
 */
package vrx.nexcore.config.validation;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.config.ConfigFile;

final class PresentationModuleConfigValidator implements ModuleSectionValidator {
    @Override
    public String moduleId() {
        return "presentation";
    }

    @Override
    public void validate(YamlConfiguration config, List<String> errors) {
        ValidationSupport.string(ConfigFile.MODULES, config, "modules.presentation.server-id", false, errors);
        ValidationSupport.string(ConfigFile.MODULES, config, "modules.presentation.staff-permission", false, errors);
        ValidationSupport.duration(ConfigFile.MODULES, config, "modules.presentation.tick-interval", errors);
        ValidationSupport.duration(ConfigFile.MODULES, config, "modules.presentation.placeholder-cache", errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.presentation.server-switch.returning-join-fallback", errors);
        ConfigurationSection presentationAnimations = config.getConfigurationSection("modules.presentation.animations");
        // With no animations section there is nothing to check and nothing is reported; an empty
        // section is also accepted.
        if (presentationAnimations != null) {
            for (String animation : presentationAnimations.getKeys(false)) {
                ValidationSupport.duration(ConfigFile.MODULES, config, "modules.presentation.animations." + animation + ".interval", errors);
                ValidationSupport.stringList(ConfigFile.MODULES, config, "modules.presentation.animations." + animation + ".frames", errors);
            }
        }
        ConfigurationSection presentationEvents = config.getConfigurationSection("modules.presentation.events");
        // Unlike animations, a missing or empty events section is an error, reported once.
        if (presentationEvents == null || presentationEvents.getKeys(false).isEmpty()) {
            errors.add(ValidationSupport.loc(ConfigFile.MODULES, "modules.presentation.events") + " must contain at least one event");
        } else {
            for (String event : presentationEvents.getKeys(false)) {
                // The trailing dot lets each field name be appended, so event join yields
                // modules.presentation.events.join.delay.
                String ep = "modules.presentation.events." + event + ".";
                ValidationSupport.bool(ConfigFile.MODULES, config, ep + "enabled", errors);
                ValidationSupport.integer(ConfigFile.MODULES, config, ep + "priority", -100000, 100000, errors);
                ValidationSupport.duration(ConfigFile.MODULES, config, ep + "delay", errors);
                ValidationSupport.duration(ConfigFile.MODULES, config, ep + "duration", errors);
                ValidationSupport.string(ConfigFile.MODULES, config, ep + "title", true, errors);
                ValidationSupport.string(ConfigFile.MODULES, config, ep + "subtitle", true, errors);
                // fade-in and fade-out may be 0, while stay must be at least 1.
                ValidationSupport.integer(ConfigFile.MODULES, config, ep + "title-times.fade-in", 0, 200, errors);
                ValidationSupport.integer(ConfigFile.MODULES, config, ep + "title-times.stay", 1, 1200, errors);
                ValidationSupport.integer(ConfigFile.MODULES, config, ep + "title-times.fade-out", 0, 200, errors);
                ValidationSupport.string(ConfigFile.MODULES, config, ep + "actionbar", true, errors);
                // Boss bar, countdown and sound values are checked whether or not their enabled
                // flags are true.
                ValidationSupport.bool(ConfigFile.MODULES, config, ep + "bossbar.enabled", errors);
                ValidationSupport.string(ConfigFile.MODULES, config, ep + "bossbar.text", true, errors);
                ValidationSupport.enumString(ConfigFile.MODULES, config, ep + "bossbar.color", Set.of("pink", "blue", "red", "green", "yellow", "purple", "white"), errors);
                ValidationSupport.enumString(ConfigFile.MODULES, config, ep + "bossbar.style", Set.of("solid", "segmented_6", "segmented_10", "segmented_12", "segmented_20"), errors);
                ValidationSupport.bool(ConfigFile.MODULES, config, ep + "countdown.enabled", errors);
                ValidationSupport.string(ConfigFile.MODULES, config, ep + "countdown.format", false, errors);
                ValidationSupport.bool(ConfigFile.MODULES, config, ep + "sound.enabled", errors);
                ValidationSupport.optionalSound(ConfigFile.MODULES, config, ep + "sound.name", errors);
                ValidationSupport.optionalDouble(ConfigFile.MODULES, config, ep + "sound.volume", 0.0D, 10.0D, errors);
                ValidationSupport.optionalDouble(ConfigFile.MODULES, config, ep + "sound.pitch", 0.5D, 2.0D, errors);
                ValidationSupport.stringList(ConfigFile.MODULES, config, ep + "conditions.worlds", errors);
                ValidationSupport.stringList(ConfigFile.MODULES, config, ep + "conditions.servers", errors);
                ValidationSupport.stringList(ConfigFile.MODULES, config, ep + "conditions.permissions", errors);
                ValidationSupport.stringList(ConfigFile.MODULES, config, ep + "conditions.gamemodes", errors);
                // getStringList yields an empty list when the key is absent, so a missing
                // gamemodes list adds nothing here. The key's type is already reported by the
                // stringList call above.
                for (String gameMode : config.getStringList(ep + "conditions.gamemodes")) {
                    // Matching ignores case because entries are upper-cased with Locale.ROOT, so
                    // creative is accepted whatever the server's default locale is. Each unknown
                    // entry, such as hardcore, adds its own message, and a repeated bad entry is
                    // reported once per occurrence.
                    if (!Set.of("SURVIVAL", "CREATIVE", "ADVENTURE", "SPECTATOR").contains(gameMode.toUpperCase(Locale.ROOT))) {
                        errors.add(ValidationSupport.loc(ConfigFile.MODULES, ep + "conditions.gamemodes") + " contains invalid gamemode '" + gameMode + "'");
                    }
                }
                ValidationSupport.enumString(ConfigFile.MODULES, config, ep + "conditions.afk", Set.of("any", "afk", "active"), errors);
                ValidationSupport.enumString(ConfigFile.MODULES, config, ep + "conditions.staff", Set.of("any", "staff", "player"), errors);
            }
        }
    }
}
