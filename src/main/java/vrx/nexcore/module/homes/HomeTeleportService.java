/*
 * Runs home teleports with an optional cooldown, a safe-spot search and a warmup. teleport checks
 * the cooldown and resolves the world and a safe location, then either teleports at once or
 * schedules a delayed teleport recorded in pending. The movement and damage handlers and cancel
 * remove and stop that task, and performTeleport starts the cooldown only after a successful
 * teleport. Both maps are keyed by player UUID with at most one entry per player and are held in
 * memory only, so shutdown drops every warmup and cooldown.
 */
package vrx.nexcore.module.homes;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.database.dto.HomeDto;
import vrx.nexcore.service.MessageService;

public final class HomeTeleportService {
    private final Plugin plugin;
    private final ConfigService configService;
    private final MessageService messages;
    private final Map<UUID, PendingTeleport> pending = new HashMap<>();
    private final Map<UUID, Long> cooldownUntil = new HashMap<>();

    public HomeTeleportService(Plugin plugin, ConfigService configService, MessageService messages) {
        this.plugin = plugin;
        this.configService = configService;
        this.messages = messages;
    }

    public void teleport(Player player, HomeDto home) {
        // A new request quietly replaces any warmup already running for this player.
        cancel(player.getUniqueId(), false, null);

        long now = System.currentTimeMillis();
        if (!player.hasPermission("nexcore.homes.cooldown.bypass")) {
            long blockedUntil = cooldownUntil.getOrDefault(player.getUniqueId(), 0L);
            long remaining = blockedUntil - now;
            if (remaining > 0L) {
                // The remaining time is rounded up to whole seconds with a floor of 1: 1,500 ms
                // left shows 2 and 200 ms shows 1.
                long seconds = Math.max(1L, (remaining + 999L) / 1000L);
                messages.sendPlayer(player, "homes.cooldown", Map.of("seconds", seconds));
                return;
            }
        }

        World world = Bukkit.getWorld(home.world());
        if (world == null) {
            messages.sendPlayer(player, "homes.world-unavailable", Map.of("world", home.world()));
            return;
        }

        Location requested = new Location(world, home.x(), home.y(), home.z(), home.yaw(), home.pitch());
        int safeRange = configService.view(ConfigFile.MODULES).getInt("modules.homes.safe-teleport.vertical-search", 0, 64);
        // The safe spot is chosen when the request is made, and a delayed teleport goes to that
        // stored location.
        Location safe = SafeTeleportUtil.findSafeLocation(requested, safeRange);
        if (safe == null) {
            messages.sendPlayer(player, "homes.no-safe-location", Map.of("home", home.name()));
            return;
        }

        Duration warmup = configService.view(ConfigFile.MODULES).getDuration("modules.homes.teleport-warmup");
        if (player.hasPermission("nexcore.homes.warmup.bypass") || warmup.isZero() || warmup.isNegative()) {
            performTeleport(player, safe, home.name());
            return;
        }

        // Milliseconds are converted to 50 ms server ticks, rounding up: 3,000 ms gives 60 ticks
        // and 1 ms gives 1, so the task waits at least one tick.
        long ticks = Math.max(1L, (warmup.toMillis() + 49L) / 50L);
        messages.sendPlayer(player, "homes.warmup", Map.of(
                "seconds", Math.max(1L, (warmup.toMillis() + 999L) / 1000L),
                "home", home.name()
        ));

        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The entry is removed first so that a finished warmup no longer counts for movement
            // or damage checks; a player who went offline is simply skipped.
            pending.remove(player.getUniqueId());
            if (player.isOnline()) performTeleport(player, safe, home.name());
        }, ticks);
        pending.put(player.getUniqueId(), new PendingTeleport(player.getLocation().clone(), task));
    }

    public void handleMovement(Player player, Location from, Location to) {
        PendingTeleport current = pending.get(player.getUniqueId());
        if (current == null || to == null) return;
        if (!configService.view(ConfigFile.MODULES).getBoolean("modules.homes.cancel-on-movement", true)) return;

        // Only a change of block or world cancels the warmup, so turning the head or moving within
        // one block keeps it running.
        if (from.getWorld() != to.getWorld()
                || from.getBlockX() != to.getBlockX()
                || from.getBlockY() != to.getBlockY()
                || from.getBlockZ() != to.getBlockZ()) {
            cancel(player.getUniqueId(), true, "homes.warmup-cancelled-movement");
        }
    }

    public void handleDamage(Player player) {
        if (!pending.containsKey(player.getUniqueId())) return;
        if (configService.view(ConfigFile.MODULES).getBoolean("modules.homes.cancel-on-damage", true)) {
            cancel(player.getUniqueId(), true, "homes.warmup-cancelled-damage");
        }
    }

    public void cancel(UUID playerId, boolean notify, String messageKey) {
        PendingTeleport active = pending.remove(playerId);
        if (active == null) return;
        active.task().cancel();
        // A message goes out only when one is requested with a key and the player is still online;
        // teleport passes false so it cancels quietly.
        if (notify && messageKey != null) {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) messages.sendPlayer(player, messageKey);
        }
    }

    public void shutdown() {
        for (PendingTeleport value : pending.values()) value.task().cancel();
        pending.clear();
        cooldownUntil.clear();
    }

    private void performTeleport(Player player, Location safe, String homeName) {
        boolean success = player.teleport(safe);
        if (!success) {
            messages.sendPlayer(player, "homes.teleport-failed", Map.of("home", homeName));
            return;
        }

        Duration cooldown = configService.view(ConfigFile.MODULES).getDuration("modules.homes.cooldown");
        // The cooldown starts only after a successful teleport. A zero or negative duration or the
        // bypass permission skips it, leaving any earlier entry untouched.
        if (!player.hasPermission("nexcore.homes.cooldown.bypass") && !cooldown.isZero() && !cooldown.isNegative()) {
            cooldownUntil.put(player.getUniqueId(), System.currentTimeMillis() + cooldown.toMillis());
        }
        messages.sendPlayer(player, "homes.teleported", Map.of("home", homeName));
    }

    private record PendingTeleport(Location start, BukkitTask task) {
    }
}
