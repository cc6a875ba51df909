/*
 * Checks the maintenance module: server id, scope, network polling, the deny, kick and MOTD texts,
 * and the countdown announcement times. Like every module validator, it runs only when its module
 * is enabled.
 */
package vrx.nexcore.config.validation;

import static vrx.nexcore.config.ConfigFile.MODULES;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

final class MaintenanceModuleConfigValidator implements ModuleSectionValidator {
    @Override
    public String moduleId() {
        return "maintenance";
    }

    @Override
    public void validate(YamlConfiguration config, List<String> errors) {
        ValidationSupport.string(MODULES, config,"modules.maintenance.server-id", false, errors);
        // Scope must be exactly "server" or "network".
        ValidationSupport.enumString(MODULES, config,"modules.maintenance.default-scope", java.util.Set.of("server", "network"), errors);
        ValidationSupport.bool(MODULES, config,"modules.maintenance.network.enabled", errors);
        ValidationSupport.duration(MODULES, config,"modules.maintenance.network.poll-interval", errors);
        ValidationSupport.string(MODULES, config,"modules.maintenance.join-deny-message", false, errors);
        ValidationSupport.bool(MODULES, config,"modules.maintenance.kick.existing-players", errors);
        ValidationSupport.string(MODULES, config,"modules.maintenance.kick.message", false, errors);
        ValidationSupport.bool(MODULES, config,"modules.maintenance.motd.enabled", errors);
        ValidationSupport.string(MODULES, config,"modules.maintenance.motd.active", false, errors);
        ValidationSupport.string(MODULES, config,"modules.maintenance.motd.scheduled", false, errors);
        // Each announce time must be between 1 and 86,400 seconds, which is up to one day. An
        // entry of 0 is out of range.
        ValidationSupport.integerList(MODULES, config,"modules.maintenance.countdown.announce-at-seconds", 1, 86_400, errors);
    }
}
