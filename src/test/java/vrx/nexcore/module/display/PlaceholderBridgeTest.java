/*
 * Starts NexCore on a StandInServer with the plugins from standInPlugins(), then registers a
 * NexCore placeholder and a PlaceholderAPI expansion so that one text uses both. A counter on the
 * NexCore resolver shows whether PlaceholderBridge.apply called it again or reused its earlier
 * answer. The ttl of one minute outlasts the test, so only the explicit invalidate can bring in a
 * new value.
 */
package vrx.nexcore.module.display;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;
import vrx.nexcore.main;

/** NexCore's and PlaceholderAPI's placeholders are resolved in one pass and the result is kept per player for the ttl. */
class PlaceholderBridgeTest {
    @TempDir
    Path folder;

    @Test
    void placeholderIsResolvedThenServedFromTheCache() {
        StandInServer server = StandInServer.start(folder, StandInServer.standInPlugins());
        // The expansion answers %server_name% with Lobby and returns null for any other parameter
        // under the server identifier.
        PlaceholderExpansion expansion = new PlaceholderExpansion() {
            @Override public String getIdentifier() { return "server"; }
            @Override public String getAuthor() { return "test"; }
            @Override public String getVersion() { return "1"; }
            @Override public String onRequest(OfflinePlayer player, String params) { return params.equals("name") ? "Lobby" : null; }
        };
        try {
            server.run("join Alice");
            Player alice = server.player("Alice");
            main plugin = (main) Bukkit.getPluginManager().getPlugin("NexCore");
            // coins is the value the resolver reports and lookups counts each resolver call; the
            // resolver runs inside callSync, on the server thread, while the test thread changes
            // and reads these values.
            AtomicInteger coins = new AtomicInteger(5);
            AtomicInteger lookups = new AtomicInteger();
            plugin.getPlaceholderManager().register("coins", player -> { lookups.incrementAndGet(); return Integer.toString(coins.get()); });
            expansion.register();
            PlaceholderBridge bridge = new PlaceholderBridge(plugin, plugin.getPlaceholderManager(), Duration.ofMinutes(1));
            String text = "%nexcore_coins% coins on %server_name%";
            assertEquals("5 coins on Lobby", server.callSync(() -> bridge.apply(alice, text)));
            coins.set(7);
            // coins is now 7 but the text still shows 5, and lookups staying at 1 proves the
            // second call was answered without calling the resolver.
            assertEquals("5 coins on Lobby", server.callSync(() -> bridge.apply(alice, text)));
            assertEquals(1, lookups.get());
            // Only after Alice's entry is invalidated by UUID does the new value of 7 appear.
            bridge.invalidate(alice.getUniqueId());
            assertEquals("7 coins on Lobby", server.callSync(() -> bridge.apply(alice, text)));
        } finally {
            // The expansion is unregistered before the server stops, and the finally block runs
            // both even when an assertion fails.
            expansion.unregister();
            server.stop();
        }
    }
}
