/*
 * Checks the banking part of the modules file. Money and percentage entries go through
 * decimalString with a lower and upper bound, the cache TTL and interest interval are checked as
 * durations, and history-limit is checked against 1 and 100. Every problem is appended to the
 * shared list.
 */
package vrx.nexcore.config.validation;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.config.ConfigFile;

final class BankingModuleConfigValidator implements ModuleSectionValidator {
    @Override public String moduleId() { return "banking"; }

    @Override public void validate(YamlConfiguration config, List<String> errors) {
        // The max balance and quick amount take a lower bound of 0.01, while fees and interest
        // take 0. One trillion, written with underscores, is the upper bound for every money
        // amount here.
        ValidationSupport.decimalString(ConfigFile.MODULES, config, "modules.banking.max-balance", 0.01d, 1_000_000_000_000d, errors);
        ValidationSupport.duration(ConfigFile.MODULES, config, "modules.banking.cache-ttl", errors);
        ValidationSupport.integer(ConfigFile.MODULES, config, "modules.banking.history-limit", 1, 100, errors);
        ValidationSupport.decimalString(ConfigFile.MODULES, config, "modules.banking.admin-quick-amount", 0.01d, 1_000_000_000_000d, errors);
        // Both percentage fields, the transfer fee and interest, share the bounds 0 and 100,
        // unlike the fixed fee, which uses the money bound.
        ValidationSupport.decimalString(ConfigFile.MODULES, config, "modules.banking.transfer-fee.percent", 0d, 100d, errors);
        ValidationSupport.decimalString(ConfigFile.MODULES, config, "modules.banking.transfer-fee.fixed", 0d, 1_000_000_000_000d, errors);
        ValidationSupport.bool(ConfigFile.MODULES, config, "modules.banking.interest.enabled", errors);
        ValidationSupport.decimalString(ConfigFile.MODULES, config, "modules.banking.interest.percent", 0d, 100d, errors);
        ValidationSupport.duration(ConfigFile.MODULES, config, "modules.banking.interest.interval", errors);
    }
}
