/*
 * Wires up ranks and permissions: on enable it builds the rank and permission services, publishes
 * them through Bukkit's services manager, and decides whether NexCore injects runtime permissions.
 * Permission data loads asynchronously. Only after that succeeds, and only when NexCore is the
 * active provider, does a main-thread task activate runtime permissions and, if configured, the
 * Vault bridge. A repeating async task runs expiry cleanup once a minute. Reload refreshes rank
 * settings and permission data, and disable tears down the Vault bridge, runtime injection and the
 * service registrations.
 */
package vrx.nexcore.module.ranks;

import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;

import vrx.nexcore.config.ConfigService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.module.permissions.LuckPermsImportService;
import vrx.nexcore.module.permissions.PermissionListener;
import vrx.nexcore.module.permissions.PermissionModels;
import vrx.nexcore.module.permissions.PermissionRepository;
import vrx.nexcore.module.permissions.PermissionSecurityService;
import vrx.nexcore.module.permissions.PermissionService;
import vrx.nexcore.module.permissions.PermissionSettings;
import vrx.nexcore.module.permissions.PermissionState;

public final class RanksModule extends NexCoreModule {

    private final Plugin plugin;
    private final ConfigService configs;
    private final DatabaseManager database;
    /**
     * Set in onEnable and used by onReload and onDisable.
     */
    private RankService rankService;
    private PermissionService permissionService;
    private PermissionSecurityService permissionSecurityService;
    private LuckPermsImportService luckPermsImportService;
    // Vault types are resolved reflectively so Vault remains optional.
    private Object vaultPermission;
    /**
     * Kept alongside the instance so onDisable can unregister it under the same service type it
     * was registered with.
     */
    private Class<?> vaultPermissionType;

    public RanksModule(Plugin plugin, ConfigService configs, DatabaseManager database) {
        super(plugin, "ranks", "Ranks & Permissions");
        this.plugin = plugin; this.configs = configs; this.database = database;
    }

    @Override
    protected void onEnable() {
        // RankService looks up PermissionService on each resolve, so registering it first does not
        // leave it without permission data.
        rankService = new RankService(plugin, RankSettings.load(configs));
        permissionService = new PermissionService(plugin, new PermissionRepository(database),
            PermissionSettings.load(configs).serverId());
        Bukkit.getServicesManager().register(RankService.class, rankService, plugin, ServicePriority.Normal);
        Bukkit.getServicesManager().register(PermissionService.class, permissionService, plugin, ServicePriority.Normal);

        PermissionSettings settings = PermissionSettings.load(configs);
        permissionSecurityService = new PermissionSecurityService(plugin, permissionService, settings);
        Bukkit.getServicesManager().register(PermissionSecurityService.class, permissionSecurityService, plugin, ServicePriority.Normal);
        luckPermsImportService = new LuckPermsImportService(plugin, database, permissionService, settings);
        Bukkit.getServicesManager().register(LuckPermsImportService.class, luckPermsImportService, plugin, ServicePriority.Normal);
        // Runtime permissions are only injected when NexCore is the configured provider and
        // LuckPerms is not installed, so two providers never compete.
        boolean luckPermsInstalled = Bukkit.getPluginManager().getPlugin("LuckPerms") != null;
        // Examples: provider nexcore with LuckPerms present logs a severe message and injects
        // nothing; provider nexcore without LuckPerms registers the listener; any other provider
        // only keeps the data manageable.
        boolean activateNexCore = settings.nexCoreProvider() && !luckPermsInstalled;
        if (settings.nexCoreProvider() && luckPermsInstalled) {
            plugin.getLogger().severe("[Permissions] LuckPerms is active while permissions.provider=nexcore. NexCore will NOT inject runtime permissions to avoid two competing providers. Set provider: luckperms or remove/disable LuckPerms before enabling the NexCore provider.");
        } else if (activateNexCore) {
            registerListener(new PermissionListener(permissionService));
            plugin.getLogger().info("[Permissions] NexCore is the active permission provider.");
        } else {
            plugin.getLogger().info("[Permissions] Provider strategy is '" + settings.provider() + "'; NexCore permission data remains manageable but is not injected into Bukkit/Vault.");
        }

        // Global data is reloaded first, then ranks.yml groups are seeded; a failure in either
        // step is logged with its root cause and skips activation.
        permissionService.reloadGlobal()
            .thenCompose(v -> seedLegacyGroups())
            .whenComplete((v, ex) -> {
                if (ex != null) { plugin.getLogger().severe("[Permissions] Could not initialize permission data: " + root(ex).getMessage()); return; }
                // Activation is moved back onto the main thread and skipped if the plugin was
                // disabled while the async load was running.
                if (activateNexCore && plugin.isEnabled()) Bukkit.getScheduler().runTask(plugin, () -> {
                    permissionService.activateRuntime();
                    if (settings.vaultProvider()) registerVaultProvider();
                });
            });
        // Runs every 1200 ticks (one minute at 20 ticks per second), starting after the same
        // delay; a failure is logged and mapped to 0.
        trackTask(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin,
            () -> permissionService.cleanupExpired().exceptionally(e -> { plugin.getLogger().warning("Permission expiry cleanup failed: " + e.getMessage()); return 0; }),
            20L * 60L, 20L * 60L));
    }

    private void registerVaultProvider() {
        // Returns without Vault present, and the next check makes repeated calls a no-op once the
        // bridge is registered.
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
            plugin.getLogger().warning("[Permissions] vault-provider=true but Vault is not installed; Vault bridge remains disabled.");
            return;
        }
        if (vaultPermission != null) return;
        try {
            ClassLoader loader = plugin.getClass().getClassLoader();
            // The Vault type is only needed as a key and is loaded uninitialized, while the
            // adapter is initialized because it is instantiated next.
            vaultPermissionType = Class.forName("net.milkbowl.vault.permission.Permission", false, loader);
            Class<?> adapterType = Class.forName("vrx.nexcore.module.permissions.vault.NexCoreVaultPermission", true, loader);
            vaultPermission = adapterType.getConstructor(Plugin.class, PermissionService.class).newInstance(plugin, permissionService);
            // Highest priority makes Bukkit's services manager hand this provider to Vault
            // consumers ahead of lower-priority registrations.
            Bukkit.getServicesManager().register((Class<Object>) vaultPermissionType, vaultPermission, plugin, ServicePriority.Highest);
            plugin.getLogger().info("[Permissions] NexCore registered as Vault permission provider.");
        } catch (ReflectiveOperationException e) {
            // Both fields are cleared on failure so that onDisable does not try to tear down a
            // half-built bridge.
            vaultPermission = null;
            vaultPermissionType = null;
            plugin.getLogger().warning("[Permissions] Vault is installed but the NexCore Vault permission bridge could not be registered: " + e.getMessage());
        }
    }

    private CompletableFuture<Void> seedLegacyGroups() {
        // Seeding runs only when no groups exist, so existing permission data is left untouched.
        if (!permissionService.groups().isEmpty()) return CompletableFuture.completedFuture(null);
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        for (RankDefinition r : RankSettings.load(configs).ranks()) {
            // A rank without a permission, or with the id default, becomes a default group.
            boolean def = r.permission() == null || r.permission().isBlank() || r.id().equals("default");
            PermissionModels.Group g = new PermissionModels.Group(r.id(), r.displayName(), "Imported from ranks.yml", r.prefix(), r.suffix(), "", r.priority(), r.priority(), def, 1L);
            // The steps run one after another: each group is created or updated, then granted its
            // rank permission as ALLOW if it has one, before the next rank starts.
            chain = chain.thenCompose(v -> permissionService.createOrUpdateGroup(g)).thenCompose(v -> r.permission() == null || r.permission().isBlank()
                ? CompletableFuture.completedFuture(null)
                : permissionService.setGroupNode(r.id(), r.permission(), PermissionState.ALLOW, "", null));
        }
        return chain;
    }

    /**
     * Walks to the innermost cause so that a wrapping CompletionException does not hide the real
     * message.
     */
    private static Throwable root(Throwable error) { Throwable x = error; while (x.getCause() != null) x = x.getCause(); return x; }

    @Override
    protected void onReload() { rankService.reload(RankSettings.load(configs)); permissionService.reloadGlobal().thenRun(permissionService::invalidateAll); }

    @Override
    protected void onDisable() {
        // The Vault bridge is disabled and unregistered first, then runtime permissions are
        // deactivated, then the services are removed.
        if (vaultPermission != null) {
            // disable is invoked reflectively, and a missing or failing method is ignored so that
            // shutdown continues.
            try { vaultPermission.getClass().getMethod("disable").invoke(vaultPermission); } catch (ReflectiveOperationException ignored) {}
            if (vaultPermissionType != null) Bukkit.getServicesManager().unregister(vaultPermissionType, vaultPermission);
            vaultPermission = null;
            vaultPermissionType = null;
        }
        if (permissionService != null) permissionService.deactivateRuntime();
        Bukkit.getServicesManager().unregister(RankService.class, rankService);
        Bukkit.getServicesManager().unregister(PermissionService.class, permissionService);
        Bukkit.getServicesManager().unregister(PermissionSecurityService.class, permissionSecurityService);
        Bukkit.getServicesManager().unregister(LuckPermsImportService.class, luckPermsImportService);
    }
}
