/*
 * Moves players to stored warp locations after a permission check, a world lookup and a safe-spot
 * search, either at once or after a scheduled warmup. Pending warmups are kept per player and are
 * dropped by a new request, by movement to another block, by damage or by shutdown. When a cost
 * applies, the charge runs asynchronously and its result is handled through database.onMainThread.
 * A successful payment leads to the teleport, or to a refund if the player has left or the
 * teleport is refused.
 */
package vrx.nexcore.module.warps;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.WarpDto;
import vrx.nexcore.database.repository.EconomyRepository;
import vrx.nexcore.module.economy.EconomyService;
import vrx.nexcore.service.MessageService;
import vrx.nexcore.service.teleport.SafeTeleportService;

/**
 * Coordinates warp warmups, movement/damage cancellation, safe destinations, and optional costs.
 */
public final class WarpTeleportService {
    private final Plugin plugin;
    private final ConfigService configs;
    private final DatabaseManager database;
    private final MessageService messages;
    private final SafeTeleportService safeTeleport;
    /**
     * Warmup tasks keyed by player UUID; an entry exists only from scheduling until the task runs
     * or is cancelled.
     */
    private final Map<UUID, Pending> pending = new HashMap<>();
    /**
     * Players whose payment is in flight; an entry is added before a charge starts and removed
     * when its result is handled, so a second paid teleport in that window is refused.
     */
    private final Set<UUID> executing = ConcurrentHashMap.newKeySet();

    /**
     * Creates warp teleportation behavior.
     *
     * @param plugin owner plugin
     * @param configs configuration facade
     * @param database database manager
     * @param messages message service
     * @param safeTeleport shared safe teleport service
     */
    public WarpTeleportService(Plugin plugin, ConfigService configs, DatabaseManager database, MessageService messages, SafeTeleportService safeTeleport) {
        this.plugin = plugin;
        this.configs = configs;
        this.database = database;
        this.messages = messages;
        this.safeTeleport = safeTeleport;
    }

    /**
     * Starts warmup or immediately teleports a player to a warp.
     *
     * @param player target player
     * @param warp selected warp
     */
    public void teleport(Player player, WarpDto warp) {
        // Drops any earlier warmup without a message, so each player has at most one pending warp.
        cancel(player.getUniqueId(), false, null);
        // A protected warp needs the per-warp node built from the lowercased name, e.g. warp
        // "Spawn" gives nexcore.warp.spawn, or the admin node.
        if (warp.protectedWarp()
                && !player.hasPermission("nexcore.warp." + warp.name().toLowerCase(Locale.ROOT))
                && !player.hasPermission("nexcore.warps.admin")) {
            messages.sendPlayer(player, "warps.protected");
            return;
        }
        World world = Bukkit.getWorld(warp.world());
        if (world == null) {
            messages.sendPlayer(player, "warps.world-unavailable", Map.of("world", warp.world()));
            return;
        }
        Location requested = new Location(world, warp.x(), warp.y(), warp.z(), warp.yaw(), warp.pitch());
        int range = configs.view(ConfigFile.MODULES).getInt("modules.warps.safe-teleport.vertical-search", 0, 64);
        // Null means no safe spot was found. The spot is found once, here, so a warmup later
        // teleports to this same location.
        Location safe = safeTeleport.findSafe(requested, range);
        if (safe == null) {
            messages.sendPlayer(player, "warps.no-safe-location", Map.of("warp", warp.name()));
            return;
        }
        Duration warmup = configs.view(ConfigFile.MODULES).getDuration("modules.warps.teleport-warmup");
        if (player.hasPermission("nexcore.warps.warmup.bypass") || warmup.isZero() || warmup.isNegative()) {
            chargeAndTeleport(player, safe, warp);
            return;
        }
        // Converts the warmup to 50 ms server ticks, rounding up with a minimum of 1, e.g. 2020 ms
        // gives (2020+49)/50 = 41 ticks; the seconds shown also round up, (2020+999)/1000 = 3.
        long ticks = Math.max(1L, (warmup.toMillis() + 49L) / 50L);
        messages.sendPlayer(player, "warps.warmup", Map.of(
                "warp", warp.name(), "seconds", Math.max(1L, (warmup.toMillis() + 999L) / 1000L)));
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The task removes its own entry first, so a later cancel finds nothing; a player who
            // went offline is neither charged nor moved.
            pending.remove(player.getUniqueId());
            if (player.isOnline()) {
                chargeAndTeleport(player, safe, warp);
            }
        }, ticks);
        // Stored after scheduling; runTaskLater with at least one tick runs on a later tick, so
        // the entry is in place before the task can run.
        pending.put(player.getUniqueId(), new Pending(task));
    }

    private void chargeAndTeleport(Player player, Location target, WarpDto warp) {
        BigDecimal cost = warp.cost();
        boolean costs = configs.view(ConfigFile.MODULES).getBoolean("modules.warps.economy-costs.enabled", false);
        // Free path: costs disabled, a cost of zero or less, or the bypass permission; paid is
        // zero, so a failed teleport refunds nothing.
        if (!costs || cost.signum() <= 0 || player.hasPermission("nexcore.warps.cost.bypass")) {
            perform(player, target, warp, BigDecimal.ZERO);
            return;
        }
        UUID uuid = player.getUniqueId();
        // add returns false when the UUID is already present, meaning an earlier charge has not
        // been handled yet.
        if (!executing.add(uuid)) {
            messages.sendPlayer(player, "warps.teleport-in-progress");
            return;
        }
        EconomyService economy = Bukkit.getServicesManager().load(EconomyService.class);
        // Uses a registered EconomyService if one exists, otherwise withdraws through the
        // repository and wraps its Boolean, turning false or null into a failed result with reason
        // "insufficient-funds".
        CompletableFuture<EconomyRepository.MutationResult> payment = economy != null
                ? economy.charge(uuid, cost, "Warp " + warp.name())
                : database.economy().withdrawIfEnough(uuid, cost).thenApply(ok -> new EconomyRepository.MutationResult(
                Boolean.TRUE.equals(ok), BigDecimal.ZERO, null, Boolean.TRUE.equals(ok) ? null : "insufficient-funds"));
        // executing is cleared first, so every branch below releases the player for a new paid
        // teleport.
        payment.whenComplete((result, error) -> database.onMainThread(() -> {
            executing.remove(uuid);
            Player current = Bukkit.getPlayer(uuid);
            // The player is looked up again by UUID, since the original Player may have
            // disconnected while the payment ran.
            if (current == null) {
                // The player left after paying, so give the money back.
                if (error == null && result != null && result.success()) {
                    refund(uuid, cost, warp.name());
                }
                return;
            }
            if (error != null) {
                messages.sendPlayer(current, "warps.database-error");
            } else if (result != null && result.success()) {
                perform(current, target, warp, cost);
            } else {
                messages.sendPlayer(current, "warps.insufficient-funds", Map.of("cost", cost));
            }
        }));
    }

    /**
     * Picks the refund path the same way as the charge: the registered service if present,
     * otherwise a direct repository deposit.
     */
    private void refund(UUID uuid, BigDecimal amount, String warp) {
        EconomyService economy = Bukkit.getServicesManager().load(EconomyService.class);
        if (economy != null) {
            economy.refund(uuid, amount, "Refund failed warp " + warp);
        } else {
            database.economy().deposit(uuid, amount);
        }
    }

    private void perform(Player player, Location target, WarpDto warp, BigDecimal paid) {
        // A false return means the move did not happen; only a positive payment is refunded before
        // the failure message.
        if (!player.teleport(target)) {
            if (paid.signum() > 0) {
                refund(player.getUniqueId(), paid, warp.name());
            }
            messages.sendPlayer(player, "warps.teleport-failed", Map.of("warp", warp.name()));
            return;
        }
        messages.sendPlayer(player, "warps.teleported", Map.of("warp", warp.name(), "cost", paid));
    }

    /**
     * Cancels warmup after the player moves to another block.
     *
     * @param player moving player
     * @param from previous location
     * @param to current location
     */
    public void movement(Player player, Location from, Location to) {
        // Nothing to do without a destination or a pending warmup, or when movement cancellation
        // is off (it is on by default).
        if (to == null || !pending.containsKey(player.getUniqueId()) || !configs.view(ConfigFile.MODULES).getBoolean("modules.warps.cancel-on-movement", true)) {
            return;
        }
        // Only a change of world or block coordinates cancels, so turning the head or moving
        // within the same block keeps the warmup.
        if (from.getWorld() != to.getWorld() || from.getBlockX() != to.getBlockX()
                || from.getBlockY() != to.getBlockY() || from.getBlockZ() != to.getBlockZ()) {
            cancel(player.getUniqueId(), true, "warps.cancelled-movement");
        }
    }

    /**
     * Cancels warmup after taking damage.
     *
     * @param player damaged player
     */
    public void damage(Player player) {
        // Cancels only while a warmup is pending and damage cancellation is enabled (the default).
        if (pending.containsKey(player.getUniqueId()) && configs.view(ConfigFile.MODULES).getBoolean("modules.warps.cancel-on-damage", true)) {
            cancel(player.getUniqueId(), true, "warps.cancelled-damage");
        }
    }

    /**
     * Cancels one pending teleport idempotently.
     *
     * @param uuid player identifier
     * @param notify whether to notify
     * @param key message key
     */
    public void cancel(UUID uuid, boolean notify, String key) {
        // Removing first makes repeat calls no-ops, which lets teleport call this before every
        // request.
        Pending entry = pending.remove(uuid);
        if (entry == null) {
            return;
        }
        entry.task.cancel();
        if (notify) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                messages.sendPlayer(player, key);
            }
        }
    }

    /**
     * Cancels every scheduled warp warmup during shutdown.
     */
    public void shutdown() {
        // Cancels and clears every warmup and empties executing; a payment callback already in
        // flight still runs when it completes.
        pending.values().forEach(entry -> entry.task.cancel());
        pending.clear();
        executing.clear();
    }

    /**
     * Holds the scheduled task so that cancel and shutdown can stop it.
     */
    private record Pending(BukkitTask task) {
    }
}
