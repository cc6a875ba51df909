package vrx.nexcore.module.display;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.placeholder.PlaceholderManager;
import vrx.nexcore.service.DebugManager;

/** NexCore's and PlaceholderAPI's placeholders are resolved in one pass and the result is kept per player for the ttl. */
class PlaceholderBridgeTest {
    @TempDir
    Path folder;

    @Test
    void placeholderIsResolvedThenServedFromTheCache() throws Exception {
        JavaPlugin plugin = new JavaPlugin() { };
        PluginManager plugins = (PluginManager) Proxy.newProxyInstance(PluginManager.class.getClassLoader(), new Class<?>[] {PluginManager.class},
                (proxy, method, args) -> method.getName().equals("getPlugin") && "PlaceholderAPI".equals(args[0]) ? plugin : null);
        Logger logger = Logger.getLogger("NexCoreBridgeTest");
        Server server = (Server) Proxy.newProxyInstance(Server.class.getClassLoader(), new Class<?>[] {Server.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getLogger" -> logger;
                    case "getPluginManager" -> plugins;
                    default -> null;
                });
        plugin.init(server, new PluginDescriptionFile(new ByteArrayInputStream(
                "name: NexCore\nversion: test\nmain: vrx.nexcore.main\n".getBytes(StandardCharsets.UTF_8))), folder.toFile());
        ConfigService configs = new ConfigService(plugin);
        configs.reload(ConfigFile.CONFIG);
        PlaceholderManager placeholders = new PlaceholderManager(new DebugManager(plugin, configs));
        AtomicInteger coins = new AtomicInteger(5);
        AtomicInteger lookups = new AtomicInteger();
        placeholders.register("coins", player -> { lookups.incrementAndGet(); return Integer.toString(coins.get()); });
        PlaceholderExpansion expansion = new PlaceholderExpansion() {
            @Override public String getIdentifier() { return "server"; }
            @Override public String getAuthor() { return "test"; }
            @Override public String getVersion() { return "1"; }
            @Override public String onRequest(OfflinePlayer player, String params) { return params.equals("name") ? "Lobby" : null; }
        };
        expansion.register();
        UUID id = UUID.randomUUID();
        Player player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                (proxy, method, args) -> method.getName().equals("getUniqueId") ? id : null);
        try {
            PlaceholderBridge bridge = new PlaceholderBridge(plugin, placeholders, Duration.ofMinutes(1));
            assertEquals("5 coins on Lobby", bridge.apply(player, "%nexcore_coins% coins on %server_name%"));
            coins.set(7);
            assertEquals("5 coins on Lobby", bridge.apply(player, "%nexcore_coins% coins on %server_name%"));
            assertEquals(1, lookups.get());
            bridge.invalidate(id);
            assertEquals("7 coins on Lobby", bridge.apply(player, "%nexcore_coins% coins on %server_name%"));
        } finally {
            expansion.unregister();
        }
    }
}
