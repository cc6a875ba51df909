/*
 * Checks the modules.rtp section: search radii, attempt limit, world border and water flags, world
 * lists, cooldown, economy settings and the hook toggles. Each problem is appended to the caller's
 * errors list, and the two radii are range-checked separately before being compared.
 */
package vrx.nexcore.config.validation;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.config.ConfigFile;

final class RtpModuleConfigValidator implements ModuleSectionValidator {
    @Override
    public String moduleId() {
        return "rtp";
    }

    @Override
    public void validate(YamlConfiguration config, List<String> errors) {
        // min-radius may be 0, while max-radius must be at least 1; both are capped at 30000000.
        ValidationSupport.integer(ConfigFile.MODULES, config, "modules.rtp.min-radius", 0, 30000000, errors);
        ValidationSupport.integer(ConfigFile.MODULES, config, "modules.rtp.max-radius", 1, 30000000, errors);
        // The comparison runs only when both radii are integers. Equal radii pass, while min 500
        // with max 100 adds this message even though each value lies in its own range.
        if (config.isInt("modules.rtp.min-radius") && config.isInt("modules.rtp.max-radius")
                && config.getInt("modules.rtp.min-radius") > config.getInt("modules.rtp.max-radius")) {
            errors.add(ValidationSupport.loc(ConfigFile.MODULES, "modules.rtp.min-radius") + " must not be greater than modules.rtp.max-radius");
        }
        ValidationSupport.integer(ConfigFile.MODULES, config, "modules.rtp.max-attempts", 1, 256, errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.rtp.respect-world-border", errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.rtp.avoid-water", errors);
        ValidationSupport.stringList(ConfigFile.MODULES, config, "modules.rtp.world-whitelist", errors);
        ValidationSupport.stringList(ConfigFile.MODULES, config, "modules.rtp.world-blacklist", errors);
        ValidationSupport.duration(ConfigFile.MODULES, config, "modules.rtp.cooldown", errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.rtp.economy-enabled", errors);
        // The cost is bounded from 0 to 1000000000 and is checked whether or not economy-enabled
        // is true.
        ValidationSupport.decimal(ConfigFile.MODULES, config, "modules.rtp.economy-cost", 0.0D, 1000000000.0D, errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.rtp.hooks.worldguard", errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.rtp.hooks.griefprevention", errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.rtp.hooks.lands", errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.rtp.hooks.towny", errors);
    }
}
