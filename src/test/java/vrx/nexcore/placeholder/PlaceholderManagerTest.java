/*
 * Builds a PlaceholderManager from a JavaPlugin initialized against a proxy Server that answers
 * only getLogger. Its resolving, unregistering and invalidation rules are then checked for a proxy
 * player known only by its UUID.
 */
package vrx.nexcore.placeholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.service.DebugManager;

/** Static and prefix ids, tokens left for PlaceholderAPI, unregistering, failing resolvers and invalidation listeners. */
class PlaceholderManagerTest {
    @TempDir
    Path folder;

    private final UUID id = UUID.randomUUID();
    /**
     * Every call except getUniqueId returns null, so the resolvers in these tests may rely only on
     * the UUID.
     */
    private final Player player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
            (proxy, method, args) -> method.getName().equals("getUniqueId") ? id : null);

    /**
     * Each test gets a fresh manager, so registrations and listeners never carry over from one
     * test to another.
     */
    private PlaceholderManager manager() throws Exception {
        Logger logger = Logger.getLogger("NexCorePlaceholderTest");
        Server server = (Server) Proxy.newProxyInstance(Server.class.getClassLoader(), new Class<?>[] {Server.class},
                (proxy, method, args) -> method.getName().equals("getLogger") ? logger : null);
        JavaPlugin plugin = new JavaPlugin() { };
        plugin.init(server, new PluginDescriptionFile(new ByteArrayInputStream(
                "name: NexCore\nversion: test\nmain: vrx.nexcore.main\n".getBytes(StandardCharsets.UTF_8))), folder.toFile());
        ConfigService configs = new ConfigService(plugin);
        configs.reload(ConfigFile.CONFIG);
        return new PlaceholderManager(new DebugManager(plugin, configs));
    }

    @Test
    void resolvesKnownIdsAndLeavesTheRest() throws Exception {
        PlaceholderManager placeholders = manager();
        PlaceholderManager.Registration first = placeholders.register("afk", p -> "false");
        // A second registration under afk, this one answering true for this player.
        placeholders.register("afk", p -> p.getUniqueId().equals(id) ? "true" : "false");
        PlaceholderManager.DynamicRegistration cooldowns = placeholders.registerDynamic("cooldown_", (p, rest) -> rest + "=5s");
        placeholders.register("broken", p -> { throw new IllegalStateException("boom"); });
        // Unregistering the first, older registration leaves the newer one in place, as the later
        // afk checks show.
        first.unregister();

        assertEquals("true", placeholders.resolve(player, "afk"));
        // The dynamic resolver is given the text after its cooldown_ prefix, so cooldown_kit
        // passes kit and yields kit=5s.
        assertEquals("kit=5s", placeholders.resolve(player, "cooldown_kit"));
        // A resolver that throws yields null, the same as an id nobody registered, and its
        // exception is not passed on.
        assertNull(placeholders.resolve(player, "broken"));
        assertNull(placeholders.resolve(player, "unknown"));
        // Resolved tokens are replaced, the broken and unknown nexcore tokens stay as written, and
        // %player_name%, which lies outside the nexcore namespace, is left for PlaceholderAPI.
        assertEquals("true kit=5s %nexcore_broken% %nexcore_unknown% %player_name%", placeholders.apply(player,
                "%nexcore_afk% %nexcore_cooldown_kit% %nexcore_broken% %nexcore_unknown% %player_name%"));

        // Once the prefix is unregistered, cooldown_kit no longer resolves, while afk is
        // unaffected.
        cooldowns.unregister();
        assertNull(placeholders.resolve(player, "cooldown_kit"));
        assertEquals("true", placeholders.resolve(player, "afk"));
    }

    @Test
    void listenersAreToldOfEachInvalidation() throws Exception {
        PlaceholderManager placeholders = manager();
        List<String> told = new ArrayList<>();
        PlaceholderManager.InvalidationRegistration registration = placeholders.registerInvalidationListener(
                new PlaceholderManager.InvalidationListener() {
                    @Override public void onPersistentPlayerChanged(UUID playerId) { told.add("persistent " + playerId); }
                    @Override public void onRuntimePlayerChanged(UUID playerId) { told.add("runtime " + playerId); }
                    @Override public void onGlobalChanged() { told.add("global"); }
                });
        // The runtime and then the persistent invalidation reach the listener in that order;
        // onGlobalChanged is never triggered here, so it doesn't appear in the list.
        placeholders.invalidateRuntime(id);
        placeholders.invalidatePersistent(id);
        registration.unregister();
        // After unregistering, this third invalidation is not recorded.
        placeholders.invalidateRuntime(id);
        assertEquals(List.of("runtime " + id, "persistent " + id), told);
    }
}
