/*
 * Checks each login at HIGHEST priority, after lower-priority listeners have run, and refuses any
 * player not on the Bukkit whitelist with the KICK_WHITELIST result. It does not check whether the
 * server's own whitelist setting is on.
 */
package vrx.nexcore.module.whitelist;

import java.util.Objects;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;

import vrx.nexcore.service.MessageService;

/** Refuses the login of everyone not on the server's whitelist. */
public final class WhitelistListener implements Listener {
    private final MessageService messages;

    public WhitelistListener(MessageService messages) {
        this.messages = Objects.requireNonNull(messages, "messages");
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onLogin(PlayerLoginEvent event) {
        if (!event.getPlayer().isWhitelisted()) {
            // The refusal text is resolved for the joining player and without the chat prefix.
            event.disallow(PlayerLoginEvent.Result.KICK_WHITELIST, messages.getFormattedTextWithoutPrefix(event.getPlayer(), "whitelist.not-whitelisted"));
        }
    }
}
