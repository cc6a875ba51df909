/*
 * begin is the single entry point. It silently cancels any earlier warmup of the player, enforces
 * the cooldown, finds a safe spot, then either teleports at once or schedules a delayed task kept
 * in pending. handleMovement and handleDamage cancel a pending task when the config allows it.
 * perform teleports and starts the cooldown in cooldownUntil. Config values are read on each call,
 * so edits apply without a reload. Both maps are plain HashMaps, used from event handlers and from
 * a runTaskLater task on the main server thread.
 */
package vrx.nexcore.module.teleportation;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.ConfigView;
import vrx.nexcore.service.MessageService;
import vrx.nexcore.service.teleport.SafeTeleportService;

/** Runs accepted teleports and /back after the configured warmup, cooldown and safe-spot search. */
public final class TeleportWarmupService {
    private final Plugin plugin;
    private final ConfigService configs;
    private final MessageService messages;
    private final SafeTeleportService safeTeleport = new SafeTeleportService();
    /**
     * At most one scheduled warmup per player; begin cancels an existing one before adding
     * another.
     */
    private final Map<UUID, BukkitTask> pending = new HashMap<>();
    /**
     * Epoch milliseconds when the cooldown ends; entries are overwritten or cleared by shutdown,
     * never removed when they expire.
     */
    private final Map<UUID, Long> cooldownUntil = new HashMap<>();

    public TeleportWarmupService(Plugin plugin, ConfigService configs, MessageService messages) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.configs = Objects.requireNonNull(configs, "configs");
        this.messages = Objects.requireNonNull(messages, "messages");
    }

    public void begin(Player moving, Location destination) {
        UUID uuid = moving.getUniqueId();
        // A new teleport replaces any running warmup without a message.
        cancel(uuid, false, null);
        ConfigView config = configs.view(ConfigFile.MODULES);
        // No entry gives 0 minus now, a negative value, so there is no cooldown.
        long remaining = cooldownUntil.getOrDefault(uuid, 0L) - System.currentTimeMillis();
        if (remaining > 0L && !moving.hasPermission("nexcore.teleportation.cooldown.bypass")) {
            // Rounds up to whole seconds: 1500 ms left shows 2, and 1 ms shows 1.
            messages.sendPlayer(moving, "teleportation.cooldown", Map.of("seconds", (remaining + 999L) / 1000L));
            return;
        }
        // Search distance bounded to 0 through 64; null means no safe spot was found.
        Location safe = safeTeleport.findSafe(destination, config.getInt("modules.teleportation.safe-teleport.vertical-search", 0, 64));
        if (safe == null) {
            messages.sendPlayer(moving, "teleportation.no-safe-location");
            return;
        }
        Duration warmup = config.getDuration("modules.teleportation.warmup");
        // A zero or negative warmup, or the bypass permission, teleports at once.
        if (warmup.isZero() || warmup.isNegative() || moving.hasPermission("nexcore.teleportation.warmup.bypass")) {
            perform(moving, safe);
            return;
        }
        // Seconds rounded up with a minimum of 1: 2500 ms shows 3, and 100 ms shows 1.
        messages.sendPlayer(moving, "teleportation.warmup", Map.of("seconds", Math.max(1L, (warmup.toMillis() + 999L) / 1000L)));
        pending.put(uuid, Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The task removes itself first so a later cancel finds nothing; the player may have
            // left while it waited.
            pending.remove(uuid);
            if (moving.isOnline()) perform(moving, safe);
        }, Math.max(1L, (warmup.toMillis() + 49L) / 50L)));
    }

    public void handleMovement(Player player, Location from, Location to) {
        if (to == null || !pending.containsKey(player.getUniqueId())
                || !configs.view(ConfigFile.MODULES).getBoolean("modules.teleportation.cancel-on-movement", true)) return;
        // Only a change of world or block counts, so turning the head or moving inside the same
        // block keeps the warmup.
        if (from.getWorld() != to.getWorld() || from.getBlockX() != to.getBlockX()
                || from.getBlockY() != to.getBlockY() || from.getBlockZ() != to.getBlockZ()) {
            cancel(player.getUniqueId(), true, "teleportation.warmup-cancelled-movement");
        }
    }

    public void handleDamage(Player player) {
        if (pending.containsKey(player.getUniqueId())
                && configs.view(ConfigFile.MODULES).getBoolean("modules.teleportation.cancel-on-damage", true)) {
            cancel(player.getUniqueId(), true, "teleportation.warmup-cancelled-damage");
        }
    }

    public void cancel(UUID uuid, boolean notify, String key) {
        // Removing first makes cancel a no-op when nothing is pending.
        BukkitTask task = pending.remove(uuid);
        if (task == null) return;
        task.cancel();
        Player player = Bukkit.getPlayer(uuid);
        // Messages only when asked to, with a key, and when the player is online.
        if (notify && key != null && player != null) messages.sendPlayer(player, key);
    }

    public void shutdown() {
        pending.values().forEach(BukkitTask::cancel);
        pending.clear();
        cooldownUntil.clear();
    }

    private void perform(Player player, Location target) {
        // On failure no cooldown is started.
        if (!player.teleport(target)) {
            messages.sendPlayer(player, "teleportation.teleport-failed");
            return;
        }
        Duration cooldown = configs.view(ConfigFile.MODULES).getDuration("modules.teleportation.cooldown");
        // The cooldown starts only after a successful teleport, and bypass holders never get an
        // entry.
        if (!cooldown.isZero() && !cooldown.isNegative() && !player.hasPermission("nexcore.teleportation.cooldown.bypass")) {
            cooldownUntil.put(player.getUniqueId(), System.currentTimeMillis() + cooldown.toMillis());
        }
        messages.sendPlayer(player, "teleportation.teleported");
    }
}
