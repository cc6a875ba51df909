/*
 * Maps a renderer name from configuration to a renderer instance, accepting armor-stand and
 * text-display spellings plus "auto". The ArmorStand renderer is built up front, while the
 * TextDisplay renderer is created on first use and kept once the server's API is found to contain
 * the TextDisplay class. On servers without that class, requests fall back to ArmorStand.
 */
package vrx.nexcore.module.holograms;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

public final class HologramRendererFactory {
    private final Plugin plugin;
    private final HologramRenderer armorStand = new ArmorStandHologramRenderer();
    private HologramRenderer textDisplay;

    public HologramRendererFactory(Plugin plugin) {
        this.plugin = plugin;
    }

    public HologramRenderer resolve(String requested) {
        // A null name becomes "auto", and the input is trimmed and lowercased so " Text-Display "
        // matches.
        String value = requested == null ? "auto" : requested.trim().toLowerCase(Locale.ROOT);
        if (value.equals("armorstand") || value.equals("armor-stand")) {
            return armorStand;
        }

        if (value.equals("textdisplay") || value.equals("text-display") || value.equals("auto")) {
            HologramRenderer modern = textDisplay();
            if (modern != null) {
                return modern;
            }

            // Only an explicit text-display request logs a warning on fallback; "auto" falls back
            // silently.
            if (!value.equals("auto")) {
                plugin.getLogger().warning("TextDisplay renderer is unavailable; falling back to ArmorStand.");
            }
            return armorStand;
        }

        plugin.getLogger().warning("Unknown hologram renderer '" + requested + "'; using ArmorStand.");
        return armorStand;
    }

    private HologramRenderer textDisplay() {
        if (textDisplay != null) {
            return textDisplay;
        }

        try {
            // Passing false for initialize tests whether the class is present without running its
            // static initializers.
            Class.forName("org.bukkit.entity.TextDisplay", false, plugin.getClass().getClassLoader());
            textDisplay = new TextDisplayHologramRenderer();
            return textDisplay;
        } catch (ClassNotFoundException | LinkageError ignored) {
            return null;
        }
    }
}
