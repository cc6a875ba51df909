package vrx.nexcore.module;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

import vrx.nexcore.config.ConfigService;
import vrx.nexcore.service.MessageService;

/** Module test host: the bundled configuration, and a Bukkit server of proxies with players on a flat world and a hand-driven scheduler. */
public final class FakeHost implements AutoCloseable {
    public final JavaPlugin plugin = new JavaPlugin() { };
    public final ConfigService configs;
    public final MessageService messages;
    public final World world = proxy(World.class, (name, args) -> switch (name) {
        case "getName" -> "world";
        case "getMinHeight" -> -64;
        case "getMaxHeight" -> 320;
        case "getBlockAt" -> block((Integer) args[1] < 64);
        default -> null;
    });
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<UUID, List<String>> inbox = new LinkedHashMap<>();
    private final List<Runnable[]> tasks = new ArrayList<>();

    public FakeHost(Path folder) throws Exception {
        Logger logger = Logger.getLogger("NexCoreModuleTest");
        BukkitScheduler scheduler = proxy(BukkitScheduler.class, (name, args) -> name.startsWith("run") ? schedule((Runnable) args[1]) : null);
        Server server = proxy(Server.class, (name, args) -> switch (name) {
            case "getLogger" -> logger;
            case "getScheduler" -> scheduler;
            case "isPrimaryThread" -> true;
            case "getOnlinePlayers" -> List.copyOf(players.values());
            case "getPlayer" -> args[0] instanceof UUID id ? players.get(id) : byName((String) args[0]);
            case "getPlayerExact" -> byName((String) args[0]);
            default -> null;
        });
        Bukkit.setServer(null);
        Bukkit.setServer(server);
        plugin.init(server, new PluginDescriptionFile(new ByteArrayInputStream(
                "name: NexCore\nversion: test\nmain: vrx.nexcore.main\n".getBytes(StandardCharsets.UTF_8))), folder.toFile());
        configs = new ConfigService(plugin);
        configs.loadAll();
        messages = new MessageService(configs, logger);
    }

    /** An online player standing on the floor at x, z; permission checks answer with the predicate. */
    public Player player(String name, int x, int z, Predicate<String> permissions) {
        UUID uuid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        Location[] location = {new Location(world, x + 0.5, 64, z + 0.5)};
        List<String> received = inbox.computeIfAbsent(uuid, ignored -> new ArrayList<>());
        Player player = proxy(Player.class, (method, args) -> switch (method) {
            case "getName", "getDisplayName", "getPlayerListName" -> name;
            case "getUniqueId" -> uuid;
            case "getLocation" -> location[0].clone();
            case "getWorld" -> world;
            case "isOnline" -> true;
            case "hasPermission" -> permissions.test((String) args[0]);
            case "teleport" -> (location[0] = ((Location) args[0]).clone()) != null;
            case "sendMessage" -> received.add((String) args[0]);
            default -> null;
        });
        players.put(uuid, player);
        return player;
    }

    /** The chat lines the player received. */
    public List<String> received(Player player) {
        return inbox.get(player.getUniqueId());
    }

    /** Runs every scheduled task that is not cancelled (delays are not modelled). */
    public void runTasks() {
        List<Runnable[]> due = List.copyOf(tasks);
        tasks.clear();
        for (Runnable[] task : due) if (task[0] != null) task[0].run();
    }

    @Override
    public void close() {
        Bukkit.setServer(null);
    }

    private BukkitTask schedule(Runnable body) {
        Runnable[] task = {body};
        tasks.add(task);
        return proxy(BukkitTask.class, (name, args) -> switch (name) {
            case "cancel" -> task[0] = null;
            case "isCancelled" -> task[0] == null;
            default -> null;
        });
    }

    private Player byName(String name) {
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    private static Block block(boolean solid) {
        return proxy(Block.class, (name, args) -> switch (name) {
            case "getType" -> solid ? Material.STONE : Material.AIR;
            case "isPassable" -> !solid;
            default -> false;
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            switch (method.getName()) {
                case "equals": return self == args[0];
                case "hashCode": return System.identityHashCode(self);
                case "toString": return type.getSimpleName();
                default: break;
            }
            Object answer = answers.apply(method.getName(), args == null ? new Object[0] : args);
            Class<?> returns = method.getReturnType();
            if (answer != null || !returns.isPrimitive() || returns == void.class) return returns == void.class ? null : answer;
            return returns == boolean.class ? Boolean.FALSE : returns == int.class ? 0 : returns == long.class ? 0L
                    : returns == double.class ? 0.0 : returns == float.class ? 0f : (Object) 0;
        });
    }
}
