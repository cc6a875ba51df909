/*
 * Builds the coloured text for public chat, staff chat, private messages and social-spy copies,
 * mixing the player's rank prefix, suffix and names into the formats. Public and staff formats
 * come from the current ChatSettings. Private and spy lines are rendered through MessageService
 * keys with sender, receiver and message placeholders. Each private format has one overload taking
 * Player objects and one taking display strings plus plain names; the Player form computes the
 * ranked name and delegates to the other.
 */
package vrx.nexcore.module.chat;

import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

import vrx.nexcore.module.ranks.RankService;
import vrx.nexcore.service.MessageService;

public final class ChatFormatService {
    /**
     * settings is volatile so reload can swap it from another thread and later format calls see
     * the new ChatSettings. ranks may be null, in which case RankMeta.EMPTY supplies the rank
     * values.
     */
    private volatile ChatSettings settings; private final RankService ranks; private final MessageService messages;
    public ChatFormatService(ChatSettings settings, RankService ranks, MessageService messages) { this.settings = settings; this.ranks = ranks; this.messages = messages; }
    public void reload(ChatSettings settings) { this.settings = settings; }
    /**
     * Rank placeholders are filled before the player names and {message} is filled last, and the
     * whole line is colour-translated at the end.
     */
    public String formatChat(Player player, String message) { return color(applyRank(settings.chatFormat(), player).replace("{player}", player.getDisplayName()).replace("{real_player}", player.getName()).replace("{displayname}", player.getDisplayName()).replace("{message}", processMessage(player, message))); }
    public String formatStaff(Player player, String message) { return color(applyRank(settings.staffChatFormat(), player).replace("{player}", player.getDisplayName()).replace("{real_player}", player.getName()).replace("{displayname}", player.getDisplayName()).replace("{message}", processMessage(player, message))); }
    public String formatPrivateSender(Player sender, Player receiver, String message) {
        return formatPrivateSender(sender, rankedName(receiver), receiver.getName(), message);
    }
    public String formatPrivateSender(Player sender, String receiverDisplay, String receiverName, String message) {
        // The outgoing copy applies the sender's colour permissions to the message, whereas the
        // incoming and spy copies always strip colour codes from it.
        return messages.getFormattedTextWithoutPrefix(sender, "chat.private.outgoing",
                Map.of("sender", rankedName(sender), "receiver", safeDisplay(receiverDisplay, receiverName), "message", processMessage(sender, message)));
    }
    public String formatPrivateReceiver(Player sender, Player receiver, String message) {
        return formatPrivateReceiver(rankedName(sender), sender.getName(), receiver, message);
    }
    public String formatPrivateReceiver(String senderDisplay, String senderName, Player receiver, String message) {
        return messages.getFormattedTextWithoutPrefix(receiver, "chat.private.incoming",
                Map.of("sender", safeDisplay(senderDisplay, senderName), "receiver", rankedName(receiver),
                        "message", stripUnsafe(message)));
    }
    public String formatSpy(Player spy, Player sender, Player receiver, String message) {
        return formatSpy(spy, rankedName(sender), sender.getName(), rankedName(receiver), receiver.getName(), message);
    }
    public String formatSpy(Player spy, String senderDisplay, String senderName, String receiverDisplay,
            String receiverName, String message) {
        return messages.getFormattedTextWithoutPrefix(spy, "chat.private.spy",
                Map.of("sender", safeDisplay(senderDisplay, senderName), "receiver",
                        safeDisplay(receiverDisplay, receiverName), "message", stripUnsafe(message)));
    }
    public String networkDisplayName(Player player) { return rankedName(player); }
    public String colorSystem(String text) { return color(text); }
    /**
     * Falls back to the plain name when the display string is null, empty or only whitespace.
     */
    private String safeDisplay(String display, String fallback) { return display != null && !display.isBlank() ? display : fallback; }
    private String rankedName(Player player) { RankService.RankMeta meta = ranks == null ? RankService.RankMeta.EMPTY : ranks.resolveForChat(player); return meta.prefix() + player.getDisplayName() + meta.suffix(); }
    private String applyRank(String format, Player player) { RankService.RankMeta meta = ranks == null ? RankService.RankMeta.EMPTY : ranks.resolveForChat(player); return format.replace("{prefix}", meta.prefix()).replace("{suffix}", meta.suffix()).replace("{rank}", meta.id()).replace("{rank_name}", meta.displayName()); }
    /**
     * Example: a player with nexcore.chat.color but not nexcore.chat.format, with colors enabled,
     * sends &l&cHi and gets &cHi, which color turns into a red Hi. Without the color permission,
     * or with colors off, the codes are stripped and only Hi remains.
     */
    private String processMessage(Player player, String message) { String value = message; if (player.hasPermission("nexcore.chat.color") && settings.colors()) { if (!player.hasPermission("nexcore.chat.format") || !settings.formatting()) value = value.replace("&l", "").replace("&o", "").replace("&n", "").replace("&m", "").replace("&k", ""); return color(value); } return stripUnsafe(value); }
    /**
     * Turning & into § before stripping means both typed & codes and raw § codes are removed.
     */
    private String stripUnsafe(String text) { return ChatColor.stripColor(color(text.replace('&', '§'))); }
    private String color(String text) { return ChatColor.translateAlternateColorCodes('&', text); }
}
