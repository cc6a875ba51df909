/*
 * Wires the hologram feature into the plugin's module lifecycle. Enabling builds a HologramService
 * from freshly loaded settings, registers its listener and the /hologram command, and starts a
 * repeating tick. A reload swaps new settings into the existing service, and disabling unregisters
 * the command and shuts the service down. service and command are null while the module is
 * disabled, which is why the reload and disable paths check them.
 */
package vrx.nexcore.module.holograms;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.command.dynamic.DynamicCommandRegistry;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.placeholder.PlaceholderManager;
import vrx.nexcore.service.MessageService;

public final class HologramsModule extends NexCoreModule {
    private final JavaPlugin plugin;
    private final ConfigService configs;
    private final PlaceholderManager placeholders;
    private final MessageService messages;
    private HologramService service;
    private DynamicCommandRegistry.RegisteredCommand command;

    public HologramsModule(
            JavaPlugin plugin,
            ConfigService configs,
            PlaceholderManager placeholders,
            MessageService messages
    ) {
        super(plugin, "holograms", "Holograms");
        this.plugin = plugin;
        this.configs = configs;
        this.placeholders = placeholders;
        this.messages = messages;
    }

    @Override
    protected void onEnable() {
        service = new HologramService(plugin, configs, placeholders, HologramSettings.load(configs));
        registerListener(new HologramListener(service));
        // The command receives reloadFromDisk as its reload action, so a reload from the command
        // rereads every config file rather than rebuilding settings from what is already loaded.
        command = new DynamicCommandRegistry(plugin).register(
                "hologram",
                List.of("holo"),
                "Manage NexCore holograms.",
                "/hologram <create|edit|delete|move|list|reload>",
                new HologramCommand(service, messages, this::reloadFromDisk)
        );
        // The first run comes after 5 server ticks and then repeats every 5 ticks; the direct call
        // below renders at once instead of waiting for that first run.
        trackTask(Bukkit.getScheduler().runTaskTimer(plugin, service::tick, 5L, 5L));
        service.tick();
    }

    @Override
    protected void onReload() {
        if (service != null) service.reload(HologramSettings.load(configs));
    }

    @Override
    protected void onDisable() {
        if (command != null) {
            command.unregister();
            command = null;
        }
        if (service != null) {
            service.shutdown();
            service = null;
        }
    }

    private void reloadFromDisk() {
        // The exception is thrown before service.reload is reached, leaving the service on its
        // current settings.
        if (!configs.reloadAll()) {
            throw new IllegalStateException("Configuration reload failed; previous hologram configuration is still active.");
        }
        if (service != null) service.reload(HologramSettings.load(configs));
    }
}
