/*
 * Sets up the utilities module. On enable it creates a fresh state service, a menu service and one
 * executor shared by every utility command. It then registers the damage and quit listener and
 * adds each command to a DynamicCommandRegistry with its aliases and usage text, keeping the
 * returned handles. On disable it unregisters those handles and calls restoreAll on the state
 * service.
 */
package vrx.nexcore.module.utilities;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.command.dynamic.DynamicCommandRegistry;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.service.MessageService;

public final class UtilitiesModule extends NexCoreModule {
    private final JavaPlugin plugin;
    private final MessageService messages;

    private UtilityStateService state;
    /**
     * These handles are the only record of what was registered, and onDisable needs them to remove
     * the commands again.
     */
    private final List<DynamicCommandRegistry.RegisteredCommand> commands = new ArrayList<>();

    public UtilitiesModule(JavaPlugin plugin, MessageService messages) {
        super(plugin, "utilities", "Utilities");
        this.plugin = plugin;
        this.messages = messages;
    }

    @Override
    protected void onEnable() {
        // A new state service is created on each enable, so no state from an earlier enable is
        // carried over.
        this.state = new UtilityStateService();
        UtilityMenuService menus = new UtilityMenuService();
        UtilitiesCommand executor = new UtilitiesCommand(messages, state, menus);

        registerListener(new UtilitiesListener(state));

        DynamicCommandRegistry registry = new DynamicCommandRegistry(plugin);
        register(registry, executor, "heal", List.of(), "/heal [player]");
        register(registry, executor, "feed", List.of(), "/feed [player]");
        register(registry, executor, "fly", List.of(), "/fly [player]");
        register(registry, executor, "god", List.of(), "/god [player]");
        register(registry, executor, "speed", List.of(), "/speed <1-10|reset> [walk|fly] [player]");
        register(registry, executor, "gm", List.of("gamemode"), "/gm <mode> [player]");
        register(registry, executor, "hat", List.of(), "/hat [player]");
        register(registry, executor, "repair", List.of(), "/repair [all] [player]");
        register(registry, executor, "enchant", List.of(), "/enchant <enchantment> <level> [player]");
        register(registry, executor, "clear", List.of(), "/clear [player]");
        register(registry, executor, "trash", List.of(), "/trash");
        register(registry, executor, "workbench", List.of("wb"), "/workbench");
        register(registry, executor, "anvil", List.of(), "/anvil");
        register(registry, executor, "smithingtable", List.of("smithing"), "/smithingtable");
        register(registry, executor, "grindstone", List.of(), "/grindstone");
        register(registry, executor, "stonecutter", List.of(), "/stonecutter");
        // disposal is registered on its own, and the executor routes it to the same trash menu.
        register(registry, executor, "disposal", List.of(), "/disposal");
    }

    private void register(
            DynamicCommandRegistry registry,
            UtilitiesCommand executor,
            String name,
            List<String> aliases,
            String usage
    ) {
        commands.add(registry.register(name, aliases, "NexCore utility command.", usage, executor));
    }

    @Override
    protected void onDisable() {
        // Iterates over a snapshot of the handles, and the list is emptied afterwards so a later
        // enable starts with no stale entries.
        for (DynamicCommandRegistry.RegisteredCommand command : List.copyOf(commands)) {
            command.unregister();
        }
        commands.clear();

        // state is still null if the module is disabled before onEnable ever ran.
        if (state != null) {
            state.restoreAll();
        }
    }
}
