/*
 * Teleports a player to a random safe spot in a world, optionally charging money for it. teleport
 * claims the player in the searching set, then checks the world lists and the cooldown. It
 * snapshots the config and world bounds on the calling thread and generates candidate coordinates
 * on another thread. Back on the server thread, checkCandidate tries one candidate per task until
 * one is safe and allowed by the protection hooks. chargeAndTeleport then withdraws any cost
 * asynchronously, and performTeleport moves the player, refunds on failure and starts the
 * cooldown. Each outcome removes the player from searching again.
 */
package vrx.nexcore.module.rtp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.hook.HookManager;
import vrx.nexcore.module.economy.EconomyService;
import vrx.nexcore.service.MessageService;

public final class RtpService {

    private final Plugin plugin;
    private final ConfigService configs;
    private final DatabaseManager database;
    private final MessageService messages;
    private final RtpSafetyService safety = new RtpSafetyService();
    private final RtpProtectionService protections;
    /**
     * Maps a player to the epoch millisecond at which their cooldown ends; expired entries are
     * only removed when remainingCooldown reads them.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * Players with a search in progress; teleport refuses a second request for a player already in
     * here.
     */
    private final Set<UUID> searching = ConcurrentHashMap.newKeySet();

    public RtpService(Plugin plugin, ConfigService configs, DatabaseManager database, MessageService messages, HookManager hooks) {
        this.plugin = plugin;
        this.configs = configs;
        this.database = database;
        this.messages = messages;
        this.protections = new RtpProtectionService(plugin, hooks);
    }

    /**
     * The target is the player who is moved, while the actor receives the messages; here only the
     * actor's cooldown bypass is checked.
     */
    public void teleport(Player target, World world, CommandSender actor) {
        UUID uuid = target.getUniqueId();
        // add returns false when the UUID is already present, so checking for a running search and
        // claiming the player happen in one step.
        if (!searching.add(uuid)) {
            messages.send(actor, "rtp.already-searching", Map.of("player", target.getName()));
            return;
        }
        if (!worldAllowed(world)) {
            searching.remove(uuid);
            messages.send(actor, "rtp.world-not-allowed", Map.of("world", world.getName()));
            return;
        }
        if (!actor.hasPermission("nexcore.rtp.cooldown.bypass")) {
            long remaining = remainingCooldown(uuid);
            if (remaining > 0L) {
                searching.remove(uuid);
                // Rounds up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2, and 1 ms
                // gives 1.
                messages.send(actor, "rtp.cooldown", Map.of("seconds", (remaining + 999L) / 1000L));
                return;
            }
        }

        // Config and world state are read here on the calling thread; the async step below only
        // sees this immutable record.
        SearchSnapshot snapshot = snapshot(world);
        messages.send(actor, "rtp.searching", Map.of("world", world.getName(), "player", target.getName()));

        // supplyAsync without an executor uses the common pool; the result is passed back to the
        // server thread with runTask before any Bukkit call.
        CompletableFuture.supplyAsync(() -> generateCandidates(snapshot))
                .whenComplete((candidates, error) -> Bukkit.getScheduler().runTask(plugin, () -> {
                    if (error != null) {
                        searching.remove(uuid);
                        messages.send(actor, "rtp.failed");
                        return;
                    }
                    // Looked up again by UUID because the target may have left while candidates
                    // were generated; then the search ends silently.
                    Player current = Bukkit.getPlayer(uuid);
                    if (current == null || !current.isOnline()) {
                        searching.remove(uuid);
                        return;
                    }
                    checkCandidate(current, actor, world, candidates, 0);
                }));
    }

    /**
     * Handles one candidate per call; a rejected candidate schedules the next index as a new task,
     * so chunk loads and checks for successive candidates run in separate tasks.
     */
    private void checkCandidate(Player target, CommandSender actor, World world, List<RtpCandidate> candidates, int index) {
        // The attempts placeholder is the number of generated candidates, which can be below
        // max-attempts when too few sampled points fell inside the bounds.
        if (index >= candidates.size()) {
            searching.remove(target.getUniqueId());
            messages.send(actor, "rtp.no-location", Map.of("attempts", candidates.size(), "world", world.getName()));
            return;
        }
        RtpCandidate candidate = candidates.get(index);
        // An arithmetic shift floors toward negative infinity, so block x = -17 gives chunk -2 and
        // x = 33 gives chunk 2.
        int chunkX = candidate.x() >> 4;
        int chunkZ = candidate.z() >> 4;
        if (!world.isChunkLoaded(chunkX, chunkZ)) {
            // Loads the chunk synchronously, generating it if needed, so the safety check can read
            // its blocks.
            world.loadChunk(chunkX, chunkZ, true);
        }
        boolean avoidWater = configs.view(ConfigFile.MODULES).getBoolean("modules.rtp.avoid-water", true);
        Location safe = safety.resolve(world, candidate.x(), candidate.z(), avoidWater);
        // A null result means the safety service found no usable spot in that column; each
        // protection plugin check can be switched off in config.
        if (safe == null
                || !protections.isAllowed(target, safe,
                    hookEnabled("worldguard"),
                    hookEnabled("griefprevention"),
                    hookEnabled("lands"),
                    hookEnabled("towny"))) {
            Bukkit.getScheduler().runTask(plugin, () -> checkCandidate(target, actor, world, candidates, index + 1));
            return;
        }
        // The first accepted candidate ends the chain; later candidates are never examined.
        chargeAndTeleport(target, actor, safe);
    }

    private void chargeAndTeleport(Player target, CommandSender actor, Location location) {
        // The configured cost is rounded to cents with HALF_UP, so 12.345 becomes 12.35.
        BigDecimal cost = BigDecimal.valueOf(configs.view(ConfigFile.MODULES)
                .getDouble("modules.rtp.economy-cost", 0.0D, 1_000_000_000.0D))
                .setScale(2, RoundingMode.HALF_UP);
        boolean economyEnabled = configs.view(ConfigFile.MODULES).getBoolean("modules.rtp.economy-enabled", false);
        // The teleport is free when the economy is off, the cost is zero or below, or either the
        // actor or the target has the cost bypass.
        if (!economyEnabled || cost.signum() <= 0
                || actor.hasPermission("nexcore.rtp.cost.bypass")
                || target.hasPermission("nexcore.rtp.cost.bypass")) {
            performTeleport(target, actor, location, BigDecimal.ZERO);
            return;
        }

        UUID uuid = target.getUniqueId();
        // The charge and refunds go to the database directly; the economy's cached balance is dropped so /balance shows them.
        database.economy().withdrawIfEnough(uuid, cost).whenComplete((paid, error) -> database.onMainThread(() -> {
            if (Boolean.TRUE.equals(paid)) EconomyService.invalidateRegistered(uuid);
            Player current = Bukkit.getPlayer(uuid);
            // If the target left while the withdrawal was pending, any charge is refunded and no
            // message is sent.
            if (current == null) {
                searching.remove(uuid);
                if (Boolean.TRUE.equals(paid)) {
                    database.economy().deposit(uuid, cost).thenRun(() -> EconomyService.invalidateRegistered(uuid));
                }
                return;
            }
            if (error != null) {
                searching.remove(uuid);
                messages.send(actor, "rtp.database-error");
                return;
            }
            // The withdrawal did not take place, so the target is told; the actor gets a second
            // message only when the actor is someone else.
            if (!Boolean.TRUE.equals(paid)) {
                searching.remove(uuid);
                messages.send(current, "rtp.insufficient-funds", Map.of("cost", cost));
                if (actor instanceof Player actorPlayer && actorPlayer.getUniqueId().equals(current.getUniqueId())) {
                    return;
                }
                messages.send(actor, "rtp.target-insufficient-funds", Map.of("player", current.getName(), "cost", cost));
                return;
            }
            // The charged cost is passed on so performTeleport can refund it if the teleport
            // fails.
            performTeleport(current, actor, location, cost);
        }));
    }

    /**
     * paid is the amount already charged, zero when free; it decides the refund and fills the cost
     * placeholder.
     */
    private void performTeleport(Player target, CommandSender actor, Location location, BigDecimal paid) {
        UUID uuid = target.getUniqueId();
        boolean success = target.teleport(location);
        // The search marker is cleared whether or not the teleport succeeded.
        searching.remove(uuid);
        if (!success) {
            if (paid.signum() > 0) {
                database.economy().deposit(uuid, paid).thenRun(() -> EconomyService.invalidateRegistered(uuid));
            }
            messages.send(actor, "rtp.teleport-failed", Map.of("player", target.getName()));
            return;
        }
        // A cooldown is stored only when neither the actor nor the target can bypass it; a zero or
        // negative duration stores nothing, and 300 seconds stores now + 300000 ms.
        if (!actor.hasPermission("nexcore.rtp.cooldown.bypass") && !target.hasPermission("nexcore.rtp.cooldown.bypass")) {
            Duration cooldown = configs.view(ConfigFile.MODULES).getDuration("modules.rtp.cooldown");
            if (!cooldown.isNegative() && !cooldown.isZero()) {
                cooldowns.put(uuid, System.currentTimeMillis() + cooldown.toMillis());
            }
        }
        messages.sendPlayer(target, "rtp.teleported", Map.of(
                "world", location.getWorld().getName(),
                "x", location.getBlockX(),
                "z", location.getBlockZ(),
                "cost", paid
        ));
        // Console senders and other players get a confirmation; a player teleporting themselves
        // gets only the message above.
        if (!(actor instanceof Player actorPlayer) || !actorPlayer.getUniqueId().equals(target.getUniqueId())) {
            messages.send(actor, "rtp.teleported-other", Map.of("player", target.getName(), "world", location.getWorld().getName()));
        }
    }

    /**
     * Forgets all cooldowns and in-progress markers, so every player may start a new search at
     * once.
     */
    public void clear() {
        cooldowns.clear();
        searching.clear();
    }

    /**
     * Returns the milliseconds left, or 0 when there is no entry or it has expired, and removes an
     * expired entry while reading it.
     */
    private long remainingCooldown(UUID uuid) {
        Long until = cooldowns.get(uuid);
        if (until == null) {
            return 0L;
        }
        long remaining = until - System.currentTimeMillis();
        if (remaining <= 0L) {
            cooldowns.remove(uuid);
        }
        return Math.max(0L, remaining);
    }

    /**
     * Names are compared in lower case; an empty whitelist allows every world, and the blacklist
     * wins, so a world listed in both is refused.
     */
    private boolean worldAllowed(World world) {
        List<String> whitelist = normalizedList("modules.rtp.world-whitelist");
        List<String> blacklist = normalizedList("modules.rtp.world-blacklist");
        String name = world.getName().toLowerCase(Locale.ROOT);
        return (whitelist.isEmpty() || whitelist.contains(name)) && !blacklist.contains(name);
    }

    private List<String> normalizedList(String path) {
        return configs.view(ConfigFile.MODULES).getStringList(path).stream()
                .map(value -> value.toLowerCase(Locale.ROOT))
                .toList();
    }

    /**
     * A hook without a config key counts as enabled.
     */
    private boolean hookEnabled(String hook) {
        return configs.view(ConfigFile.MODULES).getBoolean("modules.rtp.hooks." + hook, true);
    }

    /**
     * Builds a square box of side 2 × maxRadius around the spawn, narrows it to the world border
     * inset by one block, then clamps it to ±29,999,984. For example, spawn at (0, 0), maxRadius
     * 5000 and a 6000-wide border centred at 0 give half = 2999 and a box of -2999..2999.
     */
    private SearchSnapshot snapshot(World world) {
        int minRadius = configs.view(ConfigFile.MODULES).getInt("modules.rtp.min-radius", 0, 30_000_000);
        int maxRadius = configs.view(ConfigFile.MODULES).getInt("modules.rtp.max-radius", Math.max(1, minRadius), 30_000_000);
        int attempts = configs.view(ConfigFile.MODULES).getInt("modules.rtp.max-attempts", 1, 256);
        Location center = world.getSpawnLocation();
        double minX = center.getX() - maxRadius;
        double maxX = center.getX() + maxRadius;
        double minZ = center.getZ() - maxRadius;
        double maxZ = center.getZ() + maxRadius;
        if (configs.view(ConfigFile.MODULES).getBoolean("modules.rtp.respect-world-border", true)) {
            WorldBorder border = world.getWorldBorder();
            Location borderCenter = border.getCenter();
            double half = border.getSize() / 2.0D - 1.0D;
            minX = Math.max(minX, borderCenter.getX() - half);
            maxX = Math.min(maxX, borderCenter.getX() + half);
            minZ = Math.max(minZ, borderCenter.getZ() - half);
            maxZ = Math.min(maxZ, borderCenter.getZ() + half);
        }
        double hardLimit = 29_999_984.0D;
        minX = Math.max(minX, -hardLimit);
        maxX = Math.min(maxX, hardLimit);
        minZ = Math.max(minZ, -hardLimit);
        maxZ = Math.min(maxZ, hardLimit);
        return new SearchSnapshot(center.getX(), center.getZ(), minRadius, maxRadius, attempts, minX, maxX, minZ, maxZ);
    }

    /**
     * Runs off the server thread and touches only the snapshot and ThreadLocalRandom. It draws
     * polar points in the ring between min and max radius and drops those outside the box. Draws
     * stop at max(attempts × 32, 64), so 10 attempts allow 320 draws, and the list can come back
     * shorter than attempts.
     */
    private List<RtpCandidate> generateCandidates(SearchSnapshot snapshot) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        List<RtpCandidate> candidates = new ArrayList<>(snapshot.attempts());
        int generated = 0;
        int samples = 0;
        int sampleLimit = Math.max(snapshot.attempts() * 32, 64);
        while (generated < snapshot.attempts() && samples++ < sampleLimit) {
            double angle = random.nextDouble(0.0D, Math.PI * 2.0D);
            double minSq = snapshot.minRadius() * (double) snapshot.minRadius();
            double maxSq = snapshot.maxRadius() * (double) snapshot.maxRadius();
            // The square root of a uniform value in [min², max²] spreads points evenly by area:
            // with radii 0 and 1000, half land within about 707. nextUp keeps the bound above the
            // origin when min equals max.
            double radius = Math.sqrt(random.nextDouble(minSq, Math.nextUp(maxSq)));
            // floor rather than a plain cast, so -0.5 becomes -1 and not 0.
            int x = (int) Math.floor(snapshot.centerX() + Math.cos(angle) * radius);
            int z = (int) Math.floor(snapshot.centerZ() + Math.sin(angle) * radius);
            if (x < snapshot.minX() || x > snapshot.maxX() || z < snapshot.minZ() || z > snapshot.maxZ()) {
                continue;
            }
            candidates.add(new RtpCandidate(x, z));
            generated++;
        }
        return candidates;
    }

    /**
     * Immutable handoff of the config values and search box from the server thread to the
     * generator.
     */
    private record SearchSnapshot(
            double centerX,
            double centerZ,
            int minRadius,
            int maxRadius,
            int attempts,
            double minX,
            double maxX,
            double minZ,
            double maxZ
    ) {
    }
}
