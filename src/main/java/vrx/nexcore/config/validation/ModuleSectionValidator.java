/*
 * Contract for one module's deep check, selected by its id under modules.
 */
package vrx.nexcore.config.validation;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

interface ModuleSectionValidator {
    String moduleId();

    void validate(YamlConfiguration config, List<String> errors);
}
