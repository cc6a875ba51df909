/*
 * Handles the /maintenance command and its tab completion, turning each subcommand into a call on
 * the shared MaintenanceService. Only senders with the manage permission get past the first check.
 * onCommand lowercases the first argument and dispatches on it. Scope arguments go through scope
 * and checkedScope, which fall back to the configured default scope and refuse NETWORK without the
 * network permission. Any IllegalArgumentException or IllegalStateException raised along the way,
 * including scope and time errors, is caught and sent back to the sender as an invalid-input
 * message instead of escaping.
 */
package vrx.nexcore.module.maintenance;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;

import vrx.nexcore.config.DurationParser;
import vrx.nexcore.database.dto.MaintenanceStateDto;
import vrx.nexcore.service.MessageService;

public final class MaintenanceCommand implements TabExecutor {

    private final MessageService messages;
    private final MaintenanceService service;

    public MaintenanceCommand(MessageService messages, MaintenanceService service) {
        this.messages = messages;
        this.service = service;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("nexcore.maintenance.manage")) {
            messages.send(sender, "no-permission");
            return true;
        }
        if (args.length == 0) {
            usage(sender);
            return true;
        }

        // Locale.ROOT keeps the match independent of the server locale, so "ON" always becomes
        // "on".
        String action = args[0].toLowerCase(Locale.ROOT);
        try {
            switch (action) {
                // The scope is read from args[1], so "/maintenance on network" targets the
                // network; with no second argument the configured default scope is used.
                case "on" -> service.setEnabled(scope(sender, args, 1), true, sender);
                case "off" -> service.setEnabled(scope(sender, args, 1), false, sender);
                case "status" -> status(sender);
                case "start" -> start(sender, args);
                case "motd" -> motd(sender, args);
                default -> usage(sender);
            }
        } catch (IllegalArgumentException | IllegalStateException exception) {
            messages.send(sender, "maintenance.invalid", Map.of("reason", exception.getMessage()));
        }
        // Returns true on every path so Bukkit never prints its own usage line; usage text is sent
        // through the message service instead.
        return true;
    }

    private void start(CommandSender sender, String[] args) {
        if (args.length < 2) {
            messages.send(sender, "maintenance.usage", Map.of("usage", "/maintenance start <time> [server|network]"));
            return;
        }
        // The time sits at args[1] and an optional scope at index 2, as in "/maintenance start 5m
        // network".
        Duration duration = DurationParser.parse(args[1], "/maintenance start");
        // A zero or negative duration is rejected here, and the exception is reported by the catch
        // in onCommand.
        if (duration.isZero() || duration.isNegative()) {
            throw new IllegalArgumentException("Time must be greater than zero.");
        }
        service.schedule(scope(sender, args, 2), duration, sender);
    }

    private void motd(CommandSender sender, String[] args) {
        MaintenanceScope scope = service.settings().defaultScope();
        int textStart = 1;
        // A second argument counts as a scope only if it is one of the four scope words, so
        // "/maintenance motd Back soon" sets the whole text for the default scope.
        if (args.length >= 2 && isScope(args[1])) {
            // parse cannot fail here because isScope already matched a known word, but
            // checkedScope can still refuse NETWORK.
            scope = checkedScope(sender, MaintenanceScope.parse(args[1], scope));
            textStart = 2;
        }
        // With no text after the optional scope, this is a query: the stored MOTD is shown with
        // line breaks flattened to spaces, or "<default>" when none is set.
        if (args.length <= textStart) {
            MaintenanceStateDto state = service.state(scope);
            String custom = state == null || state.motd() == null || state.motd().isBlank()
                    ? "<default>" : state.motd().replace('\n', ' ');
            messages.send(sender, "maintenance.motd-current", Map.of(
                    "scope", scopeName(scope), "motd", custom));
            return;
        }
        String text = String.join(" ", Arrays.copyOfRange(args, textStart, args.length));
        // "reset" or "default" clears the custom MOTD by storing an empty string. Otherwise a
        // literal \n or " | " becomes a line break, so "Down | Back soon" turns into two lines.
        if (text.equalsIgnoreCase("reset") || text.equalsIgnoreCase("default")) {
            text = "";
        } else {
            text = text.replace("\\n", "\n").replace(" | ", "\n");
        }
        service.setMotd(scope, text, sender);
    }

    private void status(CommandSender sender) {
        // The network field shows "disabled" when the network is unavailable, and the effective
        // field uses isMaintenanceActive, the same check the login listener makes.
        messages.send(sender, "maintenance.status", Map.of(
                "server", service.settings().serverId(),
                "local", service.describe(MaintenanceScope.SERVER),
                "network", service.networkAvailable() ? service.describe(MaintenanceScope.NETWORK) : "disabled",
                "effective", service.isMaintenanceActive() ? "ON" : "OFF"));
    }

    /**
     * index is the position of the scope argument for the calling subcommand. The default scope
     * used for a missing argument still passes the permission check.
     */
    private MaintenanceScope scope(CommandSender sender, String[] args, int index) {
        MaintenanceScope fallback = service.settings().defaultScope();
        if (args.length <= index) {
            return checkedScope(sender, fallback);
        }
        return checkedScope(sender, MaintenanceScope.parse(args[index], fallback));
    }

    /**
     * Throws rather than returning null so that onCommand's catch reports the refusal. This also
     * applies when the configured default scope is NETWORK.
     */
    private MaintenanceScope checkedScope(CommandSender sender, MaintenanceScope scope) {
        if (scope == MaintenanceScope.NETWORK && !sender.hasPermission("nexcore.maintenance.network")) {
            throw new IllegalStateException("You do not have permission for network-wide maintenance.");
        }
        return scope;
    }

    private String scopeName(MaintenanceScope scope) {
        // Server scope is labelled with this server's id, so the reply names the server whose MOTD
        // is shown.
        return scope == MaintenanceScope.NETWORK ? "network" : service.settings().serverId();
    }

    private boolean isScope(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        // Matches the words MaintenanceScope.parse accepts, but without trimming.
        return lower.equals("server") || lower.equals("local") || lower.equals("network") || lower.equals("global");
    }

    private void usage(CommandSender sender) {
        messages.send(sender, "maintenance.usage", Map.of("usage", "/maintenance <on|off|status|start|motd>"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("nexcore.maintenance.manage")) {
            return List.of();
        }
        if (args.length == 1) {
            return filter(List.of("on", "off", "status", "start", "motd"), args[0]);
        }
        String action = args[0].toLowerCase(Locale.ROOT);
        // Completion follows the argument positions onCommand reads: the scope at index 1 for on
        // and off, and for start the time and then the scope.
        if ((action.equals("on") || action.equals("off")) && args.length == 2) {
            return scopes(sender, args[1]);
        }
        if (action.equals("start")) {
            if (args.length == 2) {
                return filter(List.of("30s", "1m", "5m", "10m", "30m", "1h"), args[1]);
            }
            if (args.length == 3) {
                return scopes(sender, args[2]);
            }
        }
        if (action.equals("motd") && args.length == 2) {
            // "reset" is offered next to the scopes because a lone "reset" clears the default
            // scope's MOTD.
            List<String> values = new ArrayList<>(List.of("server", "reset"));
            if (sender.hasPermission("nexcore.maintenance.network") && service.networkAvailable()) {
                values.add("network");
            }
            return filter(values, args[1]);
        }
        return List.of();
    }

    private List<String> scopes(CommandSender sender, String prefix) {
        List<String> values = new ArrayList<>();
        values.add("server");
        // "network" is suggested only when the sender holds the network permission and the network
        // is available.
        if (sender.hasPermission("nexcore.maintenance.network") && service.networkAvailable()) {
            values.add("network");
        }
        return filter(values, prefix);
    }

    private List<String> filter(List<String> values, String prefix) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        // Case-insensitive prefix match; an empty prefix keeps every value.
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lower)).toList();
    }
}
