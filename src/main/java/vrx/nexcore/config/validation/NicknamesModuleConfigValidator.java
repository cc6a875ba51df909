/*
 * Checks the modules.nicknames section of the modules config and appends one message per problem
 * to the caller's errors list instead of throwing. The two length bounds, the colour and
 * formatting flags, the blocked names list and the tablist and nametag settings are each passed to
 * ValidationSupport. A cross-field check then makes sure the minimum length does not exceed the
 * maximum.
 */
package vrx.nexcore.config.validation;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.config.ConfigFile;

final class NicknamesModuleConfigValidator implements ModuleSectionValidator {
    @Override
    public String moduleId() {
        // The returned id equals the segment after "modules." in every path this validator reads.
        return "nicknames";
    }

    @Override
    public void validate(YamlConfiguration config, List<String> errors) {
        ValidationSupport.integer(ConfigFile.MODULES, config, "modules.nicknames.min-length", 1, 64, errors);
        ValidationSupport.integer(ConfigFile.MODULES, config, "modules.nicknames.max-length", 1, 64, errors);
        // The comparison runs only when both keys hold integers, so a missing or mistyped bound
        // gets only its own message from the checks above. Equal bounds pass; min 10 with max 5
        // adds this message, and min 70 with max 65 adds it next to any range messages for those
        // values.
        if (config.isInt("modules.nicknames.min-length") && config.isInt("modules.nicknames.max-length")
                && config.getInt("modules.nicknames.min-length") > config.getInt("modules.nicknames.max-length")) {
            errors.add(ValidationSupport.loc(ConfigFile.MODULES, "modules.nicknames.min-length")
                    + " must not be greater than modules.nicknames.max-length");
        }
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.nicknames.colors", errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.nicknames.formatting", errors);
        ValidationSupport.stringList(ConfigFile.MODULES, config, "modules.nicknames.blocked-names", errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.nicknames.tablist.enabled", errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.nicknames.nametag.enabled", errors);
        ValidationSupport.string(ConfigFile.MODULES, config, "modules.nicknames.nametag.prefix-format", true, errors);
        ValidationSupport.string(ConfigFile.MODULES, config, "modules.nicknames.nametag.suffix-format", true, errors);
    }
}
