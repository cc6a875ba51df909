package vrx.nexcore.module.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vrx.nexcore.database.TestStorage;
import vrx.nexcore.database.dto.AnalyticsSnapshotDto;
import vrx.nexcore.database.dto.PlayerAnalyticsDto;

/** Joins, commands and teleports seen by the listener are stored and show up in the day's snapshot and the player's totals. */
class AnalyticsCountingTest {
    @TempDir
    Path folder;

    @Test
    void eventsAreCountedPerDayAndPlayer() throws Exception {
        try (TestStorage storage = TestStorage.sqlite(folder)) {
            AnalyticsService service = new AnalyticsService(storage.database(), new AnalyticsSettings("lobby", Duration.ofMinutes(1), Duration.ofMinutes(5), 10));
            AnalyticsListener listener = new AnalyticsListener(service);
            Player alice = player(UUID.randomUUID(), false);
            Player bob = player(UUID.randomUUID(), true);
            listener.onJoin(new PlayerJoinEvent(alice, ""));
            listener.onJoin(new PlayerJoinEvent(bob, ""));
            listener.onCommand(new PlayerCommandPreprocessEvent(alice, "/Spawn now"));
            listener.onCommand(new PlayerCommandPreprocessEvent(bob, "/spawn"));
            listener.onCommand(new PlayerCommandPreprocessEvent(alice, "/home"));
            listener.onTeleport(new PlayerTeleportEvent(alice, null, null));

            AnalyticsSnapshotDto today = service.refreshSnapshotAsync().join();
            assertEquals(2, today.sessionsToday());
            assertEquals(2, today.uniquePlayersToday());
            assertEquals(1, today.newPlayersToday());
            assertEquals(3, today.commandsToday());
            assertEquals(1, today.teleportsToday());
            assertEquals(Map.of("spawn", 2L, "home", 1L), today.topCommands());
            PlayerAnalyticsDto summary = service.playerSummary(alice.getUniqueId()).join();
            assertEquals(1, summary.sessions());
            assertEquals(2, summary.commands());
            assertEquals(1, summary.teleports());
        }
    }

    private static Player player(UUID id, boolean firstJoin) {
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getUniqueId" -> id;
                    case "hasPlayedBefore" -> !firstJoin;
                    default -> null;
                });
    }
}
