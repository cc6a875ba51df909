/*
 * Checks the analytics part of the modules file. The server id goes to the string check with flag
 * false, the flush and snapshot intervals are checked as durations, and top-command-limit is
 * checked against the bounds 1 and 50. Any problems are added to the errors list.
 */
package vrx.nexcore.config.validation;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.config.ConfigFile;

final class AnalyticsModuleConfigValidator implements ModuleSectionValidator {
    @Override public String moduleId() { return "analytics"; }

    @Override public void validate(YamlConfiguration config, List<String> errors) {
        ValidationSupport.string(ConfigFile.MODULES, config, "modules.analytics.server-id", false, errors);
        ValidationSupport.duration(ConfigFile.MODULES, config, "modules.analytics.flush-interval", errors);
        ValidationSupport.duration(ConfigFile.MODULES, config, "modules.analytics.snapshot-interval", errors);
        ValidationSupport.integer(ConfigFile.MODULES, config, "modules.analytics.top-command-limit", 1, 50, errors);
    }
}
