/*
 * Checks the rules module's settings in the modules file and appends a readable message to errors
 * for each problem instead of stopping at the first one. Top-level flags and GUI options are
 * checked first. The category tree is walked last: every category needs a display name, an order
 * and at least one page, and every page must be a list of strings. Keys wrapped in contains checks
 * are optional; all other keys are required.
 */
package vrx.nexcore.config.validation;

import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.config.ConfigFile;

final class RulesModuleConfigValidator implements ModuleSectionValidator {

    @Override
    public String moduleId() {
        return "rules";
    }

    @Override
    public void validate(YamlConfiguration config, List<String> errors) {
        // The false flag means a blank version string such as "  " is reported, not just a missing
        // or non-string one.
        ValidationSupport.string(ConfigFile.MODULES, config, "modules.rules.version", false, errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.rules.first-join-acceptance", errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.rules.require-reacceptance-on-version-change", errors);
        // Optional keys are only checked when present, so leaving one out adds no error, while the
        // three keys above are reported when absent.
        if (config.contains("modules.rules.require-read-all")) {
            ValidationSupport.bool(ConfigFile.MODULES, config, "modules.rules.require-read-all", errors);
        }
        if (config.contains("modules.rules.join-delay-ticks")) {
            ValidationSupport.integer(ConfigFile.MODULES, config, "modules.rules.join-delay-ticks", 0, 200, errors);
        }
        if (config.contains("modules.rules.welcome-title.enabled")) {
            ValidationSupport.bool(ConfigFile.MODULES, config, "modules.rules.welcome-title.enabled", errors);
        }
        if (config.contains("modules.rules.welcome-title.fade-in-ticks")) {
            ValidationSupport.integer(ConfigFile.MODULES, config, "modules.rules.welcome-title.fade-in-ticks", 0, 200, errors);
        }
        if (config.contains("modules.rules.welcome-title.stay-ticks")) {
            ValidationSupport.integer(ConfigFile.MODULES, config, "modules.rules.welcome-title.stay-ticks", 1, 400, errors);
        }
        if (config.contains("modules.rules.welcome-title.fade-out-ticks")) {
            ValidationSupport.integer(ConfigFile.MODULES, config, "modules.rules.welcome-title.fade-out-ticks", 0, 200, errors);
        }
        ValidationSupport.optionalSound(ConfigFile.MODULES, config, "modules.rules.welcome-title.sound", errors);
        // The range check alone would accept 30, so the next step also requires a multiple of 9;
        // together they allow only 27, 36, 45 or 54.
        ValidationSupport.integer(ConfigFile.MODULES, config, "modules.rules.gui.size", 27, 54, errors);
        // The isInt guard keeps a missing or non-integer size from getting a second error, since
        // the line above has already reported it.
        if (config.isInt("modules.rules.gui.size") && config.getInt("modules.rules.gui.size") % 9 != 0) {
            errors.add(ValidationSupport.loc(ConfigFile.MODULES, "modules.rules.gui.size") + " must be a multiple of 9");
        }
        ValidationSupport.optionalMaterial(ConfigFile.MODULES, config, "modules.rules.gui.filler-material", errors);
        ValidationSupport.optionalMaterial(ConfigFile.MODULES, config, "modules.rules.gui.info-material", errors);
        ValidationSupport.optionalMaterial(ConfigFile.MODULES, config, "modules.rules.gui.progress-material", errors);
        ValidationSupport.optionalMaterial(ConfigFile.MODULES, config, "modules.rules.gui.previous-material", errors);
        ValidationSupport.optionalMaterial(ConfigFile.MODULES, config, "modules.rules.gui.next-material", errors);
        ValidationSupport.optionalMaterial(ConfigFile.MODULES, config, "modules.rules.gui.back-material", errors);
        ValidationSupport.optionalMaterial(ConfigFile.MODULES, config, "modules.rules.gui.accept-material", errors);
        ValidationSupport.optionalMaterial(ConfigFile.MODULES, config, "modules.rules.gui.locked-material", errors);
        ConfigurationSection ruleCategories = config.getConfigurationSection("modules.rules.categories");
        // A missing or empty categories section gets one error and ends validation, because there
        // is nothing to walk below it.
        if (ruleCategories == null || ruleCategories.getKeys(false).isEmpty()) {
            errors.add(ValidationSupport.loc(ConfigFile.MODULES, "modules.rules.categories") + " must contain at least one rule category");
            return;
        }
        for (String category : ruleCategories.getKeys(false)) {
            String base = "modules.rules.categories." + category;
            ValidationSupport.string(ConfigFile.MODULES, config, base + ".display-name", false, errors);
            // Order may be negative; any integer from -100000 to 100000 inclusive passes.
            ValidationSupport.integer(ConfigFile.MODULES, config, base + ".order", -100000, 100000, errors);
            ValidationSupport.optionalMaterial(ConfigFile.MODULES, config, base + ".icon", errors);
            if (config.contains(base + ".description")) {
                ValidationSupport.stringList(ConfigFile.MODULES, config, base + ".description", errors);
            }
            ConfigurationSection pages = config.getConfigurationSection(base + ".pages");
            // A category without pages is reported and skipped, and the loop moves on so the
            // remaining categories are still checked.
            if (pages == null || pages.getKeys(false).isEmpty()) {
                errors.add(ValidationSupport.loc(ConfigFile.MODULES, base + ".pages") + " must contain at least one page");
                continue;
            }
            // Each child key of pages is a page, so a category "general" with page "1" checks the
            // path modules.rules.categories.general.pages.1 as a string list.
            for (String page : pages.getKeys(false)) {
                ValidationSupport.stringList(ConfigFile.MODULES, config, base + ".pages." + page, errors);
            }
        }
    }
}
