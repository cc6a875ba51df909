/*
 * Checks the afk part of the modules file with ValidationSupport checks, each adding its problems
 * to the shared errors list. The automatic delay, the check interval and the auto-kick delay are
 * checked one at a time. No check compares them, so an auto-kick delay shorter than
 * automatic-after is not reported here.
 */
package vrx.nexcore.config.validation;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.config.ConfigFile;

final class AfkModuleConfigValidator implements ModuleSectionValidator {
    @Override public String moduleId() { return "afk"; }

    @Override public void validate(YamlConfiguration config, List<String> errors) {
        ValidationSupport.duration(ConfigFile.MODULES, config, "modules.afk.automatic-after", errors);
        ValidationSupport.duration(ConfigFile.MODULES, config, "modules.afk.check-interval", errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.afk.prefix-enabled", errors);
        // The prefix passes true as the string flag, the same value given to the broadcast sound,
        // which that validator accepts when empty.
        ValidationSupport.string(ConfigFile.MODULES, config, "modules.afk.prefix", true, errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.afk.broadcast-changes", errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.afk.disable-rewards-while-afk", errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.afk.auto-kick.enabled", errors);
        ValidationSupport.duration(ConfigFile.MODULES, config, "modules.afk.auto-kick.after", errors);
    }
}
