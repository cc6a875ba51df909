/*
 * Warns when the configured backend is local-only but the modules config asks for network features
 * that depend on shared database rows. It reads the storage capability from the database manager
 * and the module switches from the modules config, then logs a single warning that lists every
 * conflicting feature. It changes no setting.
 */
package vrx.nexcore.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.plugin.Plugin;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.ConfigView;

public final class StorageCompatibilityChecker {
    private final Plugin plugin;
    private final ConfigService configs;
    private final DatabaseManager database;

    public StorageCompatibilityChecker(Plugin plugin, ConfigService configs, DatabaseManager database) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.configs = Objects.requireNonNull(configs, "configs");
        this.database = Objects.requireNonNull(database, "database");
    }

    public void checkAndLog() {
        StorageCapabilities capabilities = database.storageCapabilities();
        // Shared backends can serve every listed feature, so nothing is checked.
        if (capabilities.sharedPersistence()) {
            return;
        }
        ConfigView modules = configs.view(ConfigFile.MODULES);
        List<String> requested = new ArrayList<>();
        // A feature counts only when both its module switch and its network switch are true, and
        // missing keys read as false. For example, broadcasts on with its network switch on, plus
        // maintenance on with its network switch off, yields only 'broadcasts.network'.
        if (modules.getBoolean("modules.broadcasts.enabled", false)
                && modules.getBoolean("modules.broadcasts.network.enabled", false)) {
            requested.add("broadcasts.network");
        }
        if (modules.getBoolean("modules.maintenance.enabled", false)
                && modules.getBoolean("modules.maintenance.network.enabled", false)) {
            requested.add("maintenance.network");
        }
        if (modules.getBoolean("modules.cooldowns.enabled", false)
                && modules.getBoolean("modules.cooldowns.network-sync.enabled", false)) {
            requested.add("cooldowns.network-sync");
        }
        if (requested.isEmpty()) {
            return;
        }
        plugin.getLogger().warning("Storage backend " + capabilities.displayName()
                + " is local-only. DB-shared network features are disabled: "
                + String.join(", ", requested)
                + ". Configure storage.type=mysql or storage.type=mariadb for multi-server persistence.");
    }
}
