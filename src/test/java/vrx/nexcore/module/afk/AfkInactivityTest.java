package vrx.nexcore.module.afk;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.module.FakeHost;
import vrx.nexcore.placeholder.PlaceholderManager;
import vrx.nexcore.service.DebugManager;

class AfkInactivityTest {
    @TempDir
    Path folder;

    @Test
    void playerWithoutActivityBecomesAfkAndMovementCounts() throws Exception {
        try (FakeHost host = new FakeHost(folder)) {
            DebugManager debug = new DebugManager(host.plugin, host.configs);
            // Never started: the AFK flag writes fail quietly in the background.
            DatabaseManager database = new DatabaseManager(host.plugin, host.configs, debug);
            AfkService service = new AfkService(database, host.messages, new PlaceholderManager(debug), AfkSettings.load(host.configs));
            AfkListener listener = new AfkListener(host.plugin, service);
            Player idle = host.player("Idle", 0, 0, permission -> false);
            Player walker = host.player("Walker", 5, 0, permission -> false);
            long joined = System.currentTimeMillis() - Duration.ofMinutes(6).toMillis();
            service.join(idle, joined);
            service.join(walker, joined);

            Location from = walker.getLocation();
            listener.onMove(new PlayerMoveEvent(walker, from, from.clone().add(1, 0, 0)));
            long now = System.currentTimeMillis();
            assertTrue(service.shouldAutoAfk(idle, now), "5 minutes without activity");
            assertFalse(service.shouldAutoAfk(walker, now));
            database.shutdown();
        }
    }
}
