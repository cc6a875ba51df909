/*
 * Controls the staff tools lifecycle. onEnable builds a StaffModeService from freshly loaded
 * settings, registers the listener, and registers four commands that share one executor, keeping
 * each handle in commands. onReload puts new settings into the existing service. onDisable
 * unregisters the commands, gives every online player back their state, and drops the service. The
 * service field is volatile and is read once into a local, so isInStaffMode keeps working when
 * called from elsewhere while the module is off.
 */
package vrx.nexcore.module.stafftools;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.command.dynamic.DynamicCommandRegistry;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.service.MessageService;

/** Staff mode with tool items, vanish, /invsee and /enderchest. */
public final class StaffToolsModule extends NexCoreModule {
    private final JavaPlugin plugin;
    private final ConfigService configs;
    private final MessageService messages;
    /**
     * Handles kept so onDisable can unregister exactly what onEnable added.
     */
    private final List<DynamicCommandRegistry.RegisteredCommand> commands = new ArrayList<>();
    /**
     * Null whenever the module is disabled.
     */
    private volatile StaffModeService service;

    public StaffToolsModule(JavaPlugin plugin, ConfigService configs, MessageService messages) {
        super(plugin, "staff-tools", "Staff Tools");
        this.plugin = plugin;
        this.configs = Objects.requireNonNull(configs, "configs");
        this.messages = Objects.requireNonNull(messages, "messages");
    }

    /** Whether the player is in staff mode; false while the module is off. */
    public boolean isInStaffMode(Player player) {
        // Read once so the null check and the call use the same instance even if disable clears
        // the field meanwhile.
        StaffModeService current = service;
        return current != null && current.isInStaffMode(player);
    }

    @Override
    protected void onEnable() {
        service = new StaffModeService(plugin, messages, StaffToolsSettings.load(configs));
        registerListener(new StaffToolsListener(service));
        StaffToolsCommand executor = new StaffToolsCommand(service, messages);
        DynamicCommandRegistry registry = new DynamicCommandRegistry(plugin);
        commands.add(registry.register("staffmode", List.of("staff"), "Toggle staff mode.", "/staffmode", executor));
        commands.add(registry.register("vanish", List.of("v"), "Toggle vanish.", "/vanish", executor));
        commands.add(registry.register("invsee", List.of(), "Open a player's inventory.", "/invsee <player>", executor));
        commands.add(registry.register("enderchest", List.of("ec"), "Open a player's ender chest.", "/enderchest <player>", executor));
    }

    @Override
    protected void onReload() {
        // Before enable there is no service, so a reload changes nothing.
        if (service != null) service.reload(StaffToolsSettings.load(configs));
    }

    @Override
    protected void onDisable() {
        // After unregistering, the list is cleared so a later enable starts from empty.
        for (DynamicCommandRegistry.RegisteredCommand command : List.copyOf(commands)) command.unregister();
        commands.clear();
        // Runs before the field is nulled so players in staff mode or vanish are restored while
        // the service still holds their state.
        if (service != null) service.restoreAll();
        service = null;
    }
}
