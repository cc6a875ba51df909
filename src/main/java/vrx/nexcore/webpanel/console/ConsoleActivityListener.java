package vrx.nexcore.webpanel.console;

import java.util.Objects;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/** Records every command a player types into the web-panel console, cancelled ones marked as such. */
final class ConsoleActivityListener implements Listener {
    private final ConsoleService service;

    ConsoleActivityListener(ConsoleService service) {
        this.service = Objects.requireNonNull(service, "service");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        service.recordPlayerCommand(event.getPlayer().getName(), event.getMessage(), event.isCancelled());
    }
}
