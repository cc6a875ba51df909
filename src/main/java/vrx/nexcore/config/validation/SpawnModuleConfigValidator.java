/*
 * Checks the spawn module's settings, all of them required. The two target keys accept only
 * "global" or "world", and respawn mode also accepts "vanilla". The teleport delay must parse as a
 * duration, and vertical search must be an integer from 0 to 64.
 */
package vrx.nexcore.config.validation;

import java.util.List;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.config.ConfigFile;

final class SpawnModuleConfigValidator implements ModuleSectionValidator {

    @Override
    public String moduleId() {
        return "spawn";
    }

    @Override
    public void validate(YamlConfiguration config, List<String> errors) {
        // enumString lowercases before matching, so "GLOBAL" is accepted here as well.
        ValidationSupport.enumString(ConfigFile.MODULES, config, "modules.spawn.command-target", Set.of("global", "world"), errors);
        ValidationSupport.duration(ConfigFile.MODULES, config, "modules.spawn.teleport-delay", errors);
        ValidationSupport.integer(ConfigFile.MODULES, config, "modules.spawn.safe-teleport.vertical-search", 0, 64, errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.spawn.first-join.enabled", errors);
        ValidationSupport.enumString(ConfigFile.MODULES, config, "modules.spawn.first-join.target", Set.of("global", "world"), errors);
        ValidationSupport.enumString(ConfigFile.MODULES, config, "modules.spawn.respawn.mode", Set.of("vanilla", "global", "world"), errors);
    }
}
