/*
 * Holds in-memory chat state for this server, keyed by player UUID: reply partners, social-spy and
 * staff-chat toggles, and last chat times. It also holds the global lock flag and the slow-chat
 * delay. Concurrent collections and volatile fields let the async chat event and main-thread code
 * share it. Nothing here is stored in a database.
 */
package vrx.nexcore.module.chat;

import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ChatStateService {

    /**
     * Reply pairs are stored in both directions so either player can /reply to the other.
     */
    private final Map<UUID, UUID> replies = new ConcurrentHashMap<>();
    private final Set<UUID> socialSpy = ConcurrentHashMap.newKeySet();
    private final Set<UUID> staffChat = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Long> lastChatAt = new ConcurrentHashMap<>();

    private volatile boolean chatLocked;
    private volatile Duration slowChat = Duration.ZERO;

    /**
     * Later pairs overwrite earlier ones. For example, after A→B and then C→A, A and C point at
     * each other while B still points at A.
     */
    public void trackReply(UUID sender, UUID target) {
        replies.put(sender, target);
        replies.put(target, sender);
    }

    public UUID replyTarget(UUID player) {
        return replies.get(player);
    }

    public void removeReplyTracking(UUID player) {
        replies.remove(player);
        // This scan covers every entry to drop other players whose partner was this player.
        replies.entrySet().removeIf(entry -> entry.getValue().equals(player));
    }

    public boolean toggleSocialSpy(UUID player) {
        // `Set.add` returns false when the player is already present, so a second call removes
        // them. The result is the new on or off state.
        if (socialSpy.add(player)) return true;
        socialSpy.remove(player);
        return false;
    }

    public boolean hasSocialSpy(UUID player) {
        return socialSpy.contains(player);
    }

    public Set<UUID> socialSpyPlayers() {
        return Set.copyOf(socialSpy);
    }

    public boolean toggleStaffChat(UUID player) {
        if (staffChat.add(player)) return true;
        staffChat.remove(player);
        return false;
    }

    public boolean inStaffChat(UUID player) {
        return staffChat.contains(player);
    }

    public boolean isChatLocked() {
        return chatLocked;
    }

    public boolean toggleChatLock() {
        chatLocked = !chatLocked;
        return chatLocked;
    }

    public void setChatLocked(boolean locked) {
        this.chatLocked = locked;
    }

    public Duration getSlowChat() {
        return slowChat;
    }

    public void setSlowChat(Duration duration) {
        this.slowChat = duration == null || duration.isNegative() ? Duration.ZERO : duration;
    }

    /**
     * For example, with a 3000 ms delay, last chat at 10000 and now 11200, the result is 1800. A
     * player with no record uses 0, so the remaining time is 0.
     */
    public long remainingSlowChat(UUID player, long now) {
        long delay = slowChat.toMillis();
        if (delay <= 0) return 0L;
        long last = lastChatAt.getOrDefault(player, 0L);
        return Math.max(0L, last + delay - now);
    }

    public void recordChat(UUID player, long now) {
        lastChatAt.put(player, now);
    }

    /**
     * Reply pairs are left alone here. `ChatListener` clears them separately with
     * `removeReplyTracking`.
     */
    public void remove(UUID player) {
        staffChat.remove(player);
        socialSpy.remove(player);
        lastChatAt.remove(player);
    }
}
