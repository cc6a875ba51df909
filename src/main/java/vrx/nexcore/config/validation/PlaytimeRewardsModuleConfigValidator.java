/*
 * Checks the modules.playtime-rewards section of the modules config. General settings come first,
 * then every milestone under milestones is checked against the same reward, display and sound
 * rules. Problems are appended to the caller's errors list, and item entries are delegated to
 * RewardConfigValidationSupport so they share its per-item checks.
 */
package vrx.nexcore.config.validation;

import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.config.ConfigFile;

final class PlaytimeRewardsModuleConfigValidator implements ModuleSectionValidator {
    @Override
    public String moduleId() {
        return "playtime-rewards";
    }

    @Override
    public void validate(YamlConfiguration config, List<String> errors) {
        ValidationSupport.string(ConfigFile.MODULES, config, "modules.playtime-rewards.server-id", false, errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.playtime-rewards.exclude-afk", errors);
        ValidationSupport.duration(ConfigFile.MODULES, config, "modules.playtime-rewards.scan-interval", errors);
        ValidationSupport.duration(ConfigFile.MODULES, config, "modules.playtime-rewards.flush-interval", errors);
        ValidationSupport.integer(ConfigFile.MODULES, config, "modules.playtime-rewards.gui.rows", 1, 6, errors);
        ValidationSupport.string(ConfigFile.MODULES, config, "modules.playtime-rewards.gui.title", false, errors);
        ConfigurationSection playtimeRewards = config.getConfigurationSection("modules.playtime-rewards.milestones");
        // A missing milestones section and an empty one give the same single message.
        // getKeys(false) lists only direct children, so each key is one milestone name.
        if (playtimeRewards == null || playtimeRewards.getKeys(false).isEmpty()) {
            errors.add(ValidationSupport.loc(ConfigFile.MODULES, "modules.playtime-rewards.milestones")
                    + " must contain at least one milestone");
        } else {
            for (String milestone : playtimeRewards.getKeys(false)) {
                // The prefix ends in a dot so field names can be appended directly; for example,
                // milestone daily gives modules.playtime-rewards.milestones.daily.playtime.
                String rp = "modules.playtime-rewards.milestones." + milestone + ".";
                ValidationSupport.duration(ConfigFile.MODULES, config, rp + "playtime", errors);
                ValidationSupport.duration(ConfigFile.MODULES, config, rp + "repeat-every", errors);
                ValidationSupport.optionalMaterial(ConfigFile.MODULES, config, rp + "material", errors);
                ValidationSupport.string(ConfigFile.MODULES, config, rp + "name", false, errors);
                ValidationSupport.stringList(ConfigFile.MODULES, config, rp + "lore", errors);
                // Money is bounded from 0 to 1000000000000000, and xp from 0 to Integer.MAX_VALUE,
                // so negative rewards fall outside both ranges.
                ValidationSupport.decimalString(ConfigFile.MODULES, config, rp + "money", 0.0D, 1000000000000000.0D, errors);
                ValidationSupport.integer(ConfigFile.MODULES, config, rp + "xp", 0, Integer.MAX_VALUE, errors);
                ValidationSupport.stringList(ConfigFile.MODULES, config, rp + "commands", errors);
                ValidationSupport.optionalSound(ConfigFile.MODULES, config, rp + "sound.name", errors);
                // Volume may be 0 to 10 while pitch is limited to 0.5 to 2.
                ValidationSupport.optionalDouble(ConfigFile.MODULES, config, rp + "sound.volume", 0.0D, 10.0D, errors);
                ValidationSupport.optionalDouble(ConfigFile.MODULES, config, rp + "sound.pitch", 0.5D, 2.0D, errors);
                // Items are optional, because the helper returns without an error when the items
                // section is absent.
                RewardConfigValidationSupport.validateItems(config, rp + "items", errors);
            }
        }
    }
}
