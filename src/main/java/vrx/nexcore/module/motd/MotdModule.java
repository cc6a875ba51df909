/*
 * Wires the MOTD feature into the NexCore module lifecycle. On enable it loads the settings,
 * builds the service, registers the ping listener and registers /motd at runtime. On disable it
 * unregisters the command and drops the service.
 */
package vrx.nexcore.module.motd;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.command.dynamic.DynamicCommandRegistry;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.service.MessageService;

public final class MotdModule extends NexCoreModule {
    private final JavaPlugin plugin;
    private final ConfigService configs;
    private final MessageService messages;
    private MotdService service;
    private DynamicCommandRegistry.RegisteredCommand command;

    public MotdModule(JavaPlugin plugin, ConfigService configs, MessageService messages) {
        super(plugin, "motd", "Dynamic MOTD");
        this.plugin = plugin;
        this.configs = configs;
        this.messages = messages;
    }

    @Override
    protected void onEnable() {
        service = new MotdService(plugin, configs, messages, MotdSettings.load(configs));
        registerListener(new MotdListener(service));
        // reloadConfig is handed to the command as its reload action, so /motd reload reloads
        // every config file and not just the MOTD settings.
        command = new DynamicCommandRegistry(plugin).register("motd", List.of(), "Manage NexCore MOTD.", "/motd <reload|preview|icon>", new MotdCommand(service, messages, this::reloadConfig));
    }

    @Override
    protected void onReload() { if (service != null) service.reload(); }

    @Override
    protected void onDisable() { if (command != null) { command.unregister(); command = null; } service = null; }

    /**
     * Throwing on a failed reload stops the MOTD settings from being rebuilt and lets the command
     * report motd.error.
     */
    private void reloadConfig() { if (!configs.reloadAll()) throw new IllegalStateException("Configuration reload failed."); if (service != null) service.reload(); }
}
