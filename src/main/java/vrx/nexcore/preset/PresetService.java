/*
 * Turns a preset into a flat map of modules-config changes, then either counts those changes for a
 * preview or commits them. Both `preview` and `apply` call `buildChanges`, which compares each
 * registered module's current enabled flag with the preset's recommendations. It then adds preset
 * defaults whose keys are missing. Applying hands the whole map to the config service as one
 * transactional change for the modules file.
 */
package vrx.nexcore.preset;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigView;
import vrx.nexcore.main;
import vrx.nexcore.module.NexCoreModule;

/** Computes and writes the module config changes a preset implies. */
public final class PresetService {
    public enum ApplyMode {
        /** Enables recommended modules and fills missing defaults without disabling anything. */
        ADDITIVE,
        /** Also disables known modules outside the preset. */
        EXACT
    }

    /**
     * Counts split the change map: enabled flags set true, flags set false, and every other
     * written key.
     */
    public record Preview(int enableCount, int disableCount, int missingDefaultCount, boolean networkStorageWarning) {
        public int totalChanges() {
            return enableCount + disableCount + missingDefaultCount;
        }
    }

    private final main plugin;

    public PresetService(main plugin) {
        this.plugin = plugin;
    }

    /**
     * A key counts as an enable or a disable only if it ends in ".enabled" and holds a Boolean;
     * everything else counts as a default.
     */
    public Preview preview(NexCorePreset preset, ApplyMode mode) {
        Map<String, Object> changes = buildChanges(preset, mode);
        int enabled = 0;
        int disabled = 0;
        int defaults = 0;
        for (Map.Entry<String, Object> entry : changes.entrySet()) {
            if (entry.getKey().endsWith(".enabled") && entry.getValue() instanceof Boolean state) {
                if (state) {
                    enabled++;
                } else {
                    disabled++;
                }
            } else {
                defaults++;
            }
        }
        // The warning is raised only for the NETWORK preset, and only when the database reports no
        // shared persistence.
        boolean networkWarning = preset == NexCorePreset.NETWORK
                && !plugin.getDatabaseManager().storageCapabilities().sharedPersistence();
        return new Preview(enabled, disabled, defaults, networkWarning);
    }

    /**
     * An empty change map returns true without touching config. Otherwise the result comes from
     * the config service, which receives the same plugin callback for both of its hook parameters.
     */
    public boolean apply(NexCorePreset preset, ApplyMode mode) {
        Map<String, Object> changes = buildChanges(preset, mode);
        if (changes.isEmpty()) {
            return true;
        }
        return plugin.getConfigService().applyChangesTransactional(
                Map.of(ConfigFile.MODULES, changes),
                plugin::applyActiveConfiguration,
                plugin::applyActiveConfiguration);
    }

    private Map<String, Object> buildChanges(NexCorePreset preset, ApplyMode mode) {
        ConfigView modulesView = plugin.getConfigService().view(ConfigFile.MODULES);
        Map<String, Object> changes = new LinkedHashMap<>();
        Set<String> knownModules = new LinkedHashSet<>();
        for (NexCoreModule module : plugin.getModuleManager().getModules()) {
            String id = module.getId();
            knownModules.add(id);
            String path = "modules." + id + ".enabled";
            // A module with no enabled key reads as disabled, so a recommended module without a
            // key gets "true" written.
            boolean currentlyEnabled = modulesView.getBoolean(path, false);
            boolean recommended = preset.modules().contains(id);
            if (recommended && !currentlyEnabled) {
                changes.put(path, true);
            } else if (mode == ApplyMode.EXACT && !recommended && currentlyEnabled) {
                changes.put(path, false);
            }
        }
        for (Map.Entry<String, Object> entry : preset.missingOnlyDefaults().entrySet()) {
            // Defaults never overwrite an existing key, even one holding a different value. For
            // example, SURVIVAL writes "modules.homes.default-limit" = 3 only when that path is
            // absent.
            if (!modulesView.contains(entry.getKey())) {
                changes.put(entry.getKey(), entry.getValue());
            }
        }
        return changes;
    }
}
