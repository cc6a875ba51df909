/*
 * Builds a ScoreboardService by hand on a StandInServer that loaded no plugins, with four layouts
 * of falling priority: vip needs rank.vip, creative needs creative mode, away needs the afk
 * placeholder to read true, and default asks for nothing. Alice's state is changed step by step,
 * and each time the chosen layout is read back from the service's debug state. As more conditions
 * hold, the winner moves from default to away, creative and then vip.
 */
package vrx.nexcore.module.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;
import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.module.display.ScoreboardCondition.State;
import vrx.nexcore.module.display.tablist.LuckPermsTabResolver;
import vrx.nexcore.placeholder.PlaceholderManager;
import vrx.nexcore.service.DebugManager;
import vrx.nexcore.service.MessageService;

/** The sidebar shows the highest-priority layout whose conditions the player meets. */
class ScoreboardLayoutTest {
    @TempDir
    Path folder;

    @Test
    void layoutIsChosenByItsConditions() throws Exception {
        StandInServer server = bareServer();
        try {
            server.run("join Alice");
            Player alice = server.player("Alice");
            // An empty JavaPlugin is initialized with a minimal description and a data folder
            // under data, which gives ConfigService and the services below a plugin to work with
            // without loading NexCore.
            JavaPlugin plugin = new JavaPlugin() { };
            plugin.init(server, new PluginDescriptionFile(new ByteArrayInputStream(
                    "name: NexCore\nversion: test\nmain: vrx.nexcore.main\n".getBytes(StandardCharsets.UTF_8))), folder.resolve("data").toFile());
            ConfigService configs = new ConfigService(plugin);
            configs.reload(ConfigFile.CONFIG);
            PlaceholderManager placeholders = new PlaceholderManager(new DebugManager(plugin, configs));
            // The afk placeholder reads this set, so adding Alice's UUID to it is how the test
            // marks her as away.
            Set<UUID> afk = new HashSet<>();
            placeholders.register("afk", player -> Boolean.toString(afk.contains(player.getUniqueId())));
            PlayerPresentationService presentation = new PlayerPresentationService(placeholders, player -> false, new LuckPermsTabResolver(plugin));
            ScoreboardService service = new ScoreboardService(plugin, null, placeholders, new MessageService(configs, plugin.getLogger()),
                    new ScoreboardSettings(true, "lobby", "nexcore.staff", Duration.ZERO, Map.of(), List.of(
                            layout("vip", 10, List.of("rank.vip"), List.of(), State.ANY),
                            layout("creative", 5, List.of(), List.of(GameMode.CREATIVE), State.ANY),
                            layout("away", 3, List.of(), List.of(), State.TRUE),
                            layout("default", 0, List.of(), List.of(), State.ANY))),
                    presentation);

            // No condition holds yet, so only default, at priority 0, matches.
            assertEquals("default", layoutShown(server, service, alice));
            afk.add(alice.getUniqueId());
            // The presentation service is invalidated after each change that the afk placeholder
            // or the game mode depends on; the op change below is checked without one.
            presentation.invalidate(alice);
            assertEquals("away", layoutShown(server, service, alice));
            // The game mode is set on the server thread; creative, at priority 5, now outranks
            // away, at 3, even though Alice is still afk.
            server.callSync(() -> { alice.setGameMode(GameMode.CREATIVE); presentation.invalidate(alice); return null; });
            assertEquals("creative", layoutShown(server, service, alice));
            // As op, Alice passes the rank.vip check, and vip, at priority 10, beats every other
            // layout she matches.
            server.callSync(() -> { alice.setOp(true); return null; });
            assertEquals("vip", layoutShown(server, service, alice));
            // The rendered sidebar must hold vip's line with {player} replaced by Alice.
            assertTrue(server.run("show Alice").contains("Layout vip for Alice = 1"));
        } finally {
            server.stop();
        }
    }

    /**
     * Every layout here has a one-second duration, a title of &b plus its id and one line naming
     * the layout and the player; only the condition's permission list, game mode list and afk
     * state differ between layouts.
     */
    private static ScoreboardLayout layout(String id, int priority, List<String> permissions, List<GameMode> gameModes, State afk) {
        return new ScoreboardLayout(id, priority, Duration.ofSeconds(1), "&b" + id, List.of("&7Layout " + id + " for {player}"),
                new ScoreboardCondition(List.of(), List.of(), permissions, List.of(), gameModes, afk, State.ANY));
    }

    private static String layoutShown(StandInServer server, ScoreboardService service, Player player) {
        String state = server.callSync(() -> {
            service.forceUpdate(player);
            return service.debugState(player);
        });
        // Keeps only the text between layout= and the next comma, so a state holding
        // ...layout=vip,... gives vip. If the pattern doesn't match, replaceAll returns the whole
        // state string, which then fails the equality check.
        return state.replaceAll(".*layout=([^,]*),.*", "$1");
    }

    // A stand-in server without plug-ins: NexCore's plugin.yml on the class path is hidden from it.
    private StandInServer bareServer() {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // The wrapper answers plugin.yml lookups with an empty enumeration and passes every other
        // resource request to the previous loader.
        thread.setContextClassLoader(new ClassLoader(previous) {
            @Override
            public Enumeration<URL> getResources(String name) throws IOException {
                return name.equals("plugin.yml") ? Collections.emptyEnumeration() : super.getResources(name);
            }
        });
        try {
            return StandInServer.start(folder.resolve("server"));
        } finally {
            // Restored in finally, so later code sees the previous loader whether start succeeds
            // or throws.
            thread.setContextClassLoader(previous);
        }
    }
}
