/*
 * Checks the cooldowns part of the modules file. The server id goes to the string check with flag
 * false, the cleanup and network-sync intervals are checked as durations, and the network-sync
 * switch as a boolean. Each check adds its problems to the caller's list.
 */
package vrx.nexcore.config.validation;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.config.ConfigFile;

final class CooldownsModuleConfigValidator implements ModuleSectionValidator {
    @Override public String moduleId(){return "cooldowns";}
    @Override public void validate(YamlConfiguration config, List<String> errors){
        ValidationSupport.string(ConfigFile.MODULES,config,"modules.cooldowns.server-id",false,errors);
        ValidationSupport.duration(ConfigFile.MODULES,config,"modules.cooldowns.cleanup-interval",errors);
        ValidationSupport.bool(ConfigFile.MODULES,config,"modules.cooldowns.network-sync.enabled",errors);
        ValidationSupport.duration(ConfigFile.MODULES,config,"modules.cooldowns.network-sync.interval",errors);
    }
}
