/*
 * Holds the global and per-world spawns in memory, keyed by scope key. They are filled once from
 * the database and updated after each successful save, so event handlers can look them up
 * synchronously. teleport resolves the configured target to a safe location, then teleports at
 * once or schedules a delayed task. That task is tracked per player in pending, which cancel and
 * shutdown clear. setSpawn saves asynchronously and touches the cache and the player only in a
 * callback run through database.onMainThread.
 */
package vrx.nexcore.module.spawn;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.SpawnDto;
import vrx.nexcore.service.MessageService;
import vrx.nexcore.service.teleport.SafeTeleportService;

/** Caches the global and per-world spawns and teleports players to them. */
public final class SpawnService {
    private final Plugin plugin;
    private final ConfigService configs;
    private final DatabaseManager database;
    private final MessageService messages;
    private final SafeTeleportService safeTeleport = new SafeTeleportService();
    private final Map<String, SpawnDto> spawns = new ConcurrentHashMap<>();
    /**
     * A plain HashMap, used from command handling, the quit event, scheduler tasks and shutdown.
     */
    private final Map<UUID, BukkitTask> pending = new HashMap<>();

    public SpawnService(Plugin plugin, ConfigService configs, DatabaseManager database, MessageService messages) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.configs = Objects.requireNonNull(configs, "configs");
        this.database = Objects.requireNonNull(database, "database");
        this.messages = Objects.requireNonNull(messages, "messages");
    }

    /** Loads every stored spawn; respawn handling is synchronous, so the cache must be complete before use. */
    public void load() throws Exception {
        // Blocks for up to 10 seconds, and a timeout or failure throws out of load. The cache is
        // cleared only after a successful fetch, so a failed fetch leaves the old cache intact.
        List<SpawnDto> stored = database.spawns().findAll().get(10, TimeUnit.SECONDS);
        spawns.clear();
        // If two rows share a scope key, the later one overwrites the earlier.
        for (SpawnDto spawn : stored) spawns.put(spawn.scopeKey(), spawn);
    }

    /** The spawn for a target mode ("world" falls back to "global"), or null when none is set. */
    private SpawnDto spawnFor(String mode, World world) {
        // Only mode "world" looks up the world's own spawn, and if none is stored it falls back to
        // global. For example, mode "world" in a world without a spawn returns the global spawn,
        // or null if that is unset too.
        SpawnDto spawn = "world".equals(mode) && world != null ? spawns.get(SpawnDto.worldScope(world.getName())) : null;
        return spawn != null ? spawn : spawns.get(SpawnDto.globalScope());
    }

    /** A safe location at the spawn for the mode, or null when none is set or its world is not loaded. */
    public Location safeLocation(String mode, World world) {
        SpawnDto spawn = spawnFor(mode, world);
        World target = spawn == null ? null : Bukkit.getWorld(spawn.world());
        if (target == null) return null;
        Location requested = new Location(target, spawn.x(), spawn.y(), spawn.z(), spawn.yaw(), spawn.pitch());
        Location safe = safeTeleport.findSafe(requested, configs.view(ConfigFile.MODULES).getInt("modules.spawn.safe-teleport.vertical-search", 0, 64));
        // When the search finds no safe spot, the exact stored point is used.
        return safe != null ? safe : requested;
    }

    public void teleport(Player player, CommandSender requester) {
        // Cancels any earlier countdown so repeated /spawn restarts the delay instead of stacking
        // teleports.
        cancel(player.getUniqueId());
        String mode = configs.view(ConfigFile.MODULES).getString("modules.spawn.command-target", "global");
        Location target = safeLocation(mode, player.getWorld());
        if (target == null) {
            messages.send(requester, "spawn.not-set");
            return;
        }
        Duration delay = configs.view(ConfigFile.MODULES).getDuration("modules.spawn.teleport-delay");
        // The delay applies only when players send themselves. Teleporting another player, or a
        // zero or negative delay, teleports at once.
        if (requester != player || delay.isZero() || delay.isNegative()) {
            perform(player, target, requester);
            return;
        }
        // Shows whole seconds rounded up, at least 1. For example, 1500 ms shows 2 and 200 ms
        // shows 1.
        messages.sendPlayer(player, "spawn.delay", Map.of("seconds", Math.max(1L, (delay.toMillis() + 999L) / 1000L)));
        // The target location is fixed now, so a spawn changed during the countdown is not picked
        // up.
        pending.put(player.getUniqueId(), Bukkit.getScheduler().runTaskLater(plugin, () -> {
            pending.remove(player.getUniqueId());
            if (player.isOnline()) perform(player, target, player);
        }, Math.max(1L, (delay.toMillis() + 49L) / 50L)));
    }

    public void setSpawn(Player player, boolean world) {
        Location location = player.getLocation();
        // A world scope uses the world the player is standing in.
        String scope = world ? SpawnDto.worldScope(location.getWorld().getName()) : SpawnDto.globalScope();
        SpawnDto spawn = new SpawnDto(scope, location.getWorld().getName(), location.getX(), location.getY(), location.getZ(),
                location.getYaw(), location.getPitch(), System.currentTimeMillis());
        // The cache and the confirmation message wait for the save to finish. On error the old
        // cached spawn stays in place and the player gets the database error message.
        database.spawns().save(spawn).whenComplete((ignored, error) -> database.onMainThread(() -> {
            if (error != null) {
                plugin.getLogger().warning("Could not save spawn " + scope + ": " + error.getMessage());
                messages.sendPlayer(player, "spawn.database-error");
                return;
            }
            spawns.put(scope, spawn);
            messages.sendPlayer(player, "spawn.set", Map.of("scope", scope));
        }));
    }

    public void cancel(UUID uuid) {
        BukkitTask task = pending.remove(uuid);
        if (task != null) task.cancel();
    }

    public void shutdown() {
        pending.values().forEach(BukkitTask::cancel);
        pending.clear();
        spawns.clear();
    }

    private void perform(Player player, Location target, CommandSender requester) {
        // teleport returns false when the move is refused, and then only the requester is told.
        if (!player.teleport(target)) {
            messages.send(requester, "spawn.teleport-failed");
            return;
        }
        messages.sendPlayer(player, "spawn.teleported");
        // A different requester gets a separate confirmation naming the player.
        if (requester != player) messages.send(requester, "spawn.teleported-other", Map.of("player", player.getName()));
    }
}
