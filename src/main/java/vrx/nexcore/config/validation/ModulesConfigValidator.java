/*
 * Validates the modules config in two passes. First, every module key must carry a boolean enabled
 * flag. Then each registered module validator runs against the whole config, but only for modules
 * that are enabled. All validators append to the same errors list in registration order.
 */
package vrx.nexcore.config.validation;

import static vrx.nexcore.config.ConfigFile.MODULES;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

final class ModulesConfigValidator {
    /**
     * The order of this list is the order in which each module's errors appear. A module without
     * an entry here gets only its enabled flag checked.
     */
    private static final java.util.List<ModuleSectionValidator> VALIDATORS = java.util.List.of(
            new PlaceholderApiModuleConfigValidator(),
            new CooldownsModuleConfigValidator(),
            new AdminPanelModuleConfigValidator(),
            new WorldManagerModuleConfigValidator(),
            new HomesModuleConfigValidator(),
            new HologramsModuleConfigValidator(),
            new PresentationModuleConfigValidator(),
            new WarpsModuleConfigValidator(),
            new TeleportationModuleConfigValidator(),
            new SpawnModuleConfigValidator(),
            new RtpModuleConfigValidator(),
            new EconomyModuleConfigValidator(),
            new BankingModuleConfigValidator(),
            new KitsModuleConfigValidator(),
            new ChatModuleConfigValidator(),
            new NicknamesModuleConfigValidator(),
            new ModerationModuleConfigValidator(),
            new ReportsModuleConfigValidator(),
            new TicketsModuleConfigValidator(),
            new StaffToolsModuleConfigValidator(),
            new ProfilesModuleConfigValidator(),
            new AfkModuleConfigValidator(),
            new BroadcastsModuleConfigValidator(),
            new MaintenanceModuleConfigValidator(),
            new AnalyticsModuleConfigValidator(),
            new RulesModuleConfigValidator(),
            new DisplayModuleConfigValidator(),
            new MotdModuleConfigValidator(),
            new DailyRewardsModuleConfigValidator(),
            new PlaytimeRewardsModuleConfigValidator());

    private ModulesConfigValidator() {
    }

    static void validate(YamlConfiguration config, List<String> errors) {
        org.bukkit.configuration.ConfigurationSection section = config.getConfigurationSection("modules");
        // Without a modules section nothing else can be checked, so validation stops after one
        // error.
        if (section == null) {
            errors.add(ValidationSupport.loc(MODULES, "modules") + " must be a section");
            return;
        }
        // This pass also covers module keys that have no deep validator.
        for (String module : section.getKeys(false)) {
            ValidationSupport.bool(MODULES, config,"modules." + module + ".enabled", errors);
        }

        // Deep validation runs only for enabled modules.
        for (ModuleSectionValidator validator : VALIDATORS) {
            // getBoolean returns the default false when enabled is missing or not a boolean, so
            // such a module is not deep-checked. Its bad flag has already been reported by the
            // loop above.
            if (config.getBoolean("modules." + validator.moduleId() + ".enabled", false)) {
                validator.validate(config, errors);
            }
        }
    }
}
