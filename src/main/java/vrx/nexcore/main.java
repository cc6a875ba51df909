/*
 * Bukkit plugin entry point that builds the plugin's services in dependency order when the plugin
 * is enabled and stores each one in a field. Work that needs storage (the persistence listener,
 * the player cache, modules, backups and the first web panel heartbeat) waits until the database
 * start future completes. An optional web panel connector adds scheduler timers for heartbeats and
 * polling. onDisable shuts services down in a fixed order, reloadNexCore reapplies configuration
 * to the running services, and the getters expose the shared instances.
 */
package vrx.nexcore;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.command.CommandManager;
import vrx.nexcore.config.ConfigException;
import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.LanguageManager;
import vrx.nexcore.configeditor.ConfigEditorController;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.StorageCompatibilityChecker;
import vrx.nexcore.gui.GuiManager;
import vrx.nexcore.health.HealthCenterController;
import vrx.nexcore.hook.HookManager;
import vrx.nexcore.hook.vault.VaultEconomyAdapter;
import org.bstats.bukkit.Metrics;
import vrx.nexcore.listener.PlayerPersistenceListener;
import vrx.nexcore.module.ModuleManager;
import vrx.nexcore.network.NetworkBridgeService;
import vrx.nexcore.network.NetworkPersistentSyncService;
import vrx.nexcore.placeholder.PlaceholderManager;
import vrx.nexcore.platform.PlatformService;
import vrx.nexcore.platform.PlatformServiceFactory;
import vrx.nexcore.platform.ServerVersionCompatibility;
import vrx.nexcore.service.ConsoleInterface;
import vrx.nexcore.service.DebugManager;
import vrx.nexcore.service.MessageService;
import vrx.nexcore.setup.SetupWizardController;
import vrx.nexcore.webpanel.AutomaticBackupService;
import vrx.nexcore.webpanel.SystemPanelService;
import vrx.nexcore.webpanel.WebPanelChangeProcessor;
import vrx.nexcore.webpanel.WebPanelClient;
import vrx.nexcore.webpanel.WebPanelCommand;
import vrx.nexcore.webpanel.WebPanelLivePublisher;
import vrx.nexcore.webpanel.WebPanelReadProcessor;
import vrx.nexcore.webpanel.WebPanelSettings;
import vrx.nexcore.webpanel.console.ConsoleCommandService;
import vrx.nexcore.webpanel.console.ConsoleService;
import vrx.nexcore.webpanel.files.ServerFileService;

/**
 * Every long-lived service lives in a field so that the getters, the reload path and onDisable all
 * reach the same instances. When startup stops early, the remaining fields stay null, which is why
 * onDisable null-checks before each shutdown call.
 */
public final class main extends JavaPlugin {

    private PlatformService platformService;
    private ConfigService configService;
    private MessageService messageService;
    private LanguageManager languageManager;
    private DatabaseManager databaseManager;
    private StorageCompatibilityChecker storageCompatibilityChecker;
    private ModuleManager moduleManager;
    private NetworkBridgeService networkBridgeService;
    private NetworkPersistentSyncService networkPersistentSyncService;
    private PlaceholderManager placeholderManager;
    private HookManager hookManager;
    private VaultEconomyAdapter vaultEconomyAdapter;
    private GuiManager guiManager;
    private DebugManager debugManager;
    private CommandManager commandManager;
    private ConsoleInterface consoleInterface;
    private SetupWizardController setupWizardController;
    private ConfigEditorController configEditorController;
    private HealthCenterController healthCenterController;
    private WebPanelClient webPanelClient;
    private WebPanelChangeProcessor webPanelChangeProcessor;
    private WebPanelReadProcessor webPanelReadProcessor;
    private SystemPanelService systemPanelService;
    private AutomaticBackupService automaticBackupService;
    private ConsoleService webPanelConsoleService;
    private ConsoleCommandService webPanelConsoleCommandService;
    private WebPanelLivePublisher webPanelLivePublisher;
    /**
     * Set to true before a heartbeat is sent and cleared when its future completes, so at most one
     * heartbeat request is outstanding. The 100-tick timer and the post-persistence callback both
     * go through this flag.
     */
    private final AtomicBoolean webPanelHeartbeatInFlight = new AtomicBoolean();

    @Override
    public void onEnable() {
        // Built before the version check because disablePlugin runs onDisable, which prints the
        // shutdown message through this field even when nothing else was created.
        consoleInterface = new ConsoleInterface(this);
        if (!ServerVersionCompatibility.verify(this)) {
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        initializeMetrics();
        platformService = PlatformServiceFactory.create(this);
        consoleInterface.printStartup(platformService);

        // Only a ConfigException is caught here. On that path the plugin is disabled before any
        // other service exists, so onDisable finds every other field null.
        try {
            configService = new ConfigService(this);
            configService.loadAll();
        } catch (ConfigException exception) {
            consoleInterface.printStartupFailure("Configuration validation failed: " + exception.getMessage());
            getLogger().log(Level.SEVERE, "NexCore cannot start because the configuration is invalid: " + exception.getMessage(), exception);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        messageService = new MessageService(configService, getLogger());
        // The bridge is started before the persistent sync service, which is built on top of it.
        networkBridgeService = new NetworkBridgeService(this, configService, messageService);
        networkBridgeService.start();
        networkPersistentSyncService = new NetworkPersistentSyncService(this, networkBridgeService);
        languageManager = new LanguageManager(messageService);
        debugManager = new DebugManager(this, configService);
        databaseManager = new DatabaseManager(this, configService, debugManager);
        // Each settings or profile change publishes the user's UUID as a string through the sync
        // service, tagged with the data type that changed. Both listeners are attached before
        // databaseManager.start is called.
        databaseManager.playerSettings().setChangeListener(userId ->
                networkPersistentSyncService.publish(NetworkPersistentSyncService.DataType.SETTINGS, userId.toString()));
        databaseManager.profiles().setChangeListener(userId ->
                networkPersistentSyncService.publish(NetworkPersistentSyncService.DataType.PROFILES, userId.toString()));
        storageCompatibilityChecker = new StorageCompatibilityChecker(this, configService, databaseManager);
        hookManager = new HookManager(this, debugManager);
        hookManager.initialize();
        vaultEconomyAdapter = new VaultEconomyAdapter(this);
        // Uses the same key and default (false when the key is missing) that
        // applyActiveConfiguration later passes to setActive.
        vaultEconomyAdapter.start(configService.view(ConfigFile.MODULES).getBoolean("modules.economy.enabled", false));
        placeholderManager = new PlaceholderManager(debugManager);
        guiManager = new GuiManager(configService, debugManager);

        // The manager is built here, but modules are only loaded and enabled in the database start
        // callback below.
        moduleManager = new ModuleManager(
                this,
                configService,
                debugManager,
                databaseManager,
                messageService,
                hookManager,
                placeholderManager,
                guiManager,
                vaultEconomyAdapter,
                networkBridgeService,
                networkPersistentSyncService
        );
        // The callback is handed to onMainThread. If the plugin was disabled before storage
        // finished starting, it returns without touching anything.
        databaseManager.start().whenComplete((ignored, error) -> databaseManager.onMainThread(() -> {
            if (!isEnabled()) {
                return;
            }
            // A failed database start disables the plugin instead of running with storage that
            // cannot be used.
            if (error != null) {
                consoleInterface.printStartupFailure("Persistence initialization failed. Check the database configuration and the error above.");
                getLogger().severe("NexCore persistence failed to initialize; disabling plugin to avoid running with unavailable storage.");
                getServer().getPluginManager().disablePlugin(this);
                return;
            }
            // The listener is registered only once storage is ready. Players already online are
            // then loaded into the player cache, all with one timestamp taken before the loop.
            getServer().getPluginManager().registerEvents(new PlayerPersistenceListener(databaseManager, getLogger()), this);
            long now = System.currentTimeMillis();
            getServer().getOnlinePlayers().forEach(player -> {
                UUID userId = player.getUniqueId();
                String name = player.getName();
                databaseManager.playerCache().load(userId, name, now);
            });
            // Compatibility is checked and logged before modules are enabled, so its output
            // appears ahead of module startup.
            storageCompatibilityChecker.checkAndLog();
            moduleManager.loadAndEnableConfiguredModules();
            consoleInterface.printReady(databaseManager, moduleManager, hookManager);
            // This is the only place the backup service is assigned. The null check keeps a second
            // instance from being started.
            if (automaticBackupService == null) {
                automaticBackupService = new AutomaticBackupService(this);
                automaticBackupService.start();
            }
            // initializeWebPanel runs synchronously later in onEnable, so by the time this
            // callback runs these fields are set unless the panel is disabled or failed to
            // initialize. Telemetry is refreshed first so the heartbeat carries database figures.
            // whenComplete ignores the telemetry error, so the heartbeat is sent either way.
            if (systemPanelService != null && webPanelClient != null) {
                systemPanelService.refreshDatabaseTelemetry().whenComplete((ignoredTelemetry, telemetryError) ->
                        databaseManager.onMainThread(() -> {
                            if (isEnabled() && webPanelClient != null) {
                                sendWebPanelHeartbeat();
                            }
                        }));
            }
        }));

        // Controllers and commands are registered without waiting for the database future.
        setupWizardController = new SetupWizardController(this);
        setupWizardController.register();
        configEditorController = new ConfigEditorController(this);
        configEditorController.register();
        healthCenterController = new HealthCenterController(this);
        healthCenterController.register();

        commandManager = new CommandManager(this);
        commandManager.register();
        initializeWebPanel();
    }

    /**
     * Builds the connector only when the loaded settings enable it. Any RuntimeException during
     * setup is logged at SEVERE, and the rest of the plugin keeps running.
     */
    private void initializeWebPanel() {
        try {
            WebPanelSettings settings = WebPanelSettings.load(this, configService);
            if (!settings.enabled()) {
                return;
            }
            webPanelClient = new WebPanelClient(this, settings);
            ServerFileService serverFiles = ServerFileService.shared(this);
            webPanelConsoleService = new ConsoleService(this);
            webPanelConsoleCommandService = new ConsoleCommandService(this, webPanelConsoleService);
            webPanelLivePublisher = new WebPanelLivePublisher(this, webPanelClient, webPanelConsoleService);
            webPanelLivePublisher.start();
            // The change and read processors share the same file service, console service and
            // console command service.
            webPanelChangeProcessor = new WebPanelChangeProcessor(
                    this,
                    webPanelClient,
                    serverFiles,
                    webPanelConsoleService,
                    webPanelConsoleCommandService);
            webPanelReadProcessor = new WebPanelReadProcessor(
                    this,
                    webPanelClient,
                    serverFiles,
                    webPanelConsoleService,
                    webPanelConsoleCommandService);
            systemPanelService = new SystemPanelService(this);
            PluginCommand panel = getCommand("panel");
            PluginCommand access = getCommand("access");
            // Both commands must be declared. The exception thrown here is caught below and
            // logged, so no timers are scheduled.
            if (panel == null || access == null) {
                throw new IllegalStateException("panel/access commands are missing from plugin.yml");
            }
            panel.setExecutor(new WebPanelCommand(this, webPanelClient, false));
            access.setExecutor(new WebPanelCommand(this, webPanelClient, true));
            // Bukkit timer arguments are in ticks: a first heartbeat after 20 ticks, then one
            // every 100 ticks (about five seconds at 20 ticks per second).
            getServer().getScheduler().runTaskTimer(this, this::sendWebPanelHeartbeat, 20L, 100L);
            // Runs every 10 ticks. Read polling does not depend on the database, but non-console
            // change polling only runs while databaseManager reports a connection.
            getServer().getScheduler().runTaskTimer(this, () -> {
                if (!isEnabled()) return;
                if (webPanelReadProcessor != null) webPanelReadProcessor.pollOnce();
                if (webPanelChangeProcessor != null) {
                    // Console runs without the database so console work stays available when storage is degraded.
                    webPanelChangeProcessor.pollConsoleOnce();
                    if (databaseManager != null && databaseManager.isConnected()) {
                        webPanelChangeProcessor.pollOnce();
                    }
                }
            }, 10L, 10L);
            getLogger().info("NexCore Webpanel connector enabled for server id '" + settings.serverId() + "'.");
        } catch (RuntimeException exception) {
            getLogger().log(Level.SEVERE, "Could not initialize NexCore Webpanel connector.", exception);
        }
    }

    private void sendWebPanelHeartbeat() {
        // Returns without sending when the connector is not set up or the plugin is disabled.
        if (webPanelClient == null || systemPanelService == null || !isEnabled()) return;
        // If a heartbeat is still outstanding, this call is dropped rather than queued.
        if (!webPanelHeartbeatInFlight.compareAndSet(false, true)) return;
        int online = getServer().getOnlinePlayers().size();
        int max = getServer().getMaxPlayers();
        String minecraft = getServer().getBukkitVersion();
        // The fallback name is used only when platformService is null.
        String platform = platformService == null ? "Spigot" : platformService.getName();
        String version = getDescription().getVersion();
        // Reports zero modules until the module manager exists.
        int modules = moduleManager == null ? 0 : moduleManager.getEnabledModuleCount();
        // LinkedHashMap keeps the plugin manager's order. The size check caps the map at 100
        // entries, so with 150 plugins only the first 100 are sent. Names are keys, so a repeated
        // name keeps the last version seen.
        Map<String, String> plugins = new LinkedHashMap<>();
        for (Plugin installed : getServer().getPluginManager().getPlugins()) {
            if (plugins.size() >= 100) break;
            plugins.put(installed.getName(), installed.getDescription().getVersion());
        }
        webPanelClient.heartbeat(online, max, minecraft, platform, version, modules, plugins, systemPanelService.snapshot())
                .whenComplete((ignored, error) -> {
                    // The flag is cleared on success and failure alike, so a failed request does
                    // not block later heartbeats. Failures are logged only at FINE.
                    webPanelHeartbeatInFlight.set(false);
                    if (error != null) getLogger().log(Level.FINE, "Webpanel heartbeat failed.", error);
                });
    }

    /** Initializes bStats; failures never block plugin startup. */
    private void initializeMetrics() {
        try {
            new Metrics(this, 33568);
        } catch (RuntimeException exception) {
            getLogger().log(Level.WARNING,
                    "Unable to initialize bStats metrics. NexCore will continue without metrics.",
                    exception);
        }
    }

    @Override
    public void onDisable() {
        // Web panel publishing and console capture stop first. Modules shut down before the sync
        // service, bridge and database they were handed, and the economy adapter and hooks shut
        // down after storage.
        if (webPanelLivePublisher != null) webPanelLivePublisher.shutdown();
        if (webPanelConsoleService != null) webPanelConsoleService.shutdown();
        if (automaticBackupService != null) automaticBackupService.shutdown();
        if (moduleManager != null) {
            moduleManager.shutdown();
        }
        if (networkPersistentSyncService != null) {
            networkPersistentSyncService.close();
        }
        if (networkBridgeService != null) {
            networkBridgeService.shutdown();
        }
        if (databaseManager != null) {
            databaseManager.shutdown();
        }
        if (vaultEconomyAdapter != null) {
            vaultEconomyAdapter.shutdown();
        }
        if (hookManager != null) {
            hookManager.shutdown();
        }

        if (consoleInterface != null) {
            consoleInterface.printShutdownComplete();
        }
    }

    public boolean reloadNexCore() {
        // The same method is passed for both callbacks of reloadAllTransactional, so the same
        // reapply step runs whichever path that reload takes. The boolean returned is that
        // method's result.
        return configService.reloadAllTransactional(this::applyActiveConfiguration, this::applyActiveConfiguration);
    }

    /**
     * Reapplies the loaded configuration to the running services. Passed to
     * ConfigService.reloadAllTransactional, so it must not call that method itself.
     */
    public void applyActiveConfiguration() throws Exception {
        // Most services here are dereferenced without a null check, so this must only run after
        // onEnable has built them. An exception thrown from any step propagates to the caller and
        // skips the steps after it.
        messageService.reload();
        if (networkBridgeService != null) networkBridgeService.reload();
        debugManager.reload();
        guiManager.reload();
        hookManager.reload();
        // The economy adapter is toggled in place with the same key and default used at startup,
        // rather than being restarted.
        vaultEconomyAdapter.setActive(configService.view(ConfigFile.MODULES)
                .getBoolean("modules.economy.enabled", false));
        storageCompatibilityChecker.checkAndLog();
        // Modules are reloaded after the compatibility check, keeping the same order as startup.
        moduleManager.reloadConfiguredModulesTransactional();
        if (webPanelClient != null) {
            // The new settings go to the existing client. If the panel was disabled at startup
            // there is no client, so enabling it here creates neither the client nor its timers.
            webPanelClient.reload(WebPanelSettings.load(this, configService));
        }
        // The backup service stays null until the database start callback succeeds, so the null
        // check covers reloads that happen before then or after a failed start.
        if (automaticBackupService != null) {
            automaticBackupService.reload();
        }
    }

    /**
     * Each getter returns its field as-is, so any of them can return null if onEnable stopped
     * early.
     */
    public PlatformService getPlatformService() {
        return platformService;
    }

    public ConfigService getConfigService() {
        return configService;
    }

    public MessageService getMessageService() {
        return messageService;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    /**
     * The manager is returned before its start future completes. Callers that need storage must
     * check isConnected, as the polling timer does.
     */
    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public ModuleManager getModuleManager() {
        return moduleManager;
    }

    public NetworkBridgeService getNetworkBridgeService() {
        return networkBridgeService;
    }

    public PlaceholderManager getPlaceholderManager() {
        return placeholderManager;
    }

    public HookManager getHookManager() {
        return hookManager;
    }

    public GuiManager getGuiManager() {
        return guiManager;
    }

    public DebugManager getDebugManager() {
        return debugManager;
    }

    /**
     * The three controllers are built and registered after the database start has been launched,
     * so they exist even if persistence later fails.
     */
    public SetupWizardController getSetupWizardController() {
        return setupWizardController;
    }

    public ConfigEditorController getConfigEditorController() {
        return configEditorController;
    }

    public HealthCenterController getHealthCenterController() {
        return healthCenterController;
    }
}
