/*
 * Wires the economy feature into the plugin lifecycle. onEnable requires a connected database and
 * creates the EconomyService from config. It then links the service to cross-server invalidation,
 * the persistence flush coordinator, Bukkit's services manager and the Vault adapter. Last, it
 * registers the commands and listeners and preloads the players already online. onReload swaps the
 * settings and cache lifetime on the running service, and onDisable undoes the enable steps,
 * flushing cached balances before the service reference is cleared.
 */
package vrx.nexcore.module.economy;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.command.dynamic.DynamicCommandRegistry;
import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.persistence.PersistenceFlushCoordinator;
import vrx.nexcore.hook.vault.VaultEconomyAdapter;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.network.NetworkPersistentSyncService;
import vrx.nexcore.placeholder.PlaceholderManager;
import vrx.nexcore.service.MessageService;

public final class EconomyModule extends NexCoreModule {
    private final JavaPlugin plugin;
    private final ConfigService configService;
    private final DatabaseManager database;
    private final MessageService messages;
    private final PlaceholderManager placeholders;
    private final List<DynamicCommandRegistry.RegisteredCommand> commands = new ArrayList<>();
    /**
     * Null while the module is disabled; onReload relies on that to do nothing.
     */
    private EconomyService economyService;
    private final VaultEconomyAdapter vaultAdapter;
    private PersistenceFlushCoordinator.Registration flushRegistration;
    private final NetworkPersistentSyncService networkSync;

    private AutoCloseable networkInvalidation;
    public EconomyModule(JavaPlugin plugin, ConfigService configService,
                         DatabaseManager database, MessageService messages,
                         PlaceholderManager placeholders, VaultEconomyAdapter vaultAdapter,
                         NetworkPersistentSyncService networkSync) {
        super(plugin, "economy", "Economy");
        this.plugin = plugin; this.configService = configService; this.database = database;
        this.messages = messages; this.placeholders = placeholders; this.vaultAdapter = vaultAdapter;
        this.networkSync = networkSync;
    }
    @Override protected void onEnable() {
        // Throwing here happens before any registration is made, so no partial state is left to
        // undo.
        if (!database.isConnected()) throw new IllegalStateException("Economy requires an initialized database.");
        EconomySettings settings = EconomySettings.load(configService);
        Duration cacheTtl = configService.view(ConfigFile.MODULES).getDuration("modules.economy.cache-ttl");
        // The callback given to the service publishes a player's UUID string on the economy
        // channel; without network sync it does nothing.
        economyService = new EconomyService(plugin, database, placeholders, settings, cacheTtl, uuid -> {
            if (networkSync != null) networkSync.publish(NetworkPersistentSyncService.DataType.ECONOMY, uuid.toString());
        });
        if (networkSync != null) networkInvalidation = networkSync.register(NetworkPersistentSyncService.DataType.ECONOMY, key -> {
            // Keys arriving from other servers are parsed back into UUIDs; a malformed key throws
            // IllegalArgumentException and is dropped without invalidating anything.
            try { economyService.invalidateExternal(UUID.fromString(key)); } catch (IllegalArgumentException ignored) {}
        });
        // Registering with the flush coordinator lets cached balances be written through
        // flushCachedBalances; onDisable later calls flushAndUnregister on this handle.
        flushRegistration = database.flushCoordinator().register("economy", economyService::flushCachedBalances);
        Bukkit.getServicesManager().register(EconomyService.class, economyService, plugin, ServicePriority.Normal);
        vaultAdapter.setActive(true); vaultAdapter.attach(economyService);
        // Evaluated lazily, so the GUI and the commands see whether Vault registration holds now,
        // not its state at enable time.
        BooleanSupplier vaultState = () -> vaultAdapter != null && vaultAdapter.isRegistered();
        EconomyAdminGui adminGui = new EconomyAdminGui(plugin, economyService, messages, vaultState);
        EconomyCommand executor = new EconomyCommand(database, economyService, messages, vaultState, adminGui);
        DynamicCommandRegistry registry = new DynamicCommandRegistry(plugin);
        // Each handle is kept so onDisable can unregister the command; all six share one executor,
        // which routes by command name.
        commands.add(registry.register("balance", List.of("bal", "money"), "Shows an economy balance.", "/balance [player]", executor));
        commands.add(registry.register("pay", List.of(), "Pays another player.", "/pay <player> <amount> [reason]", executor));
        commands.add(registry.register("baltop", List.of(), "Shows the richest economy accounts.", "/baltop", executor));
        commands.add(registry.register("eco", List.of(), "Economy administration.", "/eco <give|take|set|reset> <player> [amount]", executor));
        commands.add(registry.register("moneyhistory", List.of(), "Shows economy transaction history.", "/moneyhistory [player]", executor));
        commands.add(registry.register("economyadmin", List.of(), "Opens NexCore economy administration.", "/economyadmin", executor));
        registerListener(new EconomyListener(economyService)); registerListener(new EconomyAdminGuiListener());
        // Players who were already online when the module enabled joined before the listeners were
        // registered, so they are preloaded here.
        for (Player player : Bukkit.getOnlinePlayers()) economyService.preload(player);
    }
    @Override protected void onReload() {
        if (economyService == null) return;
        // Reload keeps the same service instance, so the commands, listeners and registrations
        // made in onEnable stay valid.
        economyService.reload(EconomySettings.load(configService), configService.view(ConfigFile.MODULES).getDuration("modules.economy.cache-ttl"));
    }
    @Override protected void onDisable() {
        // Unregisters from a snapshot of the list, which is then cleared so a later enable starts
        // with an empty list.
        for (DynamicCommandRegistry.RegisteredCommand command : List.copyOf(commands)) command.unregister();
        commands.clear(); vaultAdapter.detach(economyService); vaultAdapter.setActive(false);
        if (economyService != null) Bukkit.getServicesManager().unregister(EconomyService.class, economyService);
        // Pending balances are flushed with a five-second Duration passed as the limit, and the
        // handle is nulled so a repeated disable skips this step.
        if (flushRegistration != null) { flushRegistration.flushAndUnregister(Duration.ofSeconds(5)); flushRegistration = null; }
        // Errors from closing the network subscription are ignored so the rest of the shutdown
        // still runs.
        if (networkInvalidation != null) { try { networkInvalidation.close(); } catch (Exception ignored) {} networkInvalidation = null; }
        economyService = null;
    }
}
