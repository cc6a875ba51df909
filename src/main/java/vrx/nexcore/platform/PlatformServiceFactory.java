/*
 * Picks the platform implementation when create is called. Without the Paper configuration class
 * it returns SpigotPlatform. Otherwise it loads PaperPlatform reflectively through the plugin's
 * class loader. If loading or construction fails, it logs a warning and falls back to
 * SpigotPlatform.
 */
package vrx.nexcore.platform;

import org.bukkit.plugin.Plugin;

public final class PlatformServiceFactory {
    private static final String PAPER_MARKER = "io.papermc.paper.configuration.Configuration";

    private PlatformServiceFactory() {
    }

    public static PlatformService create(Plugin plugin) {
        if (!isClassPresent(PAPER_MARKER)) {
            return new SpigotPlatform();
        }
        try {
            Class<?> adapter = Class.forName(
                    "vrx.nexcore.platform.PaperPlatform",
                    true,
                    plugin.getClass().getClassLoader()
            );
            return (PlatformService) adapter.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError exception) {
            plugin.getLogger().warning("Paper was detected, but the optional adapter could not be loaded. Falling back to Spigot mode.");
            return new SpigotPlatform();
        }
    }

    private static boolean isClassPresent(String name) {
        try {
            // Passing false only locates the marker class and does not initialize it.
            Class.forName(name, false, PlatformServiceFactory.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError ignored) {
            return false;
        }
    }
}
