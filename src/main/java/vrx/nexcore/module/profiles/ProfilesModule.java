/*
 * Wires the profiles feature around one PlaytimeTracker. That tracker is shared by the
 * flush-coordinator entry, ProfileService, the join/quit listener and a repeating flush timer.
 * onEnable builds these pieces, publishes ProfileService through Bukkit's services manager and
 * registers the player commands. It also optionally subscribes to network settings changes so a
 * player's language is re-read from storage. onReload reapplies the config, moving playtime to a
 * new server id when it changes. onDisable undoes the setup: it drops the sync subscription and
 * the service, cancels the timer, runs a final flush bounded to 5 seconds, then unregisters every
 * command.
 */
package vrx.nexcore.module.profiles;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

import vrx.nexcore.command.dynamic.DynamicCommandRegistry;
import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.persistence.PersistenceFlushCoordinator;
import vrx.nexcore.gui.GuiManager;
import vrx.nexcore.module.ModuleDependencySpec;
import vrx.nexcore.module.ModuleManager;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.network.NetworkPersistentSyncService;
import vrx.nexcore.service.MessageService;

/**
 * Profiles module backed by the shared database.
 */
public final class ProfilesModule extends NexCoreModule {
    private final JavaPlugin plugin;
    private final ConfigService configs;
    private final DatabaseManager database;
    private final MessageService messages;
    private final GuiManager guiManager;
    private final ModuleManager moduleManager;
    private final NetworkPersistentSyncService networkSync;
    /**
     * Holds every command this module registered, including realname while present, so onDisable
     * can unregister all of them.
     */
    private final List<DynamicCommandRegistry.RegisteredCommand> commands = new ArrayList<>();

    /**
     * Kept separately because reloads add or remove this one command depending on whether the
     * nicknames module is enabled.
     */
    private DynamicCommandRegistry.RegisteredCommand realnameCommand;
    private ProfilesSettings settings;
    private PlaytimeTracker playtime;
    private ProfileService profiles;
    private ProfilesCommand commandExecutor;
    /**
     * Replaced on every reload so that the current flush interval applies.
     */
    private BukkitTask flushTask;
    private PersistenceFlushCoordinator.Registration flushRegistration;
    /**
     * Stays null when no network sync service was supplied; onDisable checks for that.
     */
    private AutoCloseable settingsInvalidation;

    /** Creates the module. */
    public ProfilesModule(
            JavaPlugin plugin,
            ConfigService configs,
            DatabaseManager database,
            MessageService messages,
            GuiManager guiManager,
            ModuleManager moduleManager,
            NetworkPersistentSyncService networkSync
    ) {
        super(plugin, "profiles", "Profiles");
        this.plugin = plugin;
        this.configs = configs;
        this.database = database;
        this.messages = messages;
        this.guiManager = guiManager;
        this.moduleManager = moduleManager;
        this.networkSync = networkSync;
    }

    @Override
    protected void onEnable() {
        settings = ProfilesSettings.load(configs);
        playtime = new PlaytimeTracker(database, settings.serverId());
        // The lambda reads the playtime field when the coordinator invokes it, and returns an
        // already completed future while the field is null.
        flushRegistration = database.flushCoordinator().register("profiles-playtime", () -> playtime == null
                ? CompletableFuture.completedFuture(null)
                : playtime.shutdownAsync(System.currentTimeMillis()));
        profiles = new ProfileService(database, playtime);
        Bukkit.getServicesManager().register(ProfileService.class, profiles, plugin, ServicePriority.Normal);
        commandExecutor = new ProfilesCommand(database, messages, profiles, settings, guiManager, moduleManager);
        // The listener receives the same tracker instance, so its join and quit calls and the
        // periodic flush act on shared session state.
        registerListener(new ProfilesListener(database, messages, playtime));
        if (networkSync != null) {
            settingsInvalidation = networkSync.register(
                    NetworkPersistentSyncService.DataType.SETTINGS,
                    this::refreshLanguage);
        }
        registerListener(new ProfilesGuiListener(database, messages, profiles, guiManager, moduleManager));

        DynamicCommandRegistry registry = new DynamicCommandRegistry(plugin);
        commands.add(registry.register("seen", List.of(), "Show when a player was last seen.", "/seen <player>", commandExecutor));
        commands.add(registry.register("whois", List.of(), "Show player identity information.", "/whois <player>", commandExecutor));
        commands.add(registry.register("playtime", List.of(), "Show player playtime.", "/playtime [player]", commandExecutor));
        commands.add(registry.register("profile", List.of(), "Open or edit a player profile.", "/profile [player|edit|privacy]", commandExecutor));
        commands.add(registry.register("status", List.of(), "Set your custom profile status.", "/status <text|off>", commandExecutor));
        commands.add(registry.register("profileadmin", List.of(), "Open a profile with privacy override.", "/profileadmin <player>", commandExecutor));
        commands.add(registry.register("settings", List.of(), "Open personal settings.", "/settings", commandExecutor));
        // realname goes through syncRealnameCommand so it is registered only while the nicknames
        // module does not claim that name.
        syncRealnameCommand(registry);
        commands.add(registry.register("ping", List.of(), "Show player latency.", "/ping [player]", commandExecutor));
        commands.add(registry.register("uuid", List.of(), "Show a player UUID.", "/uuid [player]", commandExecutor));

        // Players who are already online fire no PlayerJoinEvent, so each one gets a session
        // starting at the enable instant.
        long now = System.currentTimeMillis();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            playtime.join(player.getUniqueId(), now);
        }
        scheduleFlush();
    }

    @Override
    protected void onReload() {
        ProfilesSettings next = ProfilesSettings.load(configs);
        // When the server id changes, the flush runs the 'profiles-playtime' entry registered in
        // onEnable (playtime.shutdownAsync), waiting up to 5 seconds. This happens before the
        // tracker switches ids, so recorded time goes to the old id. Online players then get fresh
        // sessions stamped with `now`, which is taken before the flush.
        if (!settings.serverId().equals(next.serverId())) {
            long now = System.currentTimeMillis();
            database.flushCoordinator().flush("profiles-playtime", Duration.ofSeconds(5));
            playtime.reload(next.serverId());
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                playtime.join(player.getUniqueId(), now);
            }
        } else {
            // Same id: the tracker is reloaded without ending or restarting any session.
            playtime.reload(next.serverId());
        }
        settings = next;
        commandExecutor.reload(settings);
        // A fresh registry is enough here: syncRealnameCommand registers only when realnameCommand
        // is null, and unregisters it once nicknames becomes enabled.
        syncRealnameCommand(new DynamicCommandRegistry(plugin));
        // Canceling the old timer first makes the new interval replace it rather than run as a
        // second timer.
        if (flushTask != null) {
            flushTask.cancel();
        }
        scheduleFlush();
    }

    @Override
    protected void onDisable() {
        if (settingsInvalidation != null) {
            try {
                // Close failures are ignored so the rest of the teardown still runs.
                settingsInvalidation.close();
            } catch (Exception ignored) {
            }
            settingsInvalidation = null;
        }
        if (profiles != null) {
            Bukkit.getServicesManager().unregister(ProfileService.class, profiles);
        }
        if (flushTask != null) {
            flushTask.cancel();
            flushTask = null;
        }
        if (flushRegistration != null) {
            // The last pending playtime is written, waiting at most 5 seconds, before the entry
            // leaves the coordinator.
            flushRegistration.flushAndUnregister(Duration.ofSeconds(5));
            flushRegistration = null;
        }
        // Iterates a snapshot, so the loop does not depend on the list staying unchanged while
        // commands unregister.
        for (DynamicCommandRegistry.RegisteredCommand command : List.copyOf(commands)) {
            command.unregister();
        }
        commands.clear();
        // Cleared so the next onEnable registers realname again.
        realnameCommand = null;
    }

    private void syncRealnameCommand(DynamicCommandRegistry registry) {
        // A missing key counts as disabled, so by default this module owns /realname.
        boolean nicknamesOwnCommand = configs.view(ConfigFile.MODULES)
                .getBoolean("modules.nicknames.enabled", false);
        if (nicknamesOwnCommand) {
            if (realnameCommand != null) {
                realnameCommand.unregister();
                commands.remove(realnameCommand);
                realnameCommand = null;
            }
            return;
        }
        if (realnameCommand == null) {
            realnameCommand = registry.register(
                    "realname",
                    List.of(),
                    "Resolve a nickname to its real player name.",
                    "/realname <nickname>",
                    commandExecutor);
            commands.add(realnameCommand);
        }
    }

    /**
     * Network settings notification handler. The key must parse as a UUID, and anything else is
     * ignored. The lookup runs only for players online on this server. The callback always hops to
     * the main thread and checks online status again there, since the player may quit while the
     * query runs. A missing, blank or rejected language leaves the current one unchanged.
     */
    private void refreshLanguage(String key) {
        UUID uuid;
        try {
            uuid = UUID.fromString(key);
        } catch (IllegalArgumentException ignored) {
            return;
        }
        Player player = Bukkit.getPlayer(uuid);
        if (player == null || !player.isOnline()) {
            return;
        }
        database.playerSettings().findAll(uuid).whenComplete((values, error) -> database.onMainThread(() -> {
            if (error != null || !player.isOnline()) {
                return;
            }
            String language = values.get("profile.language");
            if (language == null || language.isBlank()) {
                return;
            }
            try {
                messages.setPlayerLanguage(uuid, language);
            } catch (IllegalArgumentException ignored) {
            }
        }));
    }

    /** Returns the profile service, or null before the module is enabled. */
    public ProfileService profileService() {
        return profiles;
    }

    @Override
    public ModuleDependencySpec dependencies() {
        return ModuleDependencySpec.builder().softDependsOn("display").build();
    }

    private void scheduleFlush() {
        // Converts the interval to ticks at 50 ms each, with a floor of 20 ticks, and uses that
        // value for both the first delay and the period. For example, 5 minutes is 300000 ms,
        // giving 6000 ticks; 500 ms gives 10 ticks, which is raised to 20.
        long ticks = Math.max(20L, settings.playtimeFlushInterval().toMillis() / 50L);
        flushTask = trackTask(plugin.getServer().getScheduler()
                .runTaskTimer(plugin, () -> playtime.flush(System.currentTimeMillis()), ticks, ticks));
    }
}
