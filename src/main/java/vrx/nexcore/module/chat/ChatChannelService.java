/*
 * Routes chat lines of the form "#channel text" to every online player holding that channel's
 * permission or the wildcard, and to the console. Routing happens only when channels are enabled
 * and the channel is listed in settings. handle returns whether the message was consumed.
 */
package vrx.nexcore.module.chat;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class ChatChannelService {
    /**
     * volatile so a settings object swapped in by reload is seen by the next handle call on any
     * thread.
     */
    private volatile ChatSettings settings; private final ChatFormatService format;
    public ChatChannelService(ChatSettings settings, ChatFormatService format) { this.settings = settings; this.format = format; }
    public void reload(ChatSettings settings) { this.settings = settings; }
    public boolean handle(Player sender, String message) {
        if (!settings.channelsEnabled() || !message.startsWith("#")) return false;
        // Rejects a message with no space (-1) and "# text" (space at 1, empty name); for "#staff
        // hi" the space is at 6 and the channel is "staff".
        int space = message.indexOf(' '); if (space <= 1) return false;
        String channel = message.substring(1, space).toLowerCase(Locale.ROOT);
        if (settings.channels().stream().noneMatch(value -> value.equalsIgnoreCase(channel))) return false;
        String permission = "nexcore.chat.channel." + channel;
        // Returns true without sending, so a sender lacking permission has the message swallowed
        // instead of passed to normal chat.
        if (!sender.hasPermission(permission) && !sender.hasPermission("nexcore.chat.channel.*")) return true;
        String body = message.substring(space + 1);
        String formatted = format.colorSystem("&8[&b" + channel + "&8] &7" + sender.getName() + "&8: &f" + body);
        for (Player online : Bukkit.getOnlinePlayers()) if (online.hasPermission(permission) || online.hasPermission("nexcore.chat.channel.*")) online.sendMessage(formatted);
        Bukkit.getConsoleSender().sendMessage(formatted);
        return true;
    }
}
