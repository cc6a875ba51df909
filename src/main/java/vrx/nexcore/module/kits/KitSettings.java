/*
 * Reads the kit defaults from the modules and GUI config files into an immutable record.
 * KitService receives a fresh instance through its constructor or through reload, and create reads
 * the cooldown, permission flag and icon from it.
 */
package vrx.nexcore.module.kits;

import java.time.Duration;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.ConfigView;

public record KitSettings(Duration defaultCooldown, boolean permissionRequiredByDefault,
                          int guiSize, String defaultIcon) {
    public static KitSettings load(ConfigService config) {
        ConfigView modules = config.view(ConfigFile.MODULES);
        ConfigView gui = config.view(ConfigFile.GUI);
        return new KitSettings(
                modules.getDuration("modules.kits.default-cooldown"),
                modules.getBoolean("modules.kits.require-permission-by-default", false),
                gui.getInt("gui.kits.size", 9, 54),
                gui.getString("gui.kits.default-icon", "CHEST"));
    }
}
