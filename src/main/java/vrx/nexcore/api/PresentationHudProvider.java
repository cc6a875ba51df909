package vrx.nexcore.api;

import java.time.Duration;

import org.bukkit.entity.Player;

/**
 * Stable module API for optional title, subtitle, action-bar and boss-bar delivery.
 */
public interface PresentationHudProvider {

    /**
     * Shows a temporary title/subtitle presentation.
     */
    void showTitle(Player player, String key, String subtitle, int priority, Duration duration);

    /**
     * Shows a temporary action-bar presentation.
     */
    void showActionBar(Player player, String key, int priority, Duration duration);

    /**
     * Shows a temporary boss-bar presentation.
     */
    void showBossBar(Player player, String key, int priority, Duration duration);

    /**
     * Handles a player's switch to another server.
     */
    void handleServerSwitch(Player player, String targetServer);
}
