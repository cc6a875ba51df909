package vrx.nexcore.module.display;

import org.bukkit.GameMode;

/** What the display services read about a player, taken at one moment. */
public record PlayerPresentationSnapshot(
    String name,
    String displayName,
    String world,
    int ping,
    GameMode gameMode,
    boolean afk,
    boolean staffMode
) {
}
