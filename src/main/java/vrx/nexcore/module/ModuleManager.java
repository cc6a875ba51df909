/*
 * Builds every built-in module once, registers each one in a ModuleRegistry under its normalized
 * id, and runs their lifecycle through a ModuleLifecycleManager that shares that registry. Whether
 * a module should run is stored as a boolean under "modules.<id>.enabled" in the MODULES config
 * file. That flag is read whenever modules are loaded or reloaded, and written back when a runtime
 * enable or disable is requested. Callers construct the manager, call
 * loadAndEnableConfiguredModules, may then toggle or reload modules, and call shutdown at the end.
 * The query methods read state straight from the registry's module objects.
 */
package vrx.nexcore.module;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.gui.GuiManager;
import vrx.nexcore.hook.HookManager;
import vrx.nexcore.hook.vault.VaultEconomyAdapter;
import vrx.nexcore.module.adminpanel.AdminPanelModule;
import vrx.nexcore.module.afk.AfkModule;
import vrx.nexcore.module.analytics.AnalyticsModule;
import vrx.nexcore.module.banking.BankingModule;
import vrx.nexcore.module.broadcast.BroadcastsModule;
import vrx.nexcore.module.chat.ChatModule;
import vrx.nexcore.module.cooldowns.CooldownsModule;
import vrx.nexcore.module.customcommands.CustomCommandsModule;
import vrx.nexcore.module.dailyrewards.DailyRewardsModule;
import vrx.nexcore.module.display.DisplayModule;
import vrx.nexcore.module.economy.EconomyModule;
import vrx.nexcore.module.holograms.HologramsModule;
import vrx.nexcore.module.homes.HomesModule;
import vrx.nexcore.module.kits.KitsModule;
import vrx.nexcore.module.maintenance.MaintenanceModule;
import vrx.nexcore.module.menu.MenuEngineModule;
import vrx.nexcore.module.moderation.ModerationModule;
import vrx.nexcore.module.motd.MotdModule;
import vrx.nexcore.module.nicknames.NicknamesModule;
import vrx.nexcore.module.playtimerewards.PlaytimeRewardsModule;
import vrx.nexcore.module.presentation.PresentationModule;
import vrx.nexcore.module.profiles.ProfilesModule;
import vrx.nexcore.module.ranks.RanksModule;
import vrx.nexcore.module.reports.ReportsModule;
import vrx.nexcore.module.rtp.RtpModule;
import vrx.nexcore.module.rules.RulesModule;
import vrx.nexcore.module.spawn.SpawnModule;
import vrx.nexcore.module.stafftools.StaffToolsModule;
import vrx.nexcore.module.teleportation.TeleportationModule;
import vrx.nexcore.module.tickets.TicketsModule;
import vrx.nexcore.module.timeweather.TimeWeatherModule;
import vrx.nexcore.module.utilities.UtilitiesModule;
import vrx.nexcore.module.warps.WarpsModule;
import vrx.nexcore.module.whitelist.WhitelistModule;
import vrx.nexcore.module.worldmanager.WorldManagerModule;
import vrx.nexcore.network.NetworkBridgeService;
import vrx.nexcore.network.NetworkPersistentSyncService;
import vrx.nexcore.placeholder.PlaceholderManager;
import vrx.nexcore.placeholder.papi.PlaceholderApiModule;
import vrx.nexcore.service.DebugManager;
import vrx.nexcore.service.MessageService;

public final class ModuleManager {

    private final JavaPlugin plugin;
    private final ConfigService configService;
    private final DatabaseManager databaseManager;
    private final MessageService messageService;
    private final HookManager hookManager;
    private final PlaceholderManager placeholderManager;
    private final GuiManager guiManager;
    private final VaultEconomyAdapter vaultEconomyAdapter;
    private final NetworkBridgeService networkBridgeService;
    private final NetworkPersistentSyncService networkPersistentSyncService;
    /**
     * The same registry instance is handed to lifecycleManager, so both work on the same module
     * objects and see the same loaded and enabled flags.
     */
    private final ModuleRegistry registry = new ModuleRegistry();
    private final ModuleLifecycleManager lifecycleManager;

    /**
     * debugManager is not stored here; it is only passed on to the lifecycle manager. Every
     * built-in module is constructed inside this constructor, so a duplicate id among them makes
     * construction fail with IllegalStateException.
     */
    public ModuleManager(
            JavaPlugin plugin,
            ConfigService configService,
            DebugManager debugManager,
            DatabaseManager databaseManager,
            MessageService messageService,
            HookManager hookManager,
            PlaceholderManager placeholderManager,
            GuiManager guiManager,
            VaultEconomyAdapter vaultEconomyAdapter,
            NetworkBridgeService networkBridgeService,
            NetworkPersistentSyncService networkPersistentSyncService) {
        this.plugin = plugin;
        this.configService = configService;
        this.databaseManager = databaseManager;
        this.messageService = messageService;
        this.hookManager = hookManager;
        this.placeholderManager = placeholderManager;
        this.guiManager = guiManager;
        this.vaultEconomyAdapter = vaultEconomyAdapter;
        this.networkBridgeService = networkBridgeService;
        this.networkPersistentSyncService = networkPersistentSyncService;
        // Must run before the lifecycle manager is created, so the registry already holds every
        // built-in module when it is passed on in the next step.
        registerBuiltInModules();
        this.lifecycleManager = new ModuleLifecycleManager(plugin, debugManager, registry);
    }

    /**
     * Loads every registered module first, then enables only those whose config flag is true. The
     * configured set is computed after loadAll has returned.
     */
    public void loadAndEnableConfiguredModules() {
        lifecycleManager.loadAll();
        lifecycleManager.enableConfigured(configuredEnabledModules());
    }

    /**
     * Looks the id up case-insensitively and throws IllegalArgumentException for an unknown id.
     * Returns true only when this call actually enabled the module. An already-enabled module
     * returns false but still has its flag written as true, so the stored setting matches the
     * running state.
     */
    public boolean enableModule(String id) {
        NexCoreModule module = registry.require(id);
        if (module.isEnabled()) {
            setConfiguredEnabled(module.getId(), true);
            return false;
        }
        // The flag is persisted only on success, so a module that fails to start is not marked
        // enabled for the next load.
        boolean enabled = lifecycleManager.enableRuntime(module);
        if (enabled) {
            setConfiguredEnabled(module.getId(), true);
        }
        return enabled;
    }

    /**
     * Mirrors enableModule. An already-disabled module returns false and still has false written
     * to its flag. Otherwise the result is that of the runtime disable, and false is persisted
     * only when it succeeded.
     */
    public boolean disableModule(String id) {
        NexCoreModule module = registry.require(id);
        if (!module.isEnabled()) {
            setConfiguredEnabled(module.getId(), false);
            return false;
        }
        boolean disabled = lifecycleManager.disableRuntime(module);
        if (disabled) {
            setConfiguredEnabled(module.getId(), false);
        }
        return disabled;
    }

    /**
     * Re-reads the config flags at call time and hands the resulting set to the lifecycle manager.
     */
    public void reloadConfiguredModules() {
        lifecycleManager.reloadConfigured(configuredEnabledModules());
    }

    /**
     * Takes the same configured set as reloadConfiguredModules, but any exception from the
     * transactional reload propagates to the caller.
     */
    public void reloadConfiguredModulesTransactional() throws Exception {
        lifecycleManager.reloadConfiguredTransactional(configuredEnabledModules());
    }

    public void shutdown() {
        lifecycleManager.shutdown();
    }

    /**
     * The lookup is case-insensitive and returns empty for a null or unknown id.
     */
    public Optional<NexCoreModule> getModule(String id) {
        return registry.get(id);
    }

    /**
     * Returns a read-only live view of the registry's modules in registration order.
     */
    public Collection<NexCoreModule> getModules() {
        return registry.modules();
    }

    public ModuleDependencySpec getDependencies(String id) {
        return lifecycleManager.dependencies(id);
    }

    /**
     * Both id sets are fresh snapshots built on every call, in registration order.
     */
    public Set<String> getLoadedModules() {
        return registry.loadedIds();
    }

    public Set<String> getEnabledModules() {
        return registry.enabledIds();
    }

    /**
     * Each count builds the full id set on every call just to take its size.
     */
    public int getLoadedModuleCount() {
        return registry.loadedIds().size();
    }

    public int getEnabledModuleCount() {
        return registry.enabledIds().size();
    }

    /**
     * The id goes into the key exactly as given, with no lowercasing, and a missing key counts as
     * disabled; for example, the id homes reads modules.homes.enabled.
     */
    public boolean isConfiguredEnabled(String id) {
        return configService.view(ConfigFile.MODULES).getBoolean("modules." + id + ".enabled", false);
    }

    /**
     * Walks the registry ids in registration order, so ids that appear only in the config are
     * ignored and the result keeps registration order. For example, if only chat and warps are
     * true, the set is [warps, chat], because warps is registered first.
     */
    private Set<String> configuredEnabledModules() {
        Set<String> configured = new LinkedHashSet<>();
        for (String id : registry.ids()) {
            if (isConfiguredEnabled(id)) {
                configured.add(id);
            }
        }
        return Collections.unmodifiableSet(configured);
    }

    /**
     * Writes the flag and saves the MODULES file right away, so each runtime toggle is persisted
     * as it happens.
     */
    private void setConfiguredEnabled(String id, boolean enabled) {
        configService.setAndSave(ConfigFile.MODULES, "modules." + id + ".enabled", enabled);
    }

    /**
     * The order of registration here becomes the iteration order of every registry query and of
     * the configured set. Each module's id must be unique, or register throws
     * IllegalStateException.
     */
    private void registerBuiltInModules() {
        register(new HomesModule(plugin, configService, databaseManager, messageService, placeholderManager, networkPersistentSyncService));
        register(new WarpsModule(plugin, configService, databaseManager, messageService));
        register(new TeleportationModule(plugin, configService, databaseManager, messageService, networkBridgeService, networkPersistentSyncService));
        register(new SpawnModule(plugin, configService, databaseManager, messageService));
        register(new RtpModule(plugin, configService, databaseManager, messageService, hookManager));
        register(new TimeWeatherModule(plugin, messageService));
        register(new EconomyModule(plugin, configService, databaseManager, messageService, placeholderManager, vaultEconomyAdapter, networkPersistentSyncService));
        register(new BankingModule(plugin, configService, databaseManager, messageService, guiManager, placeholderManager, networkPersistentSyncService));
        register(new KitsModule(plugin, configService, databaseManager, messageService));
        register(new RanksModule(plugin, configService, databaseManager));
        register(new ChatModule(plugin, configService, databaseManager, messageService, networkBridgeService, networkPersistentSyncService));
        register(new NicknamesModule(plugin, configService, databaseManager, messageService, placeholderManager));
        register(new ModerationModule(plugin, configService, databaseManager, messageService, networkPersistentSyncService, networkBridgeService));
        register(new ReportsModule(plugin, configService, databaseManager, messageService));
        register(new TicketsModule(plugin, configService, databaseManager, messageService));
        // Kept in a local variable so that DisplayModule below can be given its isInStaffMode
        // method as a function instead of the module itself.
        StaffToolsModule staffToolsModule = new StaffToolsModule(plugin, configService, messageService);
        register(staffToolsModule);
        // ProfilesModule, PlaceholderApiModule and AdminPanelModule receive this manager itself
        // while the constructor is still running, before lifecycleManager has been assigned.
        register(new ProfilesModule(plugin, configService, databaseManager, messageService, guiManager, this, networkPersistentSyncService));
        register(new UtilitiesModule(plugin, messageService));
        register(new AfkModule(plugin, configService, databaseManager, messageService, placeholderManager));
        register(new BroadcastsModule(plugin, configService, databaseManager, messageService));
        register(new MaintenanceModule(plugin, configService, databaseManager, messageService, networkBridgeService));
        register(new RulesModule(plugin, configService, databaseManager, messageService));
        register(new WhitelistModule(plugin, configService, databaseManager, messageService));
        register(new AnalyticsModule(plugin, configService, databaseManager, messageService, guiManager));
        register(new DisplayModule(
                plugin,
                configService,
                databaseManager,
                placeholderManager,
                messageService,
                staffToolsModule::isInStaffMode,
                networkPersistentSyncService));
        register(new HologramsModule(plugin, configService, placeholderManager, messageService));
        register(new PresentationModule(plugin, configService, placeholderManager, messageService, networkBridgeService));
        register(new MotdModule(plugin, configService, messageService));
        register(new MenuEngineModule(plugin, configService, databaseManager, placeholderManager, messageService));
        register(new DailyRewardsModule(plugin, configService, databaseManager, messageService));
        register(new PlaytimeRewardsModule(plugin, configService, databaseManager, placeholderManager, messageService));
        register(new CustomCommandsModule(plugin, configService, databaseManager, messageService));
        register(new CooldownsModule(plugin, configService, databaseManager, placeholderManager, messageService));
        register(new PlaceholderApiModule(plugin, configService, databaseManager, this, placeholderManager, networkPersistentSyncService));
        register(new WorldManagerModule(plugin, configService, messageService));
        register(new AdminPanelModule(plugin, configService, databaseManager, messageService, this));
        // These last three ids have no dedicated class. Each is a CoreModule built only from the
        // plugin, the id and the display name.
        register("player-management", "Player Management");
        register("server-selector", "Server Selector");
        register("network", "Network");
    }

    private void register(String id, String displayName) {
        register(new CoreModule(plugin, id, displayName));
    }

    /**
     * Every registration passes through here into the registry, which rejects duplicate ids.
     */
    private void register(NexCoreModule module) {
        registry.register(module);
    }
}
