/*
 * Module lifecycle for spawns. Enabling requires a connected database, then builds the service and
 * loads its cache before registering anything. It then registers /spawn and /setspawn with one
 * shared executor, and the spawn listener. Because of this order, commands and events never see an
 * empty cache. Disabling unregisters the commands and shuts the service down, which cancels
 * pending teleports and empties the cache.
 */
package vrx.nexcore.module.spawn;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.command.dynamic.DynamicCommandRegistry;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.service.MessageService;

/** Registers /spawn and /setspawn and the first-join and respawn handling over the cached spawns. */
public final class SpawnModule extends NexCoreModule {
    private final JavaPlugin plugin;
    private final ConfigService configs;
    private final DatabaseManager database;
    private final MessageService messages;
    /**
     * Keeps the registered command handles so onDisable can unregister them.
     */
    private final List<DynamicCommandRegistry.RegisteredCommand> commands = new ArrayList<>();
    private SpawnService service;

    public SpawnModule(JavaPlugin plugin, ConfigService configs, DatabaseManager database, MessageService messages) {
        super(plugin, "spawn", "Spawn");
        this.plugin = plugin;
        this.configs = configs;
        this.database = database;
        this.messages = messages;
    }

    @Override
    protected void onEnable() throws Exception {
        // Throwing aborts the enable, and an exception or timeout from load also propagates out of
        // onEnable.
        if (!database.isConnected()) throw new IllegalStateException("Spawn requires an initialized database.");
        service = new SpawnService(plugin, configs, database, messages);
        service.load();
        SpawnCommand executor = new SpawnCommand(service, messages);
        DynamicCommandRegistry registry = new DynamicCommandRegistry(plugin);
        commands.add(registry.register("spawn", List.of(), "Teleport to the spawn.", "/spawn [player]", executor));
        commands.add(registry.register("setspawn", List.of(), "Set the global or this world's spawn.", "/setspawn [global|world]", executor));
        registerListener(new SpawnListener(configs, service));
    }

    @Override
    protected void onDisable() {
        // Loops over a copy, so any change to the list during unregister does not affect the loop.
        // The list is emptied afterwards.
        for (DynamicCommandRegistry.RegisteredCommand command : List.copyOf(commands)) command.unregister();
        commands.clear();
        // Null when enable failed before the service was built.
        if (service != null) service.shutdown();
        service = null;
    }
}
