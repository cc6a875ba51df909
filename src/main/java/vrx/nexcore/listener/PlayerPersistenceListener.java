/*
 * Writes a player's record through the player cache on every join and quit. It loads the entry,
 * replaces the name and last-seen time while keeping firstSeen from the loaded entry, then flushes
 * that UUID. The chain runs asynchronously, failures are only logged, and nothing happens while
 * the database is disconnected.
 */
package vrx.nexcore.listener;

import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.cache.PlayerDataCache;
import vrx.nexcore.database.dto.PlayerDto;

/** Keeps the players table current: name and last_seen are refreshed and written on join and on quit, off the main thread. */
public final class PlayerPersistenceListener implements Listener {
    private final DatabaseManager database;
    private final Logger logger;

    public PlayerPersistenceListener(DatabaseManager database, Logger logger) {
        this.database = Objects.requireNonNull(database, "database");
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    /**
     * MONITOR priority means the save runs after other handlers of the event, and this handler
     * never changes the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        persist(event.getPlayer(), "join");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        persist(event.getPlayer(), "quit");
    }

    private void persist(Player player, String reason) {
        if (!database.isConnected()) {
            return;
        }
        UUID uuid = player.getUniqueId();
        String name = player.getName();
        long now = System.currentTimeMillis();
        PlayerDataCache cache = database.playerCache();
        try {
            cache.load(uuid, name, now).thenCompose(loaded -> {
                // The update and the flush run in the same stage, after load completes, and the
                // update comes first, so firstSeen comes from the loaded entry.
                cache.update(new PlayerDto(uuid, name, loaded.firstSeen(), now));
                return cache.flush(uuid);
            }).whenComplete((ignored, error) -> {
                if (error != null) {
                    logger.log(Level.WARNING, "Could not save player data of " + name + " on " + reason + ".", error);
                }
            });
        } catch (RuntimeException exception) {
            logger.log(Level.WARNING, "Could not queue player data of " + name + " on " + reason + ".", exception);
        }
    }
}
