/*
 * Sends action-bar text to players and keeps, per player UUID, the source, message and send time
 * of the last send, so repeated renders of the same text do not resend it. An absent presentation
 * or empty message clears the bar by sending empty text, but only when this manager had shown
 * something to that player.
 */
package vrx.nexcore.module.presentation;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

final class ActionBarManager {
    /**
     * An unchanged message is resent once this much time has passed; sent at 0 ms, it is skipped
     * on a render at 1,799 ms and sent again at 1,800 ms.
     */
    private static final long KEEP_ALIVE_MS = 1_800L;
    private final Map<UUID, State> states = new HashMap<>();

    void render(Player player, ActivePresentation active, String message, long now) {
        UUID id = player.getUniqueId();
        if (active == null || message.isEmpty()) {
            if (states.remove(id) != null) {
                send(player, "");
            }
            return;
        }
        String source = active.source();
        State state = states.get(id);
        // Any change of source or message text resends at once, whatever the time since the last
        // send.
        if (state != null && state.source.equals(source) && state.message.equals(message)
                && now - state.lastSent < KEEP_ALIVE_MS) {
            return;
        }
        send(player, message);
        states.put(id, new State(source, message, now));
    }

    void clear(Player player) {
        if (states.remove(player.getUniqueId()) != null) {
            send(player, "");
        }
    }

    void clearAll(Iterable<? extends Player> players) {
        for (Player player : players) {
            clear(player);
        }
    }

    private void send(Player player, String message) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
    }

    private record State(String source, String message, long lastSent) {}
}
