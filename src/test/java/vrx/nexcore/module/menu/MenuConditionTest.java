/*
 * Sets up a MenuService on a JavaPlugin initialized against a proxy Server, with no server
 * running, and checks MenuService.matches against conditions built from permissions, worlds, a
 * minimum amount of money and one placeholder comparison. The player is a proxy as well: its
 * permissions come from a fixed set and its world is a stub named world. The first condition is
 * met in every part, and each later one is built so that one part cannot hold.
 */
package vrx.nexcore.module.menu;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.placeholder.PlaceholderManager;
import vrx.nexcore.service.DebugManager;
import vrx.nexcore.service.MessageService;

/** A menu condition refuses a player who lacks a permission, is in another world, fails a placeholder test or has too little money. */
class MenuConditionTest {
    @TempDir
    Path folder;

    @Test
    void conditionRefusesUnlessEveryPartHolds() throws Exception {
        JavaPlugin plugin = new JavaPlugin() { };
        Logger logger = Logger.getLogger("NexCoreMenuTest");
        // Only getLogger, getPluginManager and getServicesManager get answers, the last two as
        // stubs; every other Server call returns null.
        Server server = (Server) Proxy.newProxyInstance(Server.class.getClassLoader(), new Class<?>[] {Server.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getLogger" -> logger;
                    case "getPluginManager" -> stub(PluginManager.class, null);
                    case "getServicesManager" -> stub(ServicesManager.class, null);
                    default -> null;
                });
        plugin.init(server, new PluginDescriptionFile(new ByteArrayInputStream(
                "name: NexCore\nversion: test\nmain: vrx.nexcore.main\n".getBytes(StandardCharsets.UTF_8))), folder.toFile());
        ConfigService configs = new ConfigService(plugin);
        configs.reload(ConfigFile.CONFIG);
        // Both the config file and the gui file are loaded before MenuService is built from them.
        configs.reload(ConfigFile.GUI);
        PlaceholderManager placeholders = new PlaceholderManager(new DebugManager(plugin, configs));
        // %nexcore_rank% resolves to member for any player.
        placeholders.register("rank", player -> "member");
        MenuService menus = new MenuService(plugin, configs, null, placeholders, new MessageService(configs, logger));
        World world = stub(World.class, "world");
        UUID id = UUID.randomUUID();
        Set<String> granted = Set.of("menu.shop");
        // Only getUniqueId, getName, getWorld and hasPermission are answered, the last one from
        // the granted set. A proxy handler that returns null for a method with a primitive return
        // type makes the call throw NullPointerException, so beyond these four the code under test
        // may only call methods that return objects.
        Player player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getUniqueId" -> id;
                    case "getName" -> "Alice";
                    case "getWorld" -> world;
                    case "hasPermission" -> granted.contains(args[0]);
                    default -> null;
                });

        assertTrue(menus.matches(player, condition(List.of("menu.shop"), List.of("world"), null, "%nexcore_rank% == member")));
        // Fails on the permission: menu.vip isn't in the granted set.
        assertFalse(menus.matches(player, condition(List.of("menu.vip"), List.of(), null, "%nexcore_rank% == member")));
        // Fails on the world: Alice's world is named world, not world_nether.
        assertFalse(menus.matches(player, condition(List.of(), List.of("world_nether"), null, "%nexcore_rank% == member")));
        // Fails on the placeholder: the rank is member, not vip.
        assertFalse(menus.matches(player, condition(List.of(), List.of(), null, "%nexcore_rank% == vip")));
        // The placeholder part holds here because {player} becomes Alice, so the refusal comes
        // from the minimum money of 10.
        assertFalse(menus.matches(player, condition(List.of(), List.of(), BigDecimal.TEN, "{player} == Alice")));
    }

    private static MenuCondition condition(List<String> permissions, List<String> worlds, BigDecimal minimumMoney, String placeholder) {
        // Only the permissions, worlds, minimum money and the one parsed placeholder comparison
        // vary; the other list and the null argument stay fixed.
        return new MenuCondition(permissions, worlds, List.of(), minimumMoney, null, List.of(PlaceholderCondition.parse(placeholder)));
    }

    /**
     * Builds a proxy of any interface that answers getName with the given name and returns null
     * for every other method, with the same primitive-return limit as the player proxy.
     */
    private static <T> T stub(Class<T> type, String name) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> method.getName().equals("getName") ? name : null));
    }
}
