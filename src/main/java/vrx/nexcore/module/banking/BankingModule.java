/*
 * Wires the banking feature into the plugin lifecycle. On enable it requires a connected database
 * and builds one BankingService. That service's change callback refreshes the economy service's
 * view of a player and publishes banking and economy sync messages. The module then exposes the
 * service, registers the GUI, two commands and a listener, and may schedule periodic interest.
 * Incoming banking sync messages evict one cached account, or the whole cache for the key "*".
 * Reload pushes newly loaded settings into the same service, and disable undoes the registrations.
 */
package vrx.nexcore.module.banking;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

import vrx.nexcore.command.dynamic.DynamicCommandRegistry;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.gui.GuiManager;
import vrx.nexcore.module.ModuleDependencySpec;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.module.economy.EconomyService;
import vrx.nexcore.module.economy.EconomySettings;
import vrx.nexcore.network.NetworkPersistentSyncService;
import vrx.nexcore.placeholder.PlaceholderManager;
import vrx.nexcore.service.MessageService;

public final class BankingModule extends NexCoreModule {
    private final JavaPlugin plugin;
    private final ConfigService config;
    private final DatabaseManager database;
    private final MessageService messages;
    private final GuiManager guiManager;
    private final PlaceholderManager placeholders;
    private final NetworkPersistentSyncService networkSync;
    /**
     * Kept so onDisable can unregister every command this module added.
     */
    private final List<DynamicCommandRegistry.RegisteredCommand> commands = new ArrayList<>();
    private BankingService service;
    /**
     * Subscription handle from networkSync.register; closing it in onDisable stops further sync
     * invalidations reaching a discarded service.
     */
    private AutoCloseable networkInvalidation;

    public BankingModule(JavaPlugin plugin, ConfigService config, DatabaseManager database, MessageService messages, GuiManager guiManager, PlaceholderManager placeholders, NetworkPersistentSyncService networkSync) { super(plugin, "banking", "Banking"); this.plugin=plugin; this.config=config; this.database=database; this.messages=messages; this.guiManager=guiManager; this.placeholders=placeholders; this.networkSync=networkSync; }

    @Override protected void onEnable() {
        if (!database.isConnected()) throw new IllegalStateException("Banking requires an initialized database.");
        // Null when no EconomyService is registered, which the soft dependency allows. The
        // callback captures this single lookup and checks for null on each change.
        var economy = Bukkit.getServicesManager().load(EconomyService.class);
        service = new BankingService(plugin, database, placeholders, BankingSettings.load(config), EconomySettings.load(config), uuid -> {
            if (economy != null) economy.invalidateExternal(uuid);
            if (networkSync != null) { networkSync.publish(NetworkPersistentSyncService.DataType.BANKING, uuid.toString()); networkSync.publish(NetworkPersistentSyncService.DataType.ECONOMY, uuid.toString()); }
        });
        if (networkSync != null) {
            networkInvalidation = networkSync.register(NetworkPersistentSyncService.DataType.BANKING, key -> {
                // "*" is the wildcard published after interest runs. Any other key that is not a
                // valid UUID is dropped, because the parse failure is swallowed.
                if ("*".equals(key)) service.clearCache(); else try { service.invalidate(UUID.fromString(key)); } catch (IllegalArgumentException ignored) {}
            });
        }
        Bukkit.getServicesManager().register(BankingService.class, service, plugin, ServicePriority.Normal);
        BankingGui gui = new BankingGui(plugin, service, messages, guiManager);
        BankingCommand executor = new BankingCommand(plugin, service, gui, messages);
        DynamicCommandRegistry registry = new DynamicCommandRegistry(plugin);
        commands.add(registry.register("bank", List.of(), "Opens and manages your bank account.", "/bank [deposit|withdraw|transfer|history]", executor));
        commands.add(registry.register("bankadmin", List.of(), "Opens bank administration.", "/bankadmin <player>", executor));
        registerListener(new BankingGuiListener(plugin, service, gui, messages));
        scheduleInterest();
    }
    private void scheduleInterest() {
        BankingSettings s = service.settings();
        if (!s.interestEnabled() || s.interestPercent().signum()<=0) return;
        // Converts the interval to ticks at 20 per second, with a floor of 20 ticks. For example,
        // 1 hour gives 3600 * 20 = 72000 ticks, and a sub-second interval truncates to 0 seconds
        // and becomes 20.
        long ticks = Math.max(20L, s.interestInterval().toSeconds()*20L);
        // Runs off the main thread. The all-accounts sync message is only sent when at least one
        // account received interest, and a failure is just logged.
        BukkitTask task = plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, () -> service.applyInterest().whenComplete((count,error)->{
            if (error != null) plugin.getLogger().warning("Bank interest failed: "+error.getMessage());
            else if (count>0) { plugin.getLogger().info("Applied bank interest to "+count+" account(s)."); if (networkSync!=null) networkSync.publish(NetworkPersistentSyncService.DataType.BANKING, "*"); }
        }), ticks, ticks);
        trackTask(task);
    }
    /**
     * Only settings and the service cache change here; the interest timer keeps the schedule
     * computed in onEnable.
     */
    @Override protected void onReload() { service.reload(BankingSettings.load(config), EconomySettings.load(config)); }
    @Override protected void onDisable() {
        // Iterates a copy, then clears the list, so the module holds no stale command handles
        // afterwards.
        for (DynamicCommandRegistry.RegisteredCommand c : List.copyOf(commands)) c.unregister();
        commands.clear();
        if (networkInvalidation != null) { try { networkInvalidation.close(); } catch (Exception ignored) {} networkInvalidation = null; }
        // Service can still be null if onEnable threw before creating it.
        if (service != null) { Bukkit.getServicesManager().unregister(BankingService.class, service); service.clearCache(); }
        service = null;
    }
    /**
     * Soft dependency only, so banking runs without the economy module; this is why the economy
     * lookup may be null.
     */
    @Override public ModuleDependencySpec dependencies() { return ModuleDependencySpec.builder().softDependsOn("economy").build(); }
}
