/*
 * Keeps this backend server in touch with a proxy-side bridge over one plugin messaging channel,
 * using whichever online player is available to carry outgoing messages. A timer on the main
 * thread resends the handshake and expires connect requests. Inbound messages are decoded, routed
 * by action name and cached as server statuses and network player presence; unknown actions go to
 * handlers subscribed through onFeature. Every inbound message refreshes the last-seen time, and
 * isConnected compares it with the configured stale window, so cached data is hidden once the
 * bridge goes quiet. start must run before messages flow, reload swaps settings and clears all
 * caches, and shutdown undoes every registration start made.
 */
package vrx.nexcore.network;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scheduler.BukkitTask;

import vrx.nexcore.api.NetworkBridge;
import vrx.nexcore.api.NetworkCountProvider;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.main;
import vrx.nexcore.network.protocol.BridgeMessageCodec;
import vrx.nexcore.network.protocol.BridgePayload;
import vrx.nexcore.service.MessageService;
import vrx.nexcore.service.PluginChannelManager;

/**
 * Typed client for the NexCoreBridge service. Every transport action goes through
 * this class, which carries plugin messages via an online player.
 */
public final class NetworkBridgeService implements NetworkBridge, NetworkCountProvider, PluginMessageListener, Listener {
    /**
     * Health check period in server ticks; at the usual 20 ticks per second this runs every 5
     * seconds.
     */
    private static final long HEALTH_INTERVAL_TICKS = 100L;
    /**
     * Minimum gap between handshake attempts while disconnected or without a negotiated protocol.
     */
    private static final long HANDSHAKE_RETRY_MILLIS = 5_000L;
    /**
     * A connect request with no result after this long is dropped and the player gets the generic
     * failure message.
     */
    private static final long CONNECT_TIMEOUT_MILLIS = 15_000L;

    private final main plugin;
    private final ConfigService configs;
    private final MessageService messages;
    /**
     * Server statuses keyed by the lowercased server name from key(), so lookups ignore case.
     */
    private final Map<String, ServerStatus> statuses = new ConcurrentHashMap<>();
    /**
     * One outstanding connect request per player; a new request replaces the old one.
     */
    private final Map<UUID, PendingConnect> pendingConnects = new ConcurrentHashMap<>();
    private final Map<UUID, NetworkPlayerPresence> networkPlayers = new ConcurrentHashMap<>();
    /**
     * Subscribers per lowercased action; copy-on-write lists let dispatch iterate while handlers
     * subscribe or unsubscribe.
     */
    private final Map<String, CopyOnWriteArrayList<Consumer<String>>> featureHandlers = new ConcurrentHashMap<>();
    /**
     * The three flags make a warning or info line log once until resetConnectionState or a fresh
     * message rearms them.
     */
    private final AtomicBoolean mismatchWarned = new AtomicBoolean();
    private final AtomicBoolean connectedLogged = new AtomicBoolean();
    private final AtomicBoolean staleLogged = new AtomicBoolean();
    /**
     * Counters reported only through diagnostics(); they are never reset, not even by reload.
     */
    private final AtomicLong inboundMessages = new AtomicLong();
    private final AtomicLong malformedMessages = new AtomicLong();
    private final AtomicLong handshakeAttempts = new AtomicLong();
    /**
     * Replaced as a whole on reload, so each reader should use one snapshot for related values.
     */
    private volatile NetworkSettings settings;
    private volatile long lastSeenMillis;
    private volatile long lastWelcomeMillis;
    private volatile long lastHandshakeSentMillis;
    private volatile String platformName = "";
    private volatile String proxyId = "";
    private volatile String bridgeVersion = "";
    private volatile int negotiatedProtocol;
    /**
     * Starts as the configured server id and may be replaced by the name the bridge reports in
     * WELCOME.
     */
    private volatile String resolvedServerId;
    private volatile boolean started;
    /**
     * Set by start and cleared by shutdown, so a second start cannot schedule a second timer.
     */
    private BukkitTask healthTask;

    public NetworkBridgeService(main plugin, ConfigService configs, MessageService messages) {
        this.plugin = plugin;
        this.configs = configs;
        this.messages = messages;
        this.settings = NetworkSettings.load(configs);
        this.resolvedServerId = settings.serverId();
    }

    /**
     * Calling this twice has no effect; the handshake is sent right away only if a player is
     * online, otherwise onJoin or the health timer sends it later.
     */
    public void start() {
        if (started) return;
        started = true;
        register(settings);
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        Bukkit.getServicesManager().register(NetworkBridge.class, this, plugin, ServicePriority.Normal);
        Bukkit.getServicesManager().register(NetworkCountProvider.class, this, plugin, ServicePriority.Normal);
        healthTask = Bukkit.getScheduler().runTaskTimer(plugin, this::healthTick, HEALTH_INTERVAL_TICKS, HEALTH_INTERVAL_TICKS);
        Bukkit.getOnlinePlayers().stream().findFirst().ifPresent(this::beginHandshake);
    }

    /**
     * settings must be replaced before resetConnectionState, because the reset copies the server
     * id from the new settings. Caches are cleared even when not started, so stale data never
     * outlives a config change.
     */
    public void reload() {
        NetworkSettings next = NetworkSettings.load(configs);
        NetworkSettings previous = settings;
        settings = next;
        statuses.clear();
        networkPlayers.clear();
        pendingConnects.clear();
        resetConnectionState();
        if (!started) return;
        // The channel is only swapped when the channel name or the enabled flag changed;
        // unregister uses the previous settings so it releases exactly what register acquired.
        if (!previous.channel().equalsIgnoreCase(next.channel()) || previous.enabled() != next.enabled()) {
            unregister(previous);
            register(next);
        }
        if (next.enabled()) Bukkit.getOnlinePlayers().stream().findFirst().ifPresent(this::beginHandshake);
    }

    /**
     * Cancels the timer, undoes channel, event and service registrations, then drops all state,
     * including feature subscriptions, which reload keeps.
     */
    public void shutdown() {
        if (!started) return;
        started = false;
        if (healthTask != null) {
            healthTask.cancel();
            healthTask = null;
        }
        unregister(settings);
        HandlerList.unregisterAll(this);
        Bukkit.getServicesManager().unregister(NetworkBridge.class, this);
        Bukkit.getServicesManager().unregister(NetworkCountProvider.class, this);
        statuses.clear();
        pendingConnects.clear();
        networkPlayers.clear();
        featureHandlers.clear();
        resetConnectionState();
    }

    /**
     * Does nothing when disabled, and unregister makes the same check, so each release matches an
     * earlier acquire for the same settings.
     */
    private void register(NetworkSettings current) {
        if (!current.enabled()) return;
        PluginChannelManager.acquireOutgoing(plugin, current.channel());
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, current.channel(), this);
    }

    private void unregister(NetworkSettings current) {
        if (!current.enabled()) return;
        plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, current.channel(), this);
        PluginChannelManager.releaseOutgoing(plugin, current.channel());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!settings.enabled()) return;
        // The handshake runs on a later tick, so the player is checked again in case they left in
        // between.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (event.getPlayer().isOnline()) beginHandshake(event.getPlayer());
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Dropping the request here means the timeout in cleanupPendingConnects never tries to
        // message a player who has left.
        pendingConnects.remove(event.getPlayer().getUniqueId());
    }

    private void healthTick() {
        if (!started || !settings.enabled()) return;
        long now = System.currentTimeMillis();
        cleanupPendingConnects(now);
        // lastSeenMillis above zero means at least one message has arrived since the last reset.
        // Going stale clears the negotiated protocol and the player presence cache, which forces a
        // new handshake below; lastSeenMillis itself is kept.
        if (lastSeenMillis > 0 && now - lastSeenMillis > settings.staleAfterMillis()) {
            if (staleLogged.compareAndSet(false, true)) {
                plugin.getLogger().warning("NexCoreBridge connection became stale after " + (now - lastSeenMillis) + " ms. Network features are falling back until the bridge responds again.");
            }
            negotiatedProtocol = 0;
            networkPlayers.clear();
            connectedLogged.set(false);
        }
        // Example: the last message was 40 s ago with a 30 s stale window, so isConnected is
        // false; if the last handshake went out 6 s ago (at least 5 s), one is sent through the
        // first online player.
        boolean needsHandshake = !isConnected() || negotiatedProtocol <= 0;
        if (needsHandshake && now - lastHandshakeSentMillis >= HANDSHAKE_RETRY_MILLIS) {
            Bukkit.getOnlinePlayers().stream().findFirst().ifPresent(this::beginHandshake);
        }
    }

    private void cleanupPendingConnects(long now) {
        // Iterates a copy so entries can be removed during the loop.
        for (Map.Entry<UUID, PendingConnect> entry : List.copyOf(pendingConnects.entrySet())) {
            PendingConnect pending = entry.getValue();
            // Example: created at T and checked at T+15000 gives 15000, not below the timeout, so
            // the entry expires.
            if (now - pending.createdAtMillis() < CONNECT_TIMEOUT_MILLIS) continue;
            // The two-argument remove only succeeds if the entry is still this request, so a newer
            // request or a result that arrived meanwhile is not removed or reported.
            if (!pendingConnects.remove(entry.getKey(), pending)) continue;
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null && player.isOnline()) messages.sendPlayer(player, "menus.server-connect-failed", Map.of("server", pending.server()));
        }
    }

    /**
     * Records the attempt time before sending, so healthTick waits its retry gap even when the
     * send returns false.
     */
    private void beginHandshake(Player carrier) {
        if (!settings.enabled() || carrier == null || !carrier.isOnline()) return;
        lastHandshakeSentMillis = System.currentTimeMillis();
        handshakeAttempts.incrementAndGet();
        // HELLO carries this server's id, network id, plugin version and local protocol 3; the two
        // requests that follow ask for a full status and player snapshot.
        send(carrier, "HELLO", BridgePayload.of(
                settings.serverId(),
                settings.networkId(),
                plugin.getDescription().getVersion(),
                Integer.toString(3)
        ));
        send(carrier, "SERVER_SELECTOR_STATUS_REQUEST", "");
        send(carrier, "NETWORK_PLAYERS_REQUEST", "");
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // Messages on any other channel, or any message while disabled, are ignored without
        // touching the counters.
        if (!settings.enabled() || !settings.channel().equalsIgnoreCase(channel)) return;
        Optional<BridgeMessageCodec.Message> decoded = BridgeMessageCodec.decode(message);
        if (decoded.isEmpty()) {
            malformedMessages.incrementAndGet();
            return;
        }
        inboundMessages.incrementAndGet();
        // Only successfully decoded messages count as inbound; a payload that later fails to parse
        // counts as both inbound and malformed.
        handle(decoded.get().action(), decoded.get().payload());
    }

    private void handle(String action, String payload) {
        // Any decoded action, known or not, proves the bridge is alive, refreshes the connected
        // window and rearms the stale warning.
        lastSeenMillis = System.currentTimeMillis();
        staleLogged.set(false);
        if ("WELCOME".equalsIgnoreCase(action)) {
            handleWelcome(payload);
        } else if ("SERVER_SELECTOR_STATUS".equalsIgnoreCase(action)) {
            handleStatus(payload);
        } else if ("SERVER_SELECTOR_CONNECT_RESULT".equalsIgnoreCase(action)) {
            handleConnectResult(payload);
        } else if ("NETWORK_PLAYER_STATUS".equalsIgnoreCase(action)) {
            handleNetworkPlayer(payload);
        } else if ("NETWORK_PLAYER_SNAPSHOT_END".equalsIgnoreCase(action)) {
            handleNetworkPlayerSnapshotEnd(payload);
        } else {
            dispatchFeature(action, payload);
        }
    }

    private void handleWelcome(String payload) {
        try {
            // WELCOME fields in order: protocol, bridge version, platform, proxy id, source server
            // name.
            String[] parts = BridgePayload.read(payload, 5);
            int remoteProtocol = Integer.parseInt(parts[0]);
            // Clamped to 0..3: a remote 5 becomes 3, a remote -1 becomes 0, and 2 stays 2.
            negotiatedProtocol = Math.max(0, Math.min(3, remoteProtocol));
            bridgeVersion = parts[1];
            platformName = parts[2];
            proxyId = parts[3];
            lastWelcomeMillis = System.currentTimeMillis();
            if (connectedLogged.compareAndSet(false, true)) {
                plugin.getLogger().info("NexCoreBridge connected via " + platformName + " (proxy " + proxyId + ", protocol v" + negotiatedProtocol + ").");
            }
            String sourceServer = parts[4];
            if (!sourceServer.isBlank()) {
                // With the server id "local" the name the bridge reports is adopted; any other
                // configured id is kept and a differing name only warns, once per reset.
                if (settings.serverId().equalsIgnoreCase("local")) {
                    resolvedServerId = sourceServer;
                } else if (!sourceServer.equalsIgnoreCase(settings.serverId()) && mismatchWarned.compareAndSet(false, true)) {
                    plugin.getLogger().warning("NexCoreBridge identifies this backend as '" + sourceServer +
                            "' while network.server-id is '" + settings.serverId() +
                            "'. Align the IDs to avoid network context mismatches.");
                }
            }
        } catch (RuntimeException ignored) {
            malformedMessages.incrementAndGet();
            plugin.getLogger().fine("Ignored malformed NexCoreBridge WELCOME payload.");
        }
    }

    private void handleStatus(String payload) {
        try {
            // Status fields: server name, online, two integer fields, a boolean, version and check
            // time, mapped in order onto ServerStatus.
            String[] parts = BridgePayload.read(payload, 7);
            ServerStatus status = new ServerStatus(
                    parts[0],
                    Boolean.parseBoolean(parts[1]),
                    Integer.parseInt(parts[2]),
                    Integer.parseInt(parts[3]),
                    Boolean.parseBoolean(parts[4]),
                    Long.parseLong(parts[5]),
                    Long.parseLong(parts[6])
            );
            // Keeps the newest copy atomically: a higher version wins, an equal version wins when
            // its check time is the same or later. Example: stored version 4 and incoming version
            // 3 keeps the stored one.
            statuses.compute(key(status.server()), (ignored, current) ->
                    current == null || newer(status, current) ? status : current);
        } catch (RuntimeException ignored) {
            malformedMessages.incrementAndGet();
            plugin.getLogger().fine("Ignored malformed NexCoreBridge server status payload.");
        }
    }

    private void handleConnectResult(String payload) {
        try {
            String[] parts = BridgePayload.read(payload, 4);
            UUID playerId = UUID.fromString(parts[0]);
            String server = parts[1];
            boolean success = Boolean.parseBoolean(parts[2]);
            String reason = parts[3];
            // The request is cleared before looking at success, so both outcomes stop the timeout
            // from firing.
            pendingConnects.remove(playerId);
            if (success) return;
            Player player = Bukkit.getPlayer(playerId);
            if (player == null) return;
            // Reasons are matched ignoring case; any unlisted reason falls back to the generic
            // failure message.
            String messageKey = switch (reason.toUpperCase(Locale.ROOT)) {
                case "SERVER_NOT_FOUND" -> "menus.server-not-found";
                case "OFFLINE" -> "menus.server-offline";
                case "MAINTENANCE" -> "menus.server-maintenance";
                case "NO_PERMISSION" -> "menus.server-no-permission";
                default -> "menus.server-connect-failed";
            };
            messages.sendPlayer(player, messageKey, Map.of("server", server));
        } catch (RuntimeException ignored) {
            malformedMessages.incrementAndGet();
            plugin.getLogger().fine("Ignored malformed NexCoreBridge connect result payload.");
        }
    }

    private void handleNetworkPlayer(String payload) {
        try {
            String[] parts = BridgePayload.read(payload, 7);
            UUID uuid = UUID.fromString(parts[0]);
            // Presence fields: uuid, name, server, proxy id, then version, update time and
            // snapshot generation.
            NetworkPlayerPresence incoming = new NetworkPlayerPresence(
                    uuid,
                    parts[1],
                    parts[2],
                    parts[3],
                    Long.parseLong(parts[4]),
                    Long.parseLong(parts[5]),
                    Long.parseLong(parts[6])
            );
            // Same newest-wins merge as server statuses, except that a higher generation also wins
            // over a higher version.
            networkPlayers.compute(uuid, (ignored, current) ->
                    current == null || newer(incoming, current) ? incoming : current);
        } catch (RuntimeException ignored) {
            malformedMessages.incrementAndGet();
            plugin.getLogger().fine("Ignored malformed NexCoreBridge player presence payload.");
        }
    }

    private void handleNetworkPlayerSnapshotEnd(String payload) {
        try {
            String[] parts = BridgePayload.read(payload, 1);
            long generation = Long.parseLong(parts[0]);
            // Drops every player not tagged with the closing snapshot's generation. Example:
            // generation 7 removes entries still tagged 6, so players missing from the latest
            // snapshot disappear.
            networkPlayers.entrySet().removeIf(entry -> entry.getValue().generation() != generation);
        } catch (RuntimeException ignored) {
            malformedMessages.incrementAndGet();
            plugin.getLogger().fine("Ignored malformed NexCoreBridge player snapshot end payload.");
        }
    }

    private void dispatchFeature(String action, String payload) {
        // Action lookup uses key(), so subscribers match regardless of case.
        CopyOnWriteArrayList<Consumer<String>> handlers = featureHandlers.get(key(action));
        if (handlers == null) return;
        for (Consumer<String> handler : handlers) {
            try {
                // Each handler runs on its own; one that throws is logged and the rest still
                // receive the payload.
                handler.accept(payload);
            } catch (RuntimeException error) {
                plugin.getLogger().warning("NexCoreBridge feature handler failed for " + action + ": " + error.getMessage());
            }
        }
    }

    /**
     * Subscribes to a NexCoreBridge feature action; closing the returned handle
     * removes the subscription.
     */
    public AutoCloseable onFeature(String action, Consumer<String> handler) {
        // Invalid input subscribes nothing and returns a handle whose close does nothing.
        if (action == null || action.isBlank() || handler == null) return () -> {};
        String actionKey = key(action);
        // The same handler can be added more than once, and each close removes one occurrence.
        featureHandlers.computeIfAbsent(actionKey, ignored -> new CopyOnWriteArrayList<>()).add(handler);
        return () -> {
            CopyOnWriteArrayList<Consumer<String>> handlers = featureHandlers.get(actionKey);
            if (handlers == null) return;
            handlers.remove(handler);
            // The two-argument remove only removes the list that was checked, so a list that
            // gained a subscriber in between is kept.
            if (handlers.isEmpty()) featureHandlers.remove(actionKey, handlers);
        };
    }

    /**
     * Sends a feature payload through the bridge, using the given player as carrier.
     */
    public boolean sendFeature(Player carrier, String action, String payload) {
        // Refused while not connected, even if the carrier is online.
        return isConnected() && send(carrier, action, payload);
    }

    /** Convenience wrapper that borrows one online player as the transport carrier. */
    public boolean sendFeature(String action, String payload) {
        if (!isConnected()) return false;
        // Any online player will do, since the message is addressed to the bridge and not to the
        // carrier.
        Player carrier = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        return carrier != null && send(carrier, action, payload);
    }

    /** Gets the latest known network-wide state for a player by name. */
    public Optional<NetworkPlayerPresence> networkPlayer(String name) {
        // Linear scan matching names without regard to case; with duplicates the first one found
        // is returned.
        if (!isConnected() || name == null || name.isBlank()) return Optional.empty();
        return networkPlayers.values().stream().filter(player -> player.name().equalsIgnoreCase(name)).findFirst();
    }

    public Optional<NetworkPlayerPresence> networkPlayer(UUID uuid) {
        // Returns empty while disconnected even if entries remain cached from before.
        return isConnected() && uuid != null ? Optional.ofNullable(networkPlayers.get(uuid)) : Optional.empty();
    }

    /** Snapshot of every network player currently tracked by NexCoreBridge. */
    public Collection<NetworkPlayerPresence> networkPlayers() {
        // An immutable copy, so callers cannot change the cache and see a stable set.
        return isConnected() ? List.copyOf(networkPlayers.values()) : List.of();
    }

    @Override
    public boolean connect(Player player, String server, String requiredPermission) {
        if (player == null || server == null || server.isBlank() || !isConnected()) return false;
        // The request is recorded before sending and removed again if the send is refused, so only
        // messages actually sent can time out.
        pendingConnects.put(player.getUniqueId(), new PendingConnect(server, System.currentTimeMillis()));
        boolean sent = send(player, "SERVER_SELECTOR_CONNECT", BridgePayload.of(
                player.getUniqueId().toString(),
                server.trim(),
                requiredPermission == null ? "" : requiredPermission
        ));
        if (!sent) pendingConnects.remove(player.getUniqueId());
        return sent;
    }

    private boolean send(Player carrier, String action, String payload) {
        // Returns false without sending when disabled, the carrier is missing or offline, or the
        // action is blank; true means the message was handed to the carrier.
        if (!settings.enabled() || carrier == null || !carrier.isOnline() || action == null || action.isBlank()) return false;
        carrier.sendPluginMessage(plugin, settings.channel(), BridgeMessageCodec.encode(action, payload));
        return true;
    }

    @Override
    public boolean isConnected() {
        long seen = lastSeenMillis;
        // Example: with a 30000 ms stale window and the last message 20000 ms ago this is true; at
        // 30001 ms it turns false. Zero means nothing has been received since the last reset.
        return settings.enabled() && seen > 0 && System.currentTimeMillis() - seen <= settings.staleAfterMillis();
    }

    @Override
    public String platformName() {
        // A blank name, as after a reset, is reported as "unknown".
        return platformName.isBlank() ? "unknown" : platformName;
    }

    @Override
    public String proxyId() {
        return proxyId;
    }

    @Override
    public String serverId() {
        return resolvedServerId;
    }

    @Override
    public long lastSeenMillis() {
        return lastSeenMillis;
    }

    public String bridgeVersion() {
        return bridgeVersion;
    }

    public int negotiatedProtocol() {
        return negotiatedProtocol;
    }

    public boolean supportsProtocol(int version) {
        // Example: negotiated 2 answers true for version 2 and false for 3, and any version gives
        // false while disconnected.
        return isConnected() && negotiatedProtocol >= version;
    }

    public BridgeDiagnostics diagnostics() {
        long now = System.currentTimeMillis();
        // The literal 3 is the local protocol also sent in HELLO; the age fields are -1 when the
        // timestamp was never set.
        return new BridgeDiagnostics(
                settings.enabled(),
                isConnected(),
                platformName(),
                proxyId(),
                bridgeVersion,
                negotiatedProtocol,
                3,
                settings.networkId(),
                settings.serverId(),
                resolvedServerId,
                settings.channel(),
                lastSeenMillis,
                age(now, lastSeenMillis),
                lastWelcomeMillis,
                age(now, lastWelcomeMillis),
                serverStatuses().size(),
                networkPlayers().size(),
                pendingConnects.size(),
                featureHandlers.size(),
                inboundMessages.get(),
                malformedMessages.get(),
                handshakeAttempts.get()
        );
    }

    @Override
    public Optional<ServerStatus> serverStatus(String server) {
        if (server == null) return Optional.empty();
        ServerStatus status = statuses.get(key(server));
        // A cached status is returned only while the bridge is connected and the status itself is
        // not stale.
        return fresh(status) ? Optional.of(status) : Optional.empty();
    }

    @Override
    public Collection<ServerStatus> serverStatuses() {
        // Filters on each call instead of evicting, so stale entries stay in the map until reload,
        // shutdown or a newer status replaces them.
        return statuses.values().stream().filter(this::fresh).toList();
    }

    @Override
    public int getNetworkPlayerCount() {
        Collection<ServerStatus> fresh = serverStatuses();
        int total = fresh.stream().filter(ServerStatus::online).mapToInt(ServerStatus::playerCount).sum();
        // Local players are counted only when no fresh status exists. Example: two fresh servers
        // that are both offline give 0, not the local count.
        return total <= 0 && fresh.isEmpty() ? Bukkit.getOnlinePlayers().size() : total;
    }

    @Override
    public int getServerPlayerCount(String serverId) {
        Optional<ServerStatus> status = serverStatus(serverId);
        if (status.isPresent()) return Math.max(0, status.get().playerCount());
        // With no fresh status, this server's own name falls back to its online players and any
        // other name gives 0.
        return serverId != null && serverId.equalsIgnoreCase(resolvedServerId) ? Bukkit.getOnlinePlayers().size() : 0;
    }

    private boolean fresh(ServerStatus status) {
        if (status == null) return false;
        long checkedAt = status.checkedAtMillis();
        // A check time of zero or below is never fresh.
        return isConnected() && checkedAt > 0 && System.currentTimeMillis() - checkedAt <= settings.staleAfterMillis();
    }

    private static boolean newer(ServerStatus incoming, ServerStatus current) {
        return incoming.version() > current.version()
                || incoming.version() == current.version() && incoming.checkedAtMillis() >= current.checkedAtMillis();
    }

    private static boolean newer(NetworkPlayerPresence incoming, NetworkPlayerPresence current) {
        return incoming.version() > current.version()
                || incoming.version() == current.version() && incoming.updatedAtMillis() >= current.updatedAtMillis()
                || incoming.generation() > current.generation();
    }

    private void resetConnectionState() {
        lastSeenMillis = 0L;
        lastWelcomeMillis = 0L;
        lastHandshakeSentMillis = 0L;
        platformName = "";
        proxyId = "";
        bridgeVersion = "";
        negotiatedProtocol = 0;
        resolvedServerId = settings.serverId();
        connectedLogged.set(false);
        staleLogged.set(false);
        mismatchWarned.set(false);
    }

    /**
     * Returns -1 for a timestamp never set and clamps a future one to 0.
     */
    private static long age(long now, long timestamp) {
        return timestamp <= 0 ? -1L : Math.max(0L, now - timestamp);
    }

    /**
     * Locale.ROOT keeps lowercasing the same regardless of the server's default locale; null maps
     * to the empty key.
     */
    private static String key(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    private record PendingConnect(String server, long createdAtMillis) {}

    /** Live network-wide player projection maintained by NexCoreBridge. */
    public record NetworkPlayerPresence(UUID uniqueId, String name, String server, String proxyId,
                                         long version, long updatedAtMillis, long generation) {}

    /** Snapshot of the bridge connection state and counters. */
    public record BridgeDiagnostics(boolean enabled, boolean connected, String platformName, String proxyId,
                                    String bridgeVersion, int negotiatedProtocol, int localProtocol,
                                    String networkId, String configuredServerId, String resolvedServerId, String channel,
                                    long lastSeenMillis, long lastSeenAgeMillis, long lastWelcomeMillis, long lastWelcomeAgeMillis,
                                    int freshServers, int trackedPlayers, int pendingConnects, int featureHandlerGroups,
                                    long inboundMessages, long malformedMessages, long handshakeAttempts) {
    }
}
