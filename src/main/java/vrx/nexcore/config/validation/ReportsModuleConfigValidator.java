/*
 * Checks the modules.reports section: the spam cooldown, the per-reporter and listing limits, the
 * reason length bounds, staff notifications and the DiscordSRV and webhook integration settings.
 * Each problem is appended to the caller's errors list. The two reason lengths are range-checked
 * separately and then compared with each other.
 */
package vrx.nexcore.config.validation;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.config.ConfigFile;

final class ReportsModuleConfigValidator implements ModuleSectionValidator {
    @Override
    public String moduleId() {
        return "reports";
    }

    @Override
    public void validate(YamlConfiguration config, List<String> errors) {
        ValidationSupport.duration(ConfigFile.MODULES, config, "modules.reports.spam-cooldown", errors);
        ValidationSupport.integer(ConfigFile.MODULES, config, "modules.reports.max-open-per-reporter", 1, 100, errors);
        ValidationSupport.integer(ConfigFile.MODULES, config, "modules.reports.reason.min-length", 1, 256, errors);
        ValidationSupport.integer(ConfigFile.MODULES, config, "modules.reports.reason.max-length", 1, 2048, errors);
        // The comparison runs only when both values are integers, so a missing bound gets just its
        // own message. The allowed ranges overlap only in part: min 200 with max 100 lies inside
        // both ranges yet adds this message, while min 256 with max 256 passes.
        if (config.isInt("modules.reports.reason.min-length") && config.isInt("modules.reports.reason.max-length")
                && config.getInt("modules.reports.reason.min-length") > config.getInt("modules.reports.reason.max-length")) {
            errors.add(ValidationSupport.loc(ConfigFile.MODULES, "modules.reports.reason.min-length") + " must not exceed modules.reports.reason.max-length");
        }
        ValidationSupport.integer(ConfigFile.MODULES, config, "modules.reports.gui-limit", 1, 54, errors);
        ValidationSupport.integer(ConfigFile.MODULES, config, "modules.reports.history-limit", 1, 100, errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.reports.staff-notifications", errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.reports.integrations.discordsrv.enabled", errors);
        ValidationSupport.string(ConfigFile.MODULES, config, "modules.reports.integrations.discordsrv.channel", false, errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.reports.integrations.webhook.enabled", errors);
        // The url is checked even when the webhook is disabled, and the channel above is checked
        // even when DiscordSRV is disabled.
        ValidationSupport.string(ConfigFile.MODULES, config, "modules.reports.integrations.webhook.url", true, errors);
    }
}
