/*
 * Checks one loaded configuration file and returns a new list of error messages, which is empty
 * when nothing is found. It first checks config-version against 1 and the file's current version.
 * It then passes the same list to the validator for that file kind. Any other ConfigFile value
 * falls to the empty default and gets only the version check.
 */
package vrx.nexcore.config.validation;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.config.ConfigFile;

public final class ConfigValidator {
    public List<String> validate(ConfigFile file, YamlConfiguration config){
        List<String> errors=new ArrayList<>();
        // A stored version above file.currentVersion(), for example 5 when the current version is
        // 4, is above the upper bound passed here.
        ValidationSupport.integer(file,config,"config-version",1,file.currentVersion(),errors);
        switch(file){
            case CONFIG -> GeneralConfigValidator.validateConfig(config,errors);
            case SETTINGS -> GeneralConfigValidator.validateSettings(config,errors);
            case MODULES -> ModulesConfigValidator.validate(config,errors);
            case RANKS -> RanksConfigValidator.validate(config,errors);
            case STORAGE -> StorageConfigValidator.validate(config,errors);
            case GUI -> GuiConfigValidator.validate(config,errors);
            case CUSTOM_COMMANDS -> CustomCommandsConfigValidator.validate(config,errors);
            case BACKUPS -> BackupConfigValidator.validate(config, errors);
            case MESSAGES_DE, MESSAGES_EN -> MessagesConfigValidator.validate(file,config,errors);
            default -> { }
        }
        return errors;
    }
}
