/*
 * Builds and tears down the warps feature. On enable it requires a connected database, loads the
 * warp cache, then creates one teleport service, GUI and command executor that share those
 * services. It registers five commands on that executor plus a movement/damage listener and a GUI
 * listener. On disable it unregisters the recorded commands and shuts down the teleport service.
 * It declares only a soft dependency on economy.
 */
package vrx.nexcore.module.warps;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.command.dynamic.DynamicCommandRegistry;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.module.ModuleDependencySpec;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.service.MessageService;
import vrx.nexcore.service.teleport.SafeTeleportService;

public final class WarpsModule extends NexCoreModule {
    private final JavaPlugin plugin; private final ConfigService configs; private final DatabaseManager database; private final MessageService messages;
    /**
     * Command handles are collected on enable so disable can unregister them; teleports exists
     * only between enable and disable.
     */
    private final List<DynamicCommandRegistry.RegisteredCommand> commands = new ArrayList<>(); private WarpTeleportService teleports;

    public WarpsModule(JavaPlugin plugin, ConfigService configs, DatabaseManager database, MessageService messages) {
        super(plugin, "warps", "Warps");
        this.plugin = plugin; this.configs = configs; this.database = database; this.messages = messages;
    }
    @Override protected void onEnable() {
        // Fails before any service, command or listener is created, so a missing database leaves
        // nothing registered.
        if (!database.isConnected()) throw new IllegalStateException("Warps requires persistence to be initialized.");
        // The cache is refreshed before the GUI and executor receive the service.
        WarpService service = new WarpService(database, configs); service.refreshCache();
        teleports = new WarpTeleportService(plugin, configs, database, messages, new SafeTeleportService());
        WarpsGui gui = new WarpsGui(database, configs, messages, service, teleports);
        WarpsCommand executor = new WarpsCommand(database, messages, service, teleports, gui);
        DynamicCommandRegistry registry = new DynamicCommandRegistry(plugin);
        register(registry, executor, "warp", "Teleport to a warp", "/warp <name>");
        register(registry, executor, "warps", "Open the warp menu", "/warps");
        register(registry, executor, "setwarp", "Create or move a warp", "/setwarp <name>");
        register(registry, executor, "delwarp", "Delete a warp", "/delwarp <name>");
        register(registry, executor, "warpadmin", "Open the warp administration menu", "/warpadmin");
        registerListener(new WarpsListener(teleports)); registerListener(new WarpsGuiListener(gui));
    }
    private void register(DynamicCommandRegistry registry, WarpsCommand executor, String name, String description, String usage) {
        // No aliases are registered; each returned handle is kept for onDisable.
        commands.add(registry.register(name, List.of(), description, usage, executor));
    }
    /**
     * Clearing the list keeps a later enable from unregistering stale handles; teleports is
     * null-checked because enable can throw before creating it.
     */
    @Override protected void onDisable() { for (DynamicCommandRegistry.RegisteredCommand command : List.copyOf(commands)) command.unregister(); commands.clear(); if (teleports != null) teleports.shutdown(); teleports = null; }
    @Override public ModuleDependencySpec dependencies() { return ModuleDependencySpec.builder().softDependsOn("economy").build(); }
}
