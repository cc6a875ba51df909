/*
 * Checks the admin-panel part of the modules file. The title and warning reason go to the string
 * check with flag false, rows is checked against the bounds 1 and 6, and the default jail duration
 * goes to the duration check. Any problems are appended to the caller's list.
 */
package vrx.nexcore.config.validation;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.config.ConfigFile;

final class AdminPanelModuleConfigValidator implements ModuleSectionValidator {
    @Override public String moduleId(){return "admin-panel";}
    @Override public void validate(YamlConfiguration config, List<String> errors){
        ValidationSupport.string(ConfigFile.MODULES, config, "modules.admin-panel.title", false, errors);
        ValidationSupport.integer(ConfigFile.MODULES, config, "modules.admin-panel.rows", 1, 6, errors);
        ValidationSupport.string(ConfigFile.MODULES, config, "modules.admin-panel.warning-reason", false, errors);
        ValidationSupport.duration(ConfigFile.MODULES, config, "modules.admin-panel.default-jail-duration", errors);
    }
}
