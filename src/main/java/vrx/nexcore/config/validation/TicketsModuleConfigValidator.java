/*
 * Checks the tickets module. It applies inclusive integer bounds to the open, list and message
 * limits, requires the auto-close flag to be a boolean, and requires its delay and check interval
 * to parse as durations.
 */
package vrx.nexcore.config.validation;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.config.ConfigFile;

final class TicketsModuleConfigValidator implements ModuleSectionValidator {

    @Override
    public String moduleId() {
        return "tickets";
    }

    @Override
    public void validate(YamlConfiguration config, List<String> errors) {
        ValidationSupport.integer(ConfigFile.MODULES, config, "modules.tickets.max-open", 1, 100, errors);
        // The upper bound of 54 is tighter than the other two limits.
        ValidationSupport.integer(ConfigFile.MODULES, config, "modules.tickets.list-limit", 1, 54, errors);
        ValidationSupport.integer(ConfigFile.MODULES, config, "modules.tickets.message-limit", 1, 500, errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.tickets.auto-close.enabled", errors);
        ValidationSupport.duration(ConfigFile.MODULES, config, "modules.tickets.auto-close.after", errors);
        ValidationSupport.duration(ConfigFile.MODULES, config, "modules.tickets.auto-close.check-interval", errors);
    }
}
