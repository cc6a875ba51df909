/*
 * Delivers broadcasts to players as chat, title, action bar or boss bar messages, each optionally
 * followed by a sound. Messages come from a scheduled list picked on auto ticks, from direct send
 * calls, or from a shared database table that service instances publish to and poll. An id cursor,
 * seeded from the table's latest id, tracks which network rows have been seen, and rows carrying
 * this instance's own id are skipped because publishing already dispatched them locally. dispatch
 * only runs on the Bukkit main thread, so asynchronous database results are handed back through
 * onMainThread. It also schedules one join message per player session and tracks boss bars and
 * timers so clear can remove them.
 */
package vrx.nexcore.module.broadcast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.NetworkBroadcastDto;
import vrx.nexcore.platform.SoundCompat;
import vrx.nexcore.service.MessageService;

public final class BroadcastService {
    private final Plugin plugin;
    private final DatabaseManager database;
    private final MessageService messages;
    /**
     * Random per service object and written as the source of every published row, which is how
     * pollNetwork recognises its own rows.
     */
    private final String instanceId = UUID.randomUUID().toString();
    private final List<BossBar> activeBossBars = new ArrayList<>();
    private final List<BukkitTask> bossBarTasks = new ArrayList<>();
    /**
     * Delayed join-message tasks by player; together with joinMessageSent this keeps a player from
     * getting the message twice until they quit or settings are reloaded.
     */
    private final Map<UUID, BukkitTask> pendingJoinMessages = new HashMap<>();
    private final Set<UUID> joinMessageSent = new HashSet<>();

    /**
     * These three are volatile because database completion callbacks write them, and the thread
     * those callbacks run on is not fixed here.
     */
    private volatile BroadcastsSettings settings;
    private volatile long lastNetworkId = -1;
    private volatile boolean networkInitialized;
    /**
     * Set while a poll query or its main-thread handling is outstanding, so only one poll runs at
     * a time.
     */
    private final AtomicBoolean networkPollInFlight = new AtomicBoolean(false);
    /**
     * Auto-broadcast deadline and pick state; reload resets all three.
     */
    private long nextAutoAt;
    private int sequentialIndex;
    private int lastRandomIndex = -1;

    public BroadcastService(Plugin plugin, DatabaseManager database, MessageService messages, BroadcastsSettings settings) {
        this.plugin = plugin;
        this.database = database;
        this.messages = messages;
        reload(settings);
    }

    public void reload(BroadcastsSettings settings) {
        this.settings = settings;
        // The interval is floored at one second, so a configured 200 ms still waits 1000 ms.
        this.nextAutoAt = System.currentTimeMillis() + Math.max(1000, settings.interval().toMillis());
        this.sequentialIndex = 0;
        this.lastRandomIndex = -1;
        // Clears the sent set too, so after a reload a player's next join is treated as their
        // first.
        cancelJoinMessages();
        // The cursor is re-read so rows published before this point are not replayed; otherwise
        // polling stays off because networkInitialized is false.
        if (networkEnabled(settings) && database.isConnected()) {
            initializeNetworkCursor();
        } else {
            this.networkInitialized = false;
            this.lastNetworkId = -1;
        }
    }

    public void tickAuto() {
        BroadcastsSettings current = settings;
        // tickAutoNow skips only the empty-list check, not the autoEnabled one.
        if (!current.autoEnabled() || current.scheduled().isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now < nextAutoAt) {
            return;
        }
        // The next deadline counts from now rather than from the old deadline, so a late tick
        // shifts the schedule instead of firing catch-up broadcasts.
        nextAutoAt = now + Math.max(1000, current.interval().toMillis());
        BroadcastPayload payload = chooseScheduled(current);
        if (payload.network()) {
            if (!networkEnabled(current)) {
                plugin.getLogger().warning("Skipped network autobroadcast because network broadcasts are unavailable with the current storage backend.");
                return;
            }
            // An entry is still chosen before this check, so sequential order advances on servers
            // that do not publish.
            if (!current.scheduledBroadcaster()) {
                return;
            }
            publishNetwork(payload);
        } else {
            dispatch(payload, null);
        }
    }

    /**
     * Forced run: ignores autoEnabled and scheduledBroadcaster, resets the deadline, and throws
     * instead of logging when network broadcasts are unavailable.
     */
    public void tickAutoNow() {
        BroadcastsSettings current = settings;
        if (current.scheduled().isEmpty()) {
            return;
        }
        BroadcastPayload payload = chooseScheduled(current);
        nextAutoAt = System.currentTimeMillis() + Math.max(1000, current.interval().toMillis());
        if (payload.network()) {
            if (!networkEnabled(current)) {
                throw networkUnavailable();
            }
            publishNetwork(payload);
        } else {
            dispatch(payload, null);
        }
    }

    private BroadcastPayload chooseScheduled(BroadcastsSettings current) {
        List<BroadcastPayload> entries = current.scheduled();
        if (current.mode() == BroadcastsSettings.Mode.SEQUENTIAL) {
            // With 3 entries and index 2 this returns entry 2 and wraps the index to 0.
            BroadcastPayload value = entries.get(sequentialIndex % entries.size());
            sequentialIndex = (sequentialIndex + 1) % entries.size();
            return value;
        }
        // Needed for termination: with one entry, once lastRandomIndex is 0 the loop below could
        // never draw anything else.
        if (entries.size() == 1) {
            return entries.get(0);
        }
        int index;
        // Redraws until the pick differs from the previous one, so random mode never repeats an
        // entry twice in a row.
        do {
            index = ThreadLocalRandom.current().nextInt(entries.size());
        } while (index == lastRandomIndex);
        lastRandomIndex = index;
        return entries.get(index);
    }

    public void broadcastChat(String text, String world, boolean network) {
        // The 5000 ms duration is not used by chat output; world selects recipients when
        // dispatched locally.
        BroadcastPayload payload = new BroadcastPayload(BroadcastOutput.CHAT, text, "", world, "", 5_000, network);
        if (network) {
            publishNetwork(payload);
        } else {
            dispatch(payload, null);
        }
    }

    public void sendTitle(Collection<Player> players, String title, String subtitle) {
        // Explicit recipient lists are always local, so "*" has no effect on targeting here.
        BroadcastPayload payload = new BroadcastPayload(BroadcastOutput.TITLE, title, subtitle, "*", "", 5_000, false);
        dispatch(payload, players);
    }

    public void sendActionbar(Collection<Player> players, String text) {
        BroadcastPayload payload = new BroadcastPayload(BroadcastOutput.ACTIONBAR, text, "", "*", "", 5_000, false);
        dispatch(payload, players);
    }

    public void sendBossbar(Collection<Player> players, String text, long durationMillis) {
        BroadcastPayload payload = new BroadcastPayload(BroadcastOutput.BOSSBAR, text, "", "*", "", durationMillis, false);
        dispatch(payload, players);
    }

    /**
     * Throws synchronously when network broadcasts are unavailable or the database is down. Local
     * players see the message only after the insert completes; a failed insert is just logged and
     * nothing is shown.
     */
    public void publishNetwork(BroadcastPayload payload) {
        BroadcastsSettings current = settings;
        if (!networkEnabled(current)) {
            throw networkUnavailable();
        }
        if (!database.isConnected()) {
            throw new IllegalStateException("Database is not connected.");
        }
        long now = System.currentTimeMillis();
        database.broadcasts().publish(
                current.serverId(),
                instanceId,
                payload.output().name(),
                payload.message(),
                payload.subtitle(),
                payload.world(),
                payload.sound(),
                payload.durationMillis(),
                now
        ).whenComplete((id, error) -> {
            if (error != null) {
                plugin.getLogger().warning("Could not publish network broadcast: " + error.getMessage());
                return;
            }
            database.onMainThread(() -> dispatch(payload, null));
        });
    }

    public void pollNetwork() {
        BroadcastsSettings current = settings;
        // Polling waits until initializeNetworkCursor has stored a starting id.
        if (!networkEnabled(current) || !database.isConnected() || !networkInitialized) {
            return;
        }
        if (!networkPollInFlight.compareAndSet(false, true)) {
            return;
        }
        long after = lastNetworkId;
        // Fetches at most 100 rows past the cursor; any remainder comes on later polls.
        database.broadcasts().findAfter(after, 100).whenComplete((rows, error) -> {
            if (error != null) {
                // The in-flight flag is released on every exit path: error, empty result, and the
                // finally block after dispatching.
                networkPollInFlight.set(false);
                plugin.getLogger().warning("Could not poll network broadcasts: " + error.getMessage());
                return;
            }
            if (rows.isEmpty()) {
                networkPollInFlight.set(false);
                return;
            }
            // The last row's id becomes the new cursor, so rows are expected in ascending id
            // order. Example: cursor 40, rows 41 to 45 gives 45, including rows from this instance
            // that are skipped.
            long max = rows.get(rows.size() - 1).id();
            database.onMainThread(() -> {
                try {
                    for (NetworkBroadcastDto row : rows) {
                        if (!instanceId.equals(row.sourceInstance())) {
                            dispatch(new BroadcastPayload(
                                    BroadcastOutput.parse(row.outputType()),
                                    row.message(),
                                    row.subtitle(),
                                    row.world(),
                                    row.sound(),
                                    row.durationMillis(),
                                    true
                            ), null);
                        }
                    }
                    // Math.max keeps the cursor from moving backwards.
                    lastNetworkId = Math.max(lastNetworkId, max);
                } finally {
                    networkPollInFlight.set(false);
                }
            });
        });
    }

    private void initializeNetworkCursor() {
        // Cleared first so polls stop until the new latest id arrives; on error it stays false
        // until the next reload.
        networkInitialized = false;
        database.broadcasts().latestId().whenComplete((id, error) -> {
            if (error != null) {
                plugin.getLogger().warning("Could not initialize network broadcast cursor: " + error.getMessage());
                return;
            }
            lastNetworkId = id;
            networkInitialized = true;
        });
    }

    public boolean networkAvailable() {
        return networkEnabled(settings);
    }

    private boolean networkEnabled(BroadcastsSettings current) {
        return current.networkEnabled() && database.supportsSharedStorage();
    }

    private IllegalStateException networkUnavailable() {
        // The message reflects which condition failed, the setting or the storage type.
        if (!settings.networkEnabled()) {
            return new IllegalStateException("Network broadcasts are disabled in modules.yml.");
        }
        return new IllegalStateException("Network broadcasts require shared MySQL or MariaDB storage; SQLite is local-only.");
    }

    public void handleJoin(Player player) {
        UUID uuid = player.getUniqueId();
        // A pending or already-sent message blocks repeat joins in the same session.
        if (pendingJoinMessages.containsKey(uuid) || joinMessageSent.contains(uuid)) {
            return;
        }
        BroadcastsSettings current = settings;
        if (!current.joinMessageEnabled()) {
            return;
        }
        // Converts the delay at 50 ms per tick: 1250 ms gives 25 ticks, while 20 ms rounds to 0
        // and sends at once.
        long ticks = Math.max(0, Math.round(current.joinMessageDelay().toMillis() / 50.0));
        Runnable send = () -> {
            pendingJoinMessages.remove(uuid);
            Player online = Bukkit.getPlayer(uuid);
            // The player is looked up again by id because they may have left; the add also rejects
            // a second send.
            if (!isOnline(online) || !joinMessageSent.add(uuid)) {
                return;
            }
            // Uses the settings captured at join time, not any reloaded ones.
            messages.sendPlayer(online, current.joinMessageKey(), Map.of("player", online.getName()));
        };
        if (ticks <= 0) {
            send.run();
            return;
        }
        pendingJoinMessages.put(uuid, Bukkit.getScheduler().runTaskLater(plugin, send, ticks));
    }

    public void handleQuit(Player player) {
        UUID uuid = player.getUniqueId();
        cancelJoinMessage(uuid);
        // Forgetting the player lets their next join trigger the message again.
        joinMessageSent.remove(uuid);
    }

    private boolean isOnline(Player player) {
        return player != null
                && player.isOnline();
    }

    private void cancelJoinMessage(UUID uuid) {
        BukkitTask task = pendingJoinMessages.remove(uuid);
        if (task != null) {
            task.cancel();
        }
    }

    private void cancelJoinMessages() {
        for (BukkitTask task : pendingJoinMessages.values()) {
            task.cancel();
        }
        pendingJoinMessages.clear();
        joinMessageSent.clear();
    }

    public void dispatch(BroadcastPayload payload, Collection<Player> explicitPlayers) {
        // Bukkit player APIs are touched below, so off-thread callers are rejected.
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("Broadcast dispatch must run on the Bukkit main thread.");
        }
        // A null list means recipients are chosen from the payload's world.
        Collection<Player> targets = explicitPlayers == null ? resolveTargets(payload.world()) : explicitPlayers;
        // Parsed once per dispatch; an unknown or blank name means no sound.
        Sound sound = parseSound(payload.sound());
        for (Player player : targets) {
            // Placeholders are filled per player, so each recipient sees their own name.
            String message = messages.formatInline(payload.message(), Map.of("player", player.getName()));
            String subtitle = messages.formatInline(payload.subtitle(), Map.of("player", player.getName()));
            switch (payload.output()) {
                // Chat is wrapped in the configured format, which receives both the formatted
                // message and the player name.
                case CHAT -> player.sendMessage(messages.formatInline(settings.chatFormat(), Map.of(
                        "message", message,
                        "player", player.getName()
                )));
                case TITLE -> player.sendTitle(message, subtitle, settings.titleFadeInTicks(), settings.titleStayTicks(), settings.titleFadeOutTicks());
                case ACTIONBAR -> player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
                case BOSSBAR -> showBossBar(player, message, payload.durationMillis());
                default -> {
                }
            }
            if (sound != null) {
                player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
            }
        }
    }

    private Collection<Player> resolveTargets(String worldName) {
        // Null, blank or "*" means everyone online; an unknown world name reaches nobody.
        if (worldName == null || worldName.isBlank() || worldName.equals("*")) {
            return List.copyOf(Bukkit.getOnlinePlayers());
        }
        World world = Bukkit.getWorld(worldName);
        return world == null ? List.of() : List.copyOf(world.getPlayers());
    }

    private void showBossBar(Player player, String text, long durationMillis) {
        // Each recipient gets their own bar and removal timer.
        BossBar bar = Bukkit.createBossBar(text, BarColor.BLUE, BarStyle.SOLID, new BarFlag[0]);
        bar.setProgress(1.0);
        bar.addPlayer(player);
        activeBossBars.add(bar);
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            bar.removeAll();
            activeBossBars.remove(bar);
        }, Math.max(1, (durationMillis + 49) / 50));
        bossBarTasks.add(task);
    }

    private Sound parseSound(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return SoundCompat.resolve(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public long millisUntilNextAuto() {
        // -1 signals auto broadcasts are off; an overdue deadline reports 0.
        if (!settings.autoEnabled()) {
            return -1;
        }
        return Math.max(0, nextAutoAt - System.currentTimeMillis());
    }

    public BroadcastsSettings settings() {
        return settings;
    }

    public void clear() {
        // Timers are cancelled first, so the bars they would have removed are removed directly
        // below; iterating over copies keeps the loops independent of the lists being cleared.
        for (BukkitTask task : List.copyOf(bossBarTasks)) {
            if (!task.isCancelled()) {
                task.cancel();
            }
        }
        bossBarTasks.clear();
        cancelJoinMessages();
        for (BossBar bar : List.copyOf(activeBossBars)) {
            bar.removeAll();
        }
        activeBossBars.clear();
        // Stops polling until a reload reseeds the cursor.
        networkInitialized = false;
    }
}
