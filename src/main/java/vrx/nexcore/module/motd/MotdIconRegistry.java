/*
 * Loads every .png file in the plugin's icons folder as a server icon, keyed by the file name
 * without its extension. The TreeMap uses case-insensitive order, so lookups ignore case and
 * names() lists icons sorted.
 */
package vrx.nexcore.module.motd;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.CachedServerIcon;

public final class MotdIconRegistry {
    private final Plugin plugin;
    private final Map<String, CachedServerIcon> icons = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public MotdIconRegistry(Plugin plugin) { this.plugin = plugin; }

    public void reload() {
        // Clearing first means icons whose files were removed disappear on reload.
        icons.clear();
        File dir = new File(plugin.getDataFolder(), "icons");
        if (!dir.exists()) dir.mkdirs();
        File[] files = dir.listFiles((folder, name) -> name.toLowerCase(Locale.ROOT).endsWith(".png"));
        // listFiles returns null when the folder cannot be read, which leaves the registry empty.
        if (files == null) return;
        for (File file : files) {
            try {
                // Strips the four characters of ".png", so "Spring.png" is stored as "Spring".
                String name = file.getName().substring(0, file.getName().length() - 4);
                icons.put(name, Bukkit.loadServerIcon(file));
            } catch (Exception e) {
                // A file that fails to load is logged and skipped, and the other icons still load.
                plugin.getLogger().warning("Could not load MOTD icon '" + file.getName() + "': " + e.getMessage());
            }
        }
    }

    /**
     * A null or blank name yields null instead of a lookup, so callers can pass unset config
     * values.
     */
    public CachedServerIcon get(String name) { return name == null || name.isBlank() ? null : icons.get(name); }
    public List<String> names() { return List.copyOf(icons.keySet()); }
}
