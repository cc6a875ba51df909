/*
 * Checks the ranks config file, covering both its ranks and permissions sections, and appends each
 * problem to the caller's errors list tagged with ConfigFile.RANKS. It is a static utility rather
 * than a ModuleSectionValidator, so callers invoke it directly with the loaded config. The checks
 * stop early in two places: when ranks is not a section and when no rank definitions exist.
 */
package vrx.nexcore.config.validation;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.config.ConfigFile;

final class RanksConfigValidator {
    /**
     * The private constructor keeps this holder of static methods from being instantiated.
     */
    private RanksConfigValidator() {
    }

    static void validate(YamlConfiguration config, List<String> errors) {
        ConfigurationSection root = config.getConfigurationSection("ranks");
        // Without a ranks section only this one message is reported, and the permissions keys
        // below are not checked either.
        if (root == null) {
            errors.add(ValidationSupport.loc(ConfigFile.RANKS, "ranks") + " must be a section");
            return;
        }
        ValidationSupport.bool(ConfigFile.RANKS, config, "ranks.luckperms.enabled", errors);
        ValidationSupport.bool(ConfigFile.RANKS, config, "ranks.luckperms.prefer-prefix", errors);
        ValidationSupport.bool(ConfigFile.RANKS, config, "ranks.display.chat", errors);
        ValidationSupport.bool(ConfigFile.RANKS, config, "ranks.display.tablist", errors);
        ValidationSupport.bool(ConfigFile.RANKS, config, "ranks.display.nametag", errors);
        ValidationSupport.string(ConfigFile.RANKS, config, "permissions.provider", false, errors);
        ValidationSupport.bool(ConfigFile.RANKS, config, "permissions.vault-provider", errors);
        ValidationSupport.string(ConfigFile.RANKS, config, "permissions.server-id", false, errors);
        ValidationSupport.bool(ConfigFile.RANKS, config, "permissions.security.enforce-role-hierarchy", errors);
        ValidationSupport.bool(ConfigFile.RANKS, config, "permissions.security.self-modification-protection", errors);
        ValidationSupport.string(ConfigFile.RANKS, config, "permissions.security.override-permission", false, errors);
        ValidationSupport.bool(ConfigFile.RANKS, config, "permissions.luckperms-import.enabled", errors);
        ValidationSupport.bool(ConfigFile.RANKS, config, "permissions.luckperms-import.import-known-offline-players", errors);
        // An absent provider defaults to nexcore and passes. The value is lower-cased with
        // Locale.ROOT, so LuckPerms is accepted as luckperms.
        String provider = config.getString("permissions.provider", "nexcore").toLowerCase(Locale.ROOT);
        if (!Set.of("nexcore", "luckperms", "bukkit").contains(provider)) {
            errors.add(ValidationSupport.loc(ConfigFile.RANKS, "permissions.provider") + " must be one of nexcore, luckperms, bukkit");
        }
        ConfigurationSection definitions = config.getConfigurationSection("ranks.definitions");
        // This return skips only the per-rank loop, since every other check has already run.
        if (definitions == null || definitions.getKeys(false).isEmpty()) {
            errors.add(ValidationSupport.loc(ConfigFile.RANKS, "ranks.definitions") + " must contain at least one rank");
            return;
        }
        for (String rank : definitions.getKeys(false)) {
            // Each direct child of definitions is one rank; for example, rank admin yields keys
            // such as ranks.definitions.admin.priority.
            String rp = "ranks.definitions." + rank + ".";
            ValidationSupport.string(ConfigFile.RANKS, config, rp + "display-name", false, errors);
            ValidationSupport.integer(ConfigFile.RANKS, config, rp + "priority", -100000, 100000, errors);
            ValidationSupport.string(ConfigFile.RANKS, config, rp + "permission", true, errors);
            ValidationSupport.string(ConfigFile.RANKS, config, rp + "prefix", true, errors);
            ValidationSupport.string(ConfigFile.RANKS, config, rp + "suffix", true, errors);
        }
    }
}
