package vrx.nexcore.module.nicknames;

import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import vrx.nexcore.database.DatabaseManager;

/** Restores nickname visuals on the main thread after an asynchronous load on join and clears them on quit. */
public final class NicknameListener implements Listener {
    private final DatabaseManager database;
    private final NicknameService service;

    /**
     * Creates the listener that loads stored nicknames.
     */
    public NicknameListener(DatabaseManager database, NicknameService service) { this.database = database; this.service = service; }

    @EventHandler public void onJoin(PlayerJoinEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        service.load(uuid).whenComplete((nickname, error) -> database.onMainThread(() -> { if (error == null && event.getPlayer().isOnline()) service.applyVisuals(event.getPlayer(), nickname.orElse(null)); }));
    }
    @EventHandler public void onQuit(PlayerQuitEvent event) { service.clearVisuals(event.getPlayer()); }
}
