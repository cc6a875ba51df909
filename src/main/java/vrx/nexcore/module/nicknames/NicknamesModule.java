/*
 * Wires the nickname feature into the plugin's module lifecycle. Enable builds settings and the
 * service, publishes the service through Bukkit's ServicesManager, registers the listener and both
 * commands, then loads nicknames for players already online. Reload rebuilds settings and passes
 * them to the service, and disable unregisters the commands and the service and clears every
 * online player's visuals.
 */
package vrx.nexcore.module.nicknames;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.command.dynamic.DynamicCommandRegistry;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.placeholder.PlaceholderManager;
import vrx.nexcore.service.MessageService;

/** Registers nickname commands, visual integration and cache listeners. */
public final class NicknamesModule extends NexCoreModule {
    private final JavaPlugin plugin;
    private final ConfigService configs;
    private final DatabaseManager database;
    private final MessageService messages;
    private final PlaceholderManager placeholders;
    /**
     * Handles returned by the registry, kept so onDisable can unregister each command.
     */
    private final List<DynamicCommandRegistry.RegisteredCommand> commands = new ArrayList<>();
    private NicknameSettings settings;
    private NicknameService service;

    /**
     * Creates the nicknames module.
     */
    public NicknamesModule(JavaPlugin plugin, ConfigService configs, DatabaseManager database, MessageService messages, PlaceholderManager placeholders) {
        super(plugin, "nicknames", "Nicknames");
        this.plugin = plugin; this.configs = configs; this.database = database; this.messages = messages; this.placeholders = placeholders;
    }

    @Override protected void onEnable() {
        settings = NicknameSettings.load(configs);
        service = new NicknameService(plugin, database, placeholders, settings);
        Bukkit.getServicesManager().register(NicknameService.class, service, plugin, ServicePriority.Normal);
        // The executor keeps this settings record; onReload passes new settings to the service
        // only, so the min and max shown in validation messages stay as read at enable.
        NicknameCommand executor = new NicknameCommand(database, messages, service, settings);
        registerListener(new NicknameListener(database, service));
        DynamicCommandRegistry registry = new DynamicCommandRegistry(plugin);
        commands.add(registry.register("nick", List.of(), "Set or remove a nickname.", "/nick <name|off> OR /nick <player> <name|off>", executor));
        // One executor serves both names; NicknameCommand tells them apart by command name.
        commands.add(registry.register("realname", List.of(), "Resolve a nickname to its real player name.", "/realname <nickname>", executor));
        // Load stored nicknames for players already online at enable time and apply them on the main thread.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            // isOnline is checked again because the player may leave before the load finishes; an
            // empty result resets visuals through applyVisuals with null.
            service.load(player.getUniqueId()).whenComplete((nick, error) -> database.onMainThread(() -> { if (error == null && player.isOnline()) service.applyVisuals(player, nick.orElse(null)); }));
        }
    }

    @Override protected void onReload() { settings = NicknameSettings.load(configs); service.reload(settings); }
    /**
     * Iterates over a copy and clears the list afterwards; the null check covers a disable when
     * onEnable never assigned the service.
     */
    @Override protected void onDisable() { for (DynamicCommandRegistry.RegisteredCommand command : List.copyOf(commands)) command.unregister(); commands.clear(); if (service != null) { Bukkit.getServicesManager().unregister(NicknameService.class, service); service.shutdown(); } }
}
