/*
 * Checks the chat part of the modules file. Message formats go to the string check with flag
 * false, feature switches are checked as booleans, the slow-chat delay as a duration, and the
 * channel list as a string list. Mention sound, volume and pitch use the optional variants of the
 * sound and double checks.
 */
package vrx.nexcore.config.validation;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.config.ConfigFile;

final class ChatModuleConfigValidator implements ModuleSectionValidator {
    @Override public String moduleId() { return "chat"; }

    @Override public void validate(YamlConfiguration config, List<String> errors) {
        ValidationSupport.string(ConfigFile.MODULES, config, "modules.chat.format", false, errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.chat.colors", errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.chat.formatting", errors);
        ValidationSupport.string(ConfigFile.MODULES, config, "modules.chat.private-message.sender-format", false, errors);
        ValidationSupport.string(ConfigFile.MODULES, config, "modules.chat.private-message.receiver-format", false, errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.chat.mentions.enabled", errors);
        ValidationSupport.optionalSound(ConfigFile.MODULES, config, "modules.chat.mentions.sound", errors);
        // Volume takes the bounds 0 and 10, and pitch takes 0.5 and 2. A pitch of 0 therefore
        // falls below its lower bound, while a volume of 0 sits on its bound.
        ValidationSupport.optionalDouble(ConfigFile.MODULES, config, "modules.chat.mentions.volume", 0d, 10d, errors);
        ValidationSupport.optionalDouble(ConfigFile.MODULES, config, "modules.chat.mentions.pitch", 0.5d, 2d, errors);
        ValidationSupport.duration(ConfigFile.MODULES, config, "modules.chat.slow-chat.default-delay", errors);
        ValidationSupport.string(ConfigFile.MODULES, config, "modules.chat.staff-chat.format", false, errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.chat.channels.enabled", errors);
        // Only the list itself is checked here. Nothing compares the channel names against any
        // channel definitions.
        ValidationSupport.stringList(ConfigFile.MODULES, config, "modules.chat.channels.available", errors);
    }
}
