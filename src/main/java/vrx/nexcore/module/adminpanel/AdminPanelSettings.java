/*
 * Reads the admin panel options from the modules config file into an immutable record. Each key is
 * paired with a fallback value.
 */
package vrx.nexcore.module.adminpanel;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.ConfigView;

public record AdminPanelSettings(String title, int rows, String warningReason, String jailDuration, String jailName) {
    /**
     * Each call reads the config view again and returns a new record. A holder of an older record
     * keeps the old values until it calls load again.
     */
    public static AdminPanelSettings load(ConfigService configs) {
        ConfigView v = configs.view(ConfigFile.MODULES);
        return new AdminPanelSettings(v.getString("modules.admin-panel.title", "&8NexCore Admin Panel"),
                v.getInt("modules.admin-panel.rows", 1, 6),
                v.getString("modules.admin-panel.warning-reason", "Warning issued from the NexCore admin panel"),
                v.getString("modules.admin-panel.default-jail-duration", "10m"),
                v.getString("modules.admin-panel.default-jail-name", "default"));
    }
}
