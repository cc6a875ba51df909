/*
 * Builds and tears down the chat feature. `onEnable` loads settings and creates the services,
 * which all share one state instance and one ignore instance. It also subscribes to network
 * settings changes to drop cached ignore lists, preloads ignore lists for online players,
 * registers the listener and registers ten commands, all handled by one `ChatCommand`. `onReload`
 * pushes freshly loaded settings into services created by `onEnable`, so it depends on `onEnable`
 * having run first. `onDisable` unregisters the commands and closes the subscription and the
 * networked services.
 */
package vrx.nexcore.module.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.command.dynamic.DynamicCommandRegistry;
import vrx.nexcore.command.dynamic.DynamicCommandRegistry.RegisteredCommand;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.module.ranks.RankService;
import vrx.nexcore.network.NetworkBridgeService;
import vrx.nexcore.network.NetworkPersistentSyncService;
import vrx.nexcore.service.MessageService;

public final class ChatModule extends NexCoreModule {

    private final JavaPlugin plugin;
    private final ConfigService configService;
    private final DatabaseManager database;
    private final MessageService messages;
    private final NetworkBridgeService bridge;
    private final NetworkPersistentSyncService networkSync;
    /**
     * These handles come back from the registry and are kept so `onDisable` can unregister each
     * command.
     */
    private final List<RegisteredCommand> commands = new ArrayList<>();

    private ChatSettings settings;
    private ChatStateService state;
    private ChatFormatService format;
    private MentionService mentions;
    private ChatChannelService channels;
    private PrivateMessageService privateMessages;
    private NetworkChatService networkChat;
    private IgnoreService ignores;
    /**
     * Holds the handle returned by `networkSync.register`. It stays null when no network sync
     * service is supplied.
     */
    private AutoCloseable settingsInvalidation;

    public ChatModule(
            JavaPlugin plugin,
            ConfigService configService,
            DatabaseManager database,
            MessageService messages,
            NetworkBridgeService bridge,
            NetworkPersistentSyncService networkSync
    ) {
        super(plugin, "chat", "Chat & Messaging");
        this.plugin = plugin;
        this.configService = configService;
        this.database = database;
        this.messages = messages;
        this.bridge = bridge;
        this.networkSync = networkSync;
    }

    @Override
    protected void onEnable() {
        this.settings = ChatSettings.load(configService);
        this.state = new ChatStateService();
        // Slow chat starts at the configured default. The state service turns a null or negative
        // duration into zero.
        state.setSlowChat(settings.defaultSlowChat());
        // `ServicesManager.load` returns null when no `RankService` is registered, and that value
        // is passed to `ChatFormatService` as is.
        RankService ranks = plugin.getServer().getServicesManager().load(RankService.class);
        this.format = new ChatFormatService(settings, ranks, messages);
        this.mentions = new MentionService(plugin, settings);
        this.channels = new ChatChannelService(settings, format);
        this.ignores = new IgnoreService(database);
        // Without network sync, no subscription is made and cached ignore lists are never
        // invalidated from here.
        if (networkSync != null) {
            // Each SETTINGS key is read as a player UUID. The matching cached ignore list is
            // dropped so the next async lookup reads the database again.
            this.settingsInvalidation = networkSync.register(NetworkPersistentSyncService.DataType.SETTINGS, key -> {
                try {
                    ignores.invalidate(UUID.fromString(key));
                } catch (IllegalArgumentException ignored) {
                    // Keys that are not UUIDs are skipped.
                }
            });
        }
        this.privateMessages = new PrivateMessageService(database, messages, ignores, state, format, bridge);
        this.networkChat = new NetworkChatService(bridge, format);

        ChatCommand executor = new ChatCommand(database, messages, state, ignores, privateMessages, networkChat);
        // Players already online when the module enables get no join event from the new listener,
        // so their ignore lists are preloaded here.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            ignores.preload(player.getUniqueId());
        }
        registerListener(new ChatListener(plugin, state, format, mentions, channels, ignores, messages, networkChat));

        // Each `add` call below stores the registration handle in `commands`.
        DynamicCommandRegistry registry = new DynamicCommandRegistry(plugin);
        add(registry, "msg", List.of("tell", "w"), "Send a private message.", "/msg <player> <message>", executor);
        add(registry, "reply", List.of("r"), "Reply to the last private message.", "/reply <message>", executor);
        add(registry, "ignore", List.of(), "Toggle ignoring a player.", "/ignore <player>", executor);
        add(registry, "unignore", List.of(), "Stop ignoring a player.", "/unignore <player>", executor);
        add(registry, "ignorelist", List.of(), "List ignored players.", "/ignorelist", executor);
        add(registry, "socialspy", List.of(), "Toggle social spy.", "/socialspy", executor);
        add(registry, "clearchat", List.of(), "Clear public chat.", "/clearchat", executor);
        add(registry, "chatlock", List.of(), "Toggle public chat lock.", "/chatlock", executor);
        add(registry, "slowchat", List.of(), "Configure slow chat.", "/slowchat <duration|off>", executor);
        add(registry, "staffchat", List.of(), "Toggle or send staff chat.", "/staffchat [message]", executor);
    }

    @Override
    protected void onReload() {
        // Only the settings record is rebuilt. The state service is kept, so lock status, spy and
        // staff toggles, and cooldown timestamps survive a reload.
        this.settings = ChatSettings.load(configService);
        format.reload(settings);
        mentions.reload(settings);
        channels.reload(settings);
        // The default is applied only while slow chat is off, so a duration set by command is
        // kept. For example, after /slowchat off the duration is zero, and a reload applies the
        // new configured default.
        if (state.getSlowChat().isZero()) {
            state.setSlowChat(settings.defaultSlowChat());
        }
    }

    @Override
    protected void onDisable() {
        // The loop iterates over a copy, and the list is cleared only after every command is
        // unregistered.
        for (RegisteredCommand command : List.copyOf(commands)) {
            command.unregister();
        }
        commands.clear();
        if (settingsInvalidation != null) {
            try { settingsInvalidation.close(); } catch (Exception ignored) {
                // Shutdown continues even if closing the subscription fails.
            }
            settingsInvalidation = null;
        }
        // These null checks cover a disable call where enable never created the services.
        if (privateMessages != null) privateMessages.close();
        if (networkChat != null) networkChat.close();
        this.privateMessages = null;
        this.networkChat = null;
        this.ignores = null;
    }

    private void add(DynamicCommandRegistry registry, String name, List<String> aliases, String description, String usage, ChatCommand executor) {
        commands.add(registry.register(name, aliases, description, usage, executor));
    }
}
