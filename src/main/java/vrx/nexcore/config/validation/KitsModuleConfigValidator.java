/*
 * Checks the kits module's default cooldown as a duration and its permission default as a boolean.
 * It runs only while the kits module is enabled.
 */
package vrx.nexcore.config.validation;

import static vrx.nexcore.config.ConfigFile.MODULES;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

final class KitsModuleConfigValidator implements ModuleSectionValidator {
    @Override
    public String moduleId() {
        return "kits";
    }

    @Override
    public void validate(YamlConfiguration config, List<String> errors) {
        ValidationSupport.duration(MODULES, config,"modules.kits.default-cooldown", errors);
        ValidationSupport.bool(MODULES, config,"modules.kits.require-permission-by-default", errors);
    }
}
