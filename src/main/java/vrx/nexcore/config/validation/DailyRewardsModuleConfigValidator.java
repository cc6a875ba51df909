/*
 * Checks the modules.daily-rewards part of the modules config as a ModuleSectionValidator
 * identified by "daily-rewards", adding a located message to the errors list for each problem. It
 * checks the global settings (timezone, reset flag, VIP permission, calendar and claim sound)
 * first, then walks every reward day key and checks that day's base and vip fields. Item lists are
 * handed to RewardConfigValidationSupport.
 */
package vrx.nexcore.config.validation;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.config.ConfigFile;

final class DailyRewardsModuleConfigValidator implements ModuleSectionValidator {
    @Override
    public String moduleId() {
        return "daily-rewards";
    }

    @Override
    public void validate(YamlConfiguration config, List<String> errors) {
        ValidationSupport.string(ConfigFile.MODULES, config, "modules.daily-rewards.timezone", false, errors);
        try {
            // Uses "UTC" when the key is missing, so this only fails on a present value;
            // ZoneRulesException extends DateTimeException, so unknown region names are caught as
            // well as malformed IDs.
            ZoneId.of(config.getString("modules.daily-rewards.timezone", "UTC"));
        } catch (DateTimeException exception) {
            errors.add(ValidationSupport.loc(ConfigFile.MODULES, "modules.daily-rewards.timezone") + " must be a valid IANA timezone");
        }
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.daily-rewards.reset-after-missed-day", errors);
        ValidationSupport.optionalPermission(ConfigFile.MODULES, config, "modules.daily-rewards.vip-permission", errors);
        ValidationSupport.integer(ConfigFile.MODULES, config, "modules.daily-rewards.calendar.rows", 1, 6, errors);
        ValidationSupport.string(ConfigFile.MODULES, config, "modules.daily-rewards.calendar.title", false, errors);
        ValidationSupport.optionalSound(ConfigFile.MODULES, config, "modules.daily-rewards.claim-sound.name", errors);
        ValidationSupport.optionalDouble(ConfigFile.MODULES, config, "modules.daily-rewards.claim-sound.volume", 0.0D, 10.0D, errors);
        ValidationSupport.optionalDouble(ConfigFile.MODULES, config, "modules.daily-rewards.claim-sound.pitch", 0.5D, 2.0D, errors);
        ConfigurationSection dailyRewards = config.getConfigurationSection("modules.daily-rewards.rewards");
        // A missing rewards section and one with no keys produce the same single error.
        if (dailyRewards == null || dailyRewards.getKeys(false).isEmpty()) {
            errors.add(ValidationSupport.loc(ConfigFile.MODULES, "modules.daily-rewards.rewards") + " must contain at least one reward day");
        } else {
            for (String day : dailyRewards.getKeys(false)) {
                int parsedDay;
                try {
                    parsedDay = Integer.parseInt(day);
                } catch (NumberFormatException exception) {
                    errors.add(ValidationSupport.loc(ConfigFile.MODULES, "modules.daily-rewards.rewards." + day) + " key must be a positive integer day");
                    // A non-numeric key such as "seven" gets only this error, and its fields are
                    // not checked.
                    continue;
                }
                // An out-of-range day such as 0 or 400 is reported here but does not skip the
                // field checks below.
                if (parsedDay < 1 || parsedDay > 366) errors.add(ValidationSupport.loc(ConfigFile.MODULES, "modules.daily-rewards.rewards." + day) + " day must be between 1 and 366");
                String rp = "modules.daily-rewards.rewards." + day + ".";
                ValidationSupport.optionalMaterial(ConfigFile.MODULES, config, rp + "material", errors);
                ValidationSupport.string(ConfigFile.MODULES, config, rp + "name", false, errors);
                ValidationSupport.stringList(ConfigFile.MODULES, config, rp + "lore", errors);
                ValidationSupport.decimalString(ConfigFile.MODULES, config, rp + "money", 0.0D, 1.0E15D, errors);
                ValidationSupport.integer(ConfigFile.MODULES, config, rp + "xp", 0, Integer.MAX_VALUE, errors);
                ValidationSupport.stringList(ConfigFile.MODULES, config, rp + "commands", errors);
                // The vip fields use the same bounds as the base fields above.
                ValidationSupport.decimalString(ConfigFile.MODULES, config, rp + "vip.money", 0.0D, 1.0E15D, errors);
                ValidationSupport.integer(ConfigFile.MODULES, config, rp + "vip.xp", 0, Integer.MAX_VALUE, errors);
                ValidationSupport.stringList(ConfigFile.MODULES, config, rp + "vip.commands", errors);
                // Items and vip items are checked separately, so a bad entry in either list is
                // reported under its own path.
                RewardConfigValidationSupport.validateItems(config, rp + "items", errors);
                RewardConfigValidationSupport.validateItems(config, rp + "vip.items", errors);
            }
        }
    }
}
