/*
 * Takes over public chat delivery. It cancels each chat event, saves its recipients as UUIDs and
 * replays the message on the main thread. There, `dispatch` applies these checks in order: channel
 * handling, staff-chat routing, chat lock and slow-chat cooldown. A message that passes all of
 * them is formatted once and sent to every online recipient who is not ignoring the sender,
 * according to the cached ignore lists. It is also sent to the console and plays mention sounds.
 * Joins preload the ignore cache, and quits clear the per-player chat state.
 */
package vrx.nexcore.module.chat;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

import vrx.nexcore.service.MessageService;

public final class ChatListener implements Listener {

    private final Plugin plugin;
    private final ChatStateService state;
    private final ChatFormatService format;
    private final MentionService mentions;
    private final ChatChannelService channels;
    private final IgnoreService ignores;
    private final MessageService messages;
    private final NetworkChatService networkChat;

    public ChatListener(Plugin plugin, ChatStateService state, ChatFormatService format,
                        MentionService mentions, ChatChannelService channels, IgnoreService ignores,
                        MessageService messages, NetworkChatService networkChat) {
        this.plugin = plugin;
        this.state = state;
        this.format = format;
        this.mentions = mentions;
        this.channels = channels;
        this.ignores = ignores;
        this.messages = messages;
        this.networkChat = networkChat;
    }

    /**
     * With `ignoreCancelled`, an event that another listener has already cancelled never reaches
     * this handler.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) // Highest priority: process after other plugins have modified the message/recipient set
    public void onChat(AsyncPlayerChatEvent event) {
        // Cancel the vanilla delivery, copy the recipients and deliver on the main thread.
        event.setCancelled(true);
        UUID senderId = event.getPlayer().getUniqueId();
        String raw = event.getMessage();
        // Storing UUIDs in an unmodifiable set means the task holds no live `Player` objects. Each
        // recipient is looked up again on the main thread and skipped if they have gone offline.
        Set<UUID> recipients = event.getRecipients().stream()
                .map(OfflinePlayer::getUniqueId)
                .collect(Collectors.toUnmodifiableSet());
        // `runTask` runs `dispatch` on the main server thread on a later tick, where the Bukkit
        // player calls below are made.
        Bukkit.getScheduler().runTask(plugin, () -> dispatch(senderId, raw, recipients));
    }

    private void dispatch(UUID senderId, String raw, Set<UUID> recipients) {
        Player player = Bukkit.getPlayer(senderId);
        // The sender may have quit between the async event and this task.
        if (player == null || !player.isOnline()) return;
        // The channel service gets the first chance at the message. A true result means it
        // consumed the message and no other step runs.
        if (channels.handle(player, raw)) return;
        // Staff chat is checked before the lock and cooldown, so players in staff-chat mode are
        // not held back by either.
        if (state.inStaffChat(senderId)) {
            networkChat.sendStaff(player, raw);
            return;
        }
        if (state.isChatLocked() && !player.hasPermission("nexcore.chat.lock.bypass")) {
            messages.sendPlayer(player, "chat.locked");
            return;
        }
        long now = System.currentTimeMillis();
        // For example, 1500 ms remaining gives (1500 + 999) / 1000 = 2 seconds, and 1 ms remaining
        // still shows 1.
        long cooldown = state.remainingSlowChat(senderId, now);
        if (cooldown > 0 && !player.hasPermission("nexcore.chat.slow.bypass")) {
            // Remaining time rounded up to whole seconds, at least one.
            messages.sendPlayer(player, "chat.slow.wait", java.util.Map.of("seconds", Math.max(1L, (cooldown + 999L) / 1000L)));
            return;
        }
        // The time is recorded only after the checks pass, so a blocked attempt does not restart
        // the cooldown. Bypass holders still have their time recorded.
        state.recordChat(senderId, now);

        String formatted = format.formatChat(player, raw);
        for (UUID uuid : recipients) {
            Player recipient = Bukkit.getPlayer(uuid);
            if (recipient == null || !recipient.isOnline()) continue;
            if (ignores.isIgnoringCached(uuid, senderId)) continue; // Cached check, no database lookup on the main thread
            recipient.sendMessage(formatted);
        }
        Bukkit.getConsoleSender().sendMessage(formatted);
        // Mentions count only for players in the recipient snapshot, so a mentioned player outside
        // the event's recipient set gets no sound.
        List<Player> mentioned = mentions.findMentions(raw).stream().filter(target -> recipients.contains(target.getUniqueId())).toList();
        mentions.playMentionSounds(mentioned);
    }

    /**
     * Loading is asynchronous. Until it finishes, the cached check treats this player as ignoring
     * no one.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Preload the ignore list so chat filtering can use the cache
        ignores.preload(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Reply tracking is removed both as a key and as a value, so other players' /reply no
        // longer points at the player who left.
        UUID uuid = event.getPlayer().getUniqueId();
        // Clean up ephemeral state
        state.removeReplyTracking(uuid);
        state.remove(uuid);
    }
}
