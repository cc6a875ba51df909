/*
 * Handles the tablist command and its tab completion. The "reload" subcommand runs the supplied
 * reload callback for any sender with permission. Other subcommands need a player and act on that
 * player's tablist through TablistService. Each branch reports its outcome through a
 * MessageService key and returns true. Each permission check accepts either a current node or a
 * legacy node.
 */
package vrx.nexcore.module.display.tablist;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

import vrx.nexcore.service.MessageService;

public final class TablistCommand implements TabExecutor {
    private final TablistService service;
    private final MessageService messages;
    private final Runnable reload;

    public TablistCommand(TablistService service, MessageService messages, Runnable reload) {
        this.service = service;
        this.messages = messages;
        this.reload = reload;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Reload is checked before the player-only gate, so a non-player sender such as the
        // console can reload too.
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            if (!has(sender, "nexcore.display.tablist.reload", "nexcore.tablist.admin.reload")) {
                messages.send(sender, "tablist.no-permission"); return true;
            }
            reload.run(); messages.send(sender, "tablist.reloaded"); return true;
        }
        if (!(sender instanceof Player player)) { messages.send(sender, "tablist.player-only"); return true; }
        if (!has(player, "nexcore.display.tablist", "nexcore.tablist.toggle")) { messages.send(player, "tablist.no-permission"); return true; }
        // With no arguments, shows whether the player's tablist is enabled and how many layout ids
        // the service knows.
        if (args.length == 0) { messages.send(player, "tablist.status", Map.of("enabled", service.isEnabled(player), "layouts", service.layoutIds().size())); return true; }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            // toggle returns the new state, which picks the enabled or disabled message.
            case "toggle" -> messages.send(player, service.toggle(player) ? "tablist.enabled" : "tablist.disabled");
            case "preview" -> {
                if (!has(player, "nexcore.display.tablist.preview", "nexcore.tablist.admin.preview")) { messages.send(player, "tablist.no-permission"); return true; }
                // Exactly one layout id must follow, as in "preview default"; a missing or extra
                // word gets the usage message.
                if (args.length != 2) { messages.send(player, "tablist.usage"); return true; }
                // A false result means the layout id was not found, so the unknown-layout message
                // is sent.
                if (service.preview(player, args[1])) messages.send(player, "tablist.preview", Map.of("layout", args[1]));
                else messages.send(player, "tablist.unknown-layout", Map.of("layout", args[1]));
            }
            default -> messages.send(player, "tablist.usage");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) return filter(List.of("toggle", "reload", "preview"), args[0]);
        if (args.length == 2 && args[0].equalsIgnoreCase("preview")) return filter(service.layoutIds(), args[1]);
        return List.of();
    }

    /**
     * Either node on its own is enough.
     */
    private boolean has(CommandSender sender, String permission, String legacyPermission) {
        return sender.hasPermission(permission) || sender.hasPermission(legacyPermission);
    }

    private List<String> filter(Collection<String> values, String token) {
        String lower = token.toLowerCase(Locale.ROOT);
        // Matches by case-insensitive prefix and sorts the results. For example, "PR" matches
        // "preview", and an empty token returns every value in sorted order.
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lower)).sorted().toList();
    }
}
