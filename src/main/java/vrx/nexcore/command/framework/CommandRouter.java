/*
 * Maps lowercase subcommand keys to CommandRoute entries and dispatches to them. execute and
 * complete look routes up the same way and apply the same gates in the same order: permission
 * first, then player-only. execute reports a failed gate through MessageService using the
 * configured key, while complete just returns no suggestions.
 */
package vrx.nexcore.command.framework;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import vrx.nexcore.service.MessageService;

/** Data-driven command dispatcher. */
public final class CommandRouter {
    private final MessageService messages;
    private final String noPermissionKey;
    private final String playerOnlyKey;
    private final Map<String, CommandRoute> routes = new LinkedHashMap<>();

    public CommandRouter(MessageService messages, String noPermissionKey, String playerOnlyKey) {
        this.messages = messages;
        this.noPermissionKey = noPermissionKey;
        this.playerOnlyKey = playerOnlyKey;
    }

    /**
     * Keys are lowercased before insertion, so Reload and reload collide and the second throws
     * IllegalArgumentException. Returns this for chaining.
     */
    public CommandRouter register(String key, CommandRoute route) {
        String normalized = normalize(key);
        if (routes.putIfAbsent(normalized, route) != null) {
            throw new IllegalArgumentException("Duplicate command route: " + key);
        }
        return this;
    }

    public boolean execute(String key, CommandSender sender, String label, String[] args) {
        CommandRoute route = routes.get(normalize(key));
        if (route == null) {
            // An unknown key counts as handled and sends nothing.
            return true;
        }
        // A null or blank permission means the route is open to every sender.
        if (route.permission() != null && !route.permission().isBlank() && !sender.hasPermission(route.permission())) {
            messages.send(sender, noPermissionKey);
            return true;
        }
        if (route.playerOnly() && !(sender instanceof Player)) {
            messages.send(sender, playerOnlyKey);
            return true;
        }
        return route.executor().execute(new CommandContext(sender, label, args));
    }

    public List<String> complete(String key, CommandSender sender, String label, String[] args) {
        CommandRoute route = routes.get(normalize(key));
        if (route == null) {
            return List.of();
        }
        if (route.permission() != null && !route.permission().isBlank() && !sender.hasPermission(route.permission())) {
            return List.of();
        }
        if (route.playerOnly() && !(sender instanceof Player)) {
            return List.of();
        }
        return route.completer().complete(new CommandContext(sender, label, args));
    }

    /**
     * Locale.ROOT keeps case folding independent of the server locale. A null key throws
     * NullPointerException.
     */
    private String normalize(String key) {
        return key.toLowerCase(Locale.ROOT);
    }
}
