/*
 * Checks the moderation module's freeze flags, jail check interval and jail distance, and the
 * notes limit.
 */
package vrx.nexcore.config.validation;

import static vrx.nexcore.config.ConfigFile.MODULES;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

final class ModerationModuleConfigValidator implements ModuleSectionValidator {
    @Override
    public String moduleId() {
        return "moderation";
    }

    @Override
    public void validate(YamlConfiguration config, List<String> errors) {
        ValidationSupport.bool(MODULES, config,"modules.moderation.freeze.block-inventory", errors);
        ValidationSupport.bool(MODULES, config,"modules.moderation.freeze.notify-staff-on-disconnect", errors);
        ValidationSupport.duration(MODULES, config,"modules.moderation.jail.check-interval", errors);
        // Jail distance must be within 1..256, and notes.limit within 1..200.
        ValidationSupport.optionalDouble(MODULES, config,"modules.moderation.jail.max-distance", 1D, 256D, errors);
        ValidationSupport.integer(MODULES, config,"modules.moderation.notes.limit", 1, 200, errors);
    }
}
