/*
 * Starts a playtime session for each joining player and restores the player's stored language. The
 * language is loaded asynchronously from the player's saved settings and applied on the main
 * thread. On quit, the listener closes the playtime session and clears the per-player language in
 * MessageService. The PlaytimeTracker instance comes from the owning module, which flushes that
 * same tracker on a timer.
 */
package vrx.nexcore.module.profiles;

import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.service.MessageService;

/** Tracks playtime and restores the stored language on join. */
public final class ProfilesListener implements Listener {
    private final DatabaseManager database;
    private final MessageService messages;
    private final PlaytimeTracker playtime;

    public ProfilesListener(
            DatabaseManager database,
            MessageService messages,
            PlaytimeTracker playtime
    ) {
        this.database = database;
        this.messages = messages;
        this.playtime = playtime;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // The session starts at the join instant whether or not the settings lookup below
        // succeeds.
        playtime.join(uuid, System.currentTimeMillis());
        database.playerSettings().findAll(uuid).whenComplete((settings, error) -> {
            // A failed lookup drops the error and leaves the player on MessageService's default
            // language.
            if (error != null) {
                return;
            }
            String language = settings.get("profile.language");
            if (language != null && !language.isBlank()) {
                // Apply off the database thread, but touch Bukkit player state only on the main thread.
                database.onMainThread(() -> {
                    try {
                        // A stored code that setPlayerLanguage rejects with
                        // IllegalArgumentException is swallowed, so a bad stored value cannot
                        // disturb the join.
                        messages.setPlayerLanguage(uuid, language);
                    } catch (IllegalArgumentException ignored) {
                    }
                });
            }
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        playtime.quit(uuid, System.currentTimeMillis());
        // Clearing the language here means a later rejoin goes back through onJoin and reloads it
        // from storage.
        messages.clearPlayerLanguage(uuid);
    }
}
