/*
 * Turns '&' codes into Bukkit color codes for players, and for the console strips all color after
 * that translation; null text becomes an empty string.
 */
package vrx.nexcore.service.message;

import org.bukkit.ChatColor;

public final class SpigotLegacyTextFormatter implements TextFormatter {

    @Override
    public String format(String text) {
        return ChatColor.translateAlternateColorCodes('&', text == null ? "" : text);
    }

    @Override
    public String formatForConsole(String text) {
        return ChatColor.stripColor(format(text));
    }
}
