/*
 * Checks the economy module's amounts, limits and currency text one key at a time, and then checks
 * how related amounts compare with each other. Every problem becomes a message in the caller's
 * errors list. Amounts are validated as decimal strings with bounds, and the relation step parses
 * the same strings with BigDecimal so that no precision is lost.
 */
package vrx.nexcore.config.validation;

import java.math.BigDecimal;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.config.ConfigFile;

final class EconomyModuleConfigValidator implements ModuleSectionValidator {
    @Override
    public String moduleId() {
        return "economy";
    }

    @Override
    public void validate(YamlConfiguration config, List<String> errors) {
        // The starting balance may be 0, but the max balance starts at 0.01, so a configured cap
        // is always positive. Both stop at one trillion.
        ValidationSupport.decimalString(ConfigFile.MODULES, config, "modules.economy.starting-balance", 0D, 1_000_000_000_000D, errors);
        ValidationSupport.decimalString(ConfigFile.MODULES, config, "modules.economy.max-balance", 0.01D, 1_000_000_000_000D, errors);
        ValidationSupport.duration(ConfigFile.MODULES, config, "modules.economy.cache-ttl", errors);
        // The history and baltop limits each allow between 1 and 100 entries.
        ValidationSupport.integer(ConfigFile.MODULES, config, "modules.economy.history-limit", 1, 100, errors);
        ValidationSupport.integer(ConfigFile.MODULES, config, "modules.economy.baltop-limit", 1, 100, errors);
        ValidationSupport.string(ConfigFile.MODULES, config, "modules.economy.currency.singular", false, errors);
        ValidationSupport.string(ConfigFile.MODULES, config, "modules.economy.currency.plural", false, errors);
        ValidationSupport.string(ConfigFile.MODULES, config, "modules.economy.currency.format", false, errors);
        ValidationSupport.decimalString(ConfigFile.MODULES, config, "modules.economy.transfer.minimum", 0D, 1_000_000_000_000D, errors);
        ValidationSupport.decimalString(ConfigFile.MODULES, config, "modules.economy.transfer.maximum", 0D, 1_000_000_000_000D, errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.economy.tax.enabled", errors);
        // The tax percent is bounded from 0 to 100, while the fixed tax uses the same trillion
        // ceiling as the other amounts.
        ValidationSupport.decimalString(ConfigFile.MODULES, config, "modules.economy.tax.percent", 0D, 100D, errors);
        ValidationSupport.decimalString(ConfigFile.MODULES, config, "modules.economy.tax.fixed", 0D, 1_000_000_000_000D, errors);
        // The cross-field checks run after the single-field checks and add their own messages, so
        // one bad value can produce errors from both steps.
        validateRelations(config, errors);
    }

    /**
     * Compares the starting balance with the max balance and the transfer minimum with the
     * transfer maximum. Equal values pass, because only a result of compareTo above zero is
     * reported.
     */
    private static void validateRelations(YamlConfiguration config, List<String> errors) {
        try {
            // A missing key reads as "0". Because BigDecimal.compareTo ignores scale, "1.0" and
            // "1.00" count as equal. For example, a starting balance of "500" with a max of "250"
            // gives 500 > 250, which is reported.
            BigDecimal start = new BigDecimal(config.getString("modules.economy.starting-balance", "0"));
            BigDecimal max = new BigDecimal(config.getString("modules.economy.max-balance", "0"));
            BigDecimal min = new BigDecimal(config.getString("modules.economy.transfer.minimum", "0"));
            BigDecimal transferMax = new BigDecimal(config.getString("modules.economy.transfer.maximum", "0"));
            if (start.compareTo(max) > 0) {
                errors.add(ValidationSupport.loc(ConfigFile.MODULES, "modules.economy.starting-balance") + " must not exceed max-balance");
            }
            if (min.compareTo(transferMax) > 0) {
                errors.add(ValidationSupport.loc(ConfigFile.MODULES, "modules.economy.transfer.minimum") + " must not exceed transfer.maximum");
            }
        } catch (NumberFormatException ignored) {
            // Individual decimal validation already reports these.
        }
    }
}
