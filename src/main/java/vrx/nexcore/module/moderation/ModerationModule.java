/*
 * Builds the moderation feature on enable. It loads settings, creates the freeze, jail, punishment
 * and panel services, and publishes three of them through the Bukkit services manager. It then
 * registers the listeners and fifteen commands sharing one ModerationCommand, and starts a
 * repeating expiry task. When a network sync service exists, local jail and punishment changes are
 * published keyed by player UUID. Invalidations arriving from elsewhere refresh the local caches
 * and are applied to the player if online. Disable undoes the registrations and nulls several
 * fields, which the async callbacks check.
 */
package vrx.nexcore.module.moderation;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

import vrx.nexcore.command.dynamic.DynamicCommandRegistry;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.JailStateDto;
import vrx.nexcore.database.dto.PunishmentDto;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.network.NetworkBridgeService;
import vrx.nexcore.network.NetworkPersistentSyncService;
import vrx.nexcore.service.MessageService;

public final class ModerationModule extends NexCoreModule {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());
    private final JavaPlugin plugin; private final ConfigService configs; private final DatabaseManager database; private final MessageService messages;
    /**
     * Holds every registered command handle so onDisable can unregister them.
     */
    private final NetworkPersistentSyncService networkSync; private final NetworkBridgeService networkBridge; private final List<DynamicCommandRegistry.RegisteredCommand> commands = new ArrayList<>();
    private ModerationSettings settings; private FreezeService freeze; private JailService jail; private PunishmentService punishments; private ModerationPanelService panelService; private ModerationListener listener;
    /**
     * Subscription handles from networkSync; closing them stops invalidation callbacks.
     */
    private AutoCloseable punishmentInvalidation; private AutoCloseable jailInvalidation; private NetworkModerationService networkModeration;
    public ModerationModule(JavaPlugin plugin, ConfigService configs, DatabaseManager database, MessageService messages,
    NetworkPersistentSyncService networkSync, NetworkBridgeService networkBridge) { super(plugin,"moderation","Moderation"); this.plugin = plugin; this.configs = configs; this.database = database;
    this.messages = messages; this.networkSync = networkSync; this.networkBridge = networkBridge; }
    @Override protected void onEnable() {
        settings = ModerationSettings.load(configs);
        freeze = new FreezeService(messages); Bukkit.getServicesManager().register(FreezeService.class, freeze, plugin, ServicePriority.Normal);
        // The callback tolerates a null networkSync, so the services run on a single server
        // without network publishing.
        jail = new JailService(database, uuid -> { if (networkSync != null) networkSync.publish(NetworkPersistentSyncService.DataType.JAILS, uuid.toString()); });
        networkModeration = new NetworkModerationService(plugin, networkBridge, messages);
        punishments = new PunishmentService(database, uuid -> { if (networkSync != null) networkSync.publish(NetworkPersistentSyncService.DataType.PUNISHMENTS, uuid.toString()); });
        panelService = new ModerationPanelService(database, messages, freeze, jail);
        Bukkit.getServicesManager().register(PunishmentService.class, punishments, plugin, ServicePriority.Normal);
        Bukkit.getServicesManager().register(ModerationPanelService.class, panelService, plugin, ServicePriority.Normal);
        // The invalidation subscriptions are made before the initial loads below, so a change
        // published during loading still reaches its handler.
        if (networkSync != null) {
            punishmentInvalidation = networkSync.register(NetworkPersistentSyncService.DataType.PUNISHMENTS, this::handlePunishmentInvalidation);
            jailInvalidation = networkSync.register(NetworkPersistentSyncService.DataType.JAILS, this::handleJailInvalidation);
        }
        // The jail and punishment caches are filled before the listener is registered, so the
        // handlers never see empty state at startup.
        jail.loadAll(); punishments.load(); ModerationCommand executor = new ModerationCommand(database,messages,freeze,jail,punishments,settings,networkModeration,networkBridge);
        // Only the moderation listener is kept, because onReload pushes new settings into it.
        listener = registerListener(new ModerationListener(database,freeze,jail,punishments,settings,messages)); registerListener(new NotesGuiListener(database,messages));
        DynamicCommandRegistry registry = new DynamicCommandRegistry(plugin);
        register(registry,"kick","Kick a player.","/kick <player> [reason]",executor); register(registry,"ban","Ban a player.","/ban <player> [duration|permanent] [reason]",executor);
        register(registry,"tempban","Temporarily ban a player.","/tempban <player> <duration> [reason]",executor); register(registry,"unban","Unban a player.","/unban <player>",executor);
        register(registry,"mute","Mute a player.","/mute <player> [reason]",executor); register(registry,"tempmute","Temporarily mute a player.","/tempmute <player> <duration> [reason]",executor);
        register(registry,"warn","Warn a player.","/warn <player> <reason>",executor); register(registry,"unwarn","Remove a warning.","/unwarn <player> <id>",executor);
        register(registry,"warnings","Show active warnings.","/warnings [player]",executor); register(registry,"history","Show moderation history.","/history <player>",executor);
        register(registry,"freeze","Freeze a player.","/freeze <player>",executor); register(registry,"unfreeze","Unfreeze a player.","/unfreeze <player>",executor);
        register(registry,"jail","Jail a player.","/jail <player> <jail> [duration] [reason]",executor); register(registry,"unjail","Release a jailed player.","/unjail <player>",executor);
        register(registry,"notes","View or add staff notes.","/notes <player> [add <note>]",executor);
        // 50 ms per tick, never more often than once a second
        long ticks = Math.max(20L, settings.jailCheckInterval().toMillis() / 50L);
        // A 5 second interval gives 5000 / 50 = 100 ticks; a 500 ms interval gives 10, which is
        // raised to 20. Each run expires punishments with the current time, then releases each
        // jail whose time has passed.
        BukkitTask task = plugin.getServer().getScheduler().runTaskTimer(plugin,() -> { long now = System.currentTimeMillis(); punishments.expire(now);
        // The release completes asynchronously and the follow-up runs on the main thread. A failed
        // release is dropped, and an offline player is only released in storage.
        for (UUID id : jail.expired(now)) jail.release(id).whenComplete((r,error) -> database.onMainThread(() -> { if (error != null) return; Player p = plugin.getServer().getPlayer(id);
        // The teleport permit is granted before teleporting so the listener's teleport handler
        // lets the move through. The player goes back to the location recorded at jailing, if the
        // released state has one.
        if (p != null) { jail.permitTeleport(id); r.flatMap(jail::releaseLocation).ifPresent(p::teleport); messages.sendPlayer(p,"moderation.released"); } })); },ticks,ticks);
        trackTask(task);
    }
    /**
     * Keys that are not UUIDs are ignored. The null check covers a call that arrives after
     * onDisable cleared the service.
     */
    private void handlePunishmentInvalidation(String key) { if (punishments == null) return; UUID playerId; try { playerId = UUID.fromString(key); } catch (IllegalArgumentException ignored) { return; }
    // The null check is repeated after the refresh, because the module may have been disabled
    // while it ran.
    punishments.refresh(playerId).whenComplete((ignored,error) -> database.onMainThread(() -> { if (error != null || punishments == null) return; Player online = Bukkit.getPlayer(playerId);
    // An online player whose refreshed record now holds an active ban is kicked with the same
    // screen shown at login.
    if (online == null || !online.isOnline()) return; punishments.activeBan(playerId).ifPresent(punishment -> online.kickPlayer(banScreen(punishment))); })); }
    /**
     * Follows the same pattern as the punishment handler, for the jail cache.
     */
    private void handleJailInvalidation(String key) { if (jail == null) return; UUID playerId; try { playerId = UUID.fromString(key); } catch (IllegalArgumentException ignored) { return; }
    // The state before the refresh is kept so the handler can tell a new jailing from a release
    // once the refreshed state arrives.
    Optional<JailStateDto> previous = jail.state(playerId); jail.refresh(playerId).whenComplete((current,error) -> database.onMainThread(() -> { if (error != null || jail == null) return;
    Player online = Bukkit.getPlayer(playerId); if (online == null || !online.isOnline()) return;
    // If the jail location cannot be resolved, the player is not moved but still gets the jailed
    // message.
    if (current.isPresent()) { jail.jailLocationSync(current.get().jailName()).ifPresent(location -> { jail.permitTeleport(playerId); online.teleport(location); });
    // The release branch runs only if the player was jailed before the refresh and is not now. The
    // player returns to the release location from the earlier state.
    messages.sendPlayer(online,"moderation.jailed"); } else if (previous.isPresent()) { jail.permitTeleport(playerId);
    previous.flatMap(jail::releaseLocation).ifPresent(online::teleport); messages.sendPlayer(online,"moderation.released"); } })); }
    /**
     * Builds the same ban screen as the listener's pre-login handler, so a network kick and a
     * refused login look alike.
     */
    private String banScreen(PunishmentDto punishment) { String expiration = punishment.expiresAt() == null ? "Permanent" : DATE.format(Instant.ofEpochMilli(punishment.expiresAt()));
    String type = punishment.expiresAt() == null ? "Permanent ban" : "Temporary ban";
    return messages.formatInline(messages.getRawText("moderation.ban-screen"), Map.of("reason",punishment.reason(),"type",type,"expiration",expiration,"staff",punishment.staffName()==null?"Console":punishment.staffName())); }
    /**
     * Every command is registered without aliases, and its handle is kept for unregistering.
     */
    private void register(DynamicCommandRegistry r,String n,String d,String u,ModerationCommand e) { commands.add(r.register(n,List.of(),d,u,e)); }
    /**
     * A reload rebuilds the settings record and passes it to the listener.
     */
    @Override protected void onReload() { settings = ModerationSettings.load(configs); if (listener != null) listener.reload(settings); }
    /**
     * The list is copied before iterating so unregistering cannot disturb the loop.
     */
    @Override protected void onDisable() { for (DynamicCommandRegistry.RegisteredCommand command : List.copyOf(commands)) command.unregister(); commands.clear();
    // Close failures are swallowed so the rest of the shutdown still runs.
    if (punishmentInvalidation != null) { try { punishmentInvalidation.close(); } catch (Exception ignored) {} punishmentInvalidation = null; }
    if (jailInvalidation != null) { try { jailInvalidation.close(); } catch (Exception ignored) {} jailInvalidation = null; }
    if (networkModeration != null) { networkModeration.close(); networkModeration = null; }
    // The freeze service is unregistered and its entries are cleared, but the field stays set.
    if (freeze != null) { Bukkit.getServicesManager().unregister(FreezeService.class,freeze); freeze.clearAll(); }
    if (panelService != null) { Bukkit.getServicesManager().unregister(ModerationPanelService.class,panelService); panelService = null; }
    // Nulling punishments stops any pending invalidation callback at its null check.
    if (punishments != null) { Bukkit.getServicesManager().unregister(PunishmentService.class,punishments); punishments = null; } }
}
