/*
 * Serves two commands from one executor class, with Mode picking the subcommand set: the title
 * manager accepts reload and test, and the HUD adds toggle. Each subcommand checks permission
 * through PermissionSupport and then runs the reload callback, flips the player's HUD through the
 * service, or triggers a named event for a target player once the event is known to exist. Every
 * path returns true and reports through MessageService keys, so Bukkit never prints the registered
 * usage line, and input that matches no subcommand gets the mode's own usage message. Tab
 * completion suggests subcommand names, event ids and online player names.
 */
package vrx.nexcore.module.presentation;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

import vrx.nexcore.command.framework.SuggestionService;
import vrx.nexcore.permission.PermissionSupport;
import vrx.nexcore.service.MessageService;

final class PresentationCommand implements TabExecutor {
    private final PresentationService service;
    private final MessageService messages;
    /**
     * Supplied by the owner to reload presentation settings; this class only runs it and then
     * confirms with presentation.reloaded.
     */
    private final Runnable reload;
    private final Mode mode;

    PresentationCommand(PresentationService service, MessageService messages, Runnable reload, Mode mode) {
        this.service = service;
        this.messages = messages;
        this.reload = reload;
        this.mode = mode;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Both modes share reload and test handling, and only the HUD mode knows toggle.
        return mode == Mode.TITLE_MANAGER ? titleManager(sender, args) : hud(sender, args);
    }

    private boolean titleManager(CommandSender sender, String[] args) {
        // Reload takes exactly one argument, so "reload now" falls through to the usage message.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            // Two node names are passed, and how they combine is decided by PermissionSupport.
            if (!PermissionSupport.has(sender, "nexcore.presentation.titles.reload", "nexcore.titles.admin.reload")) {
                return denied(sender);
            }
            reload.run();
            messages.send(sender, "presentation.reloaded");
            return true;
        }
        if (args.length >= 2 && args[0].equalsIgnoreCase("test")) {
            if (!PermissionSupport.has(sender, "nexcore.presentation.titles.test", "nexcore.titles.admin.test")) {
                return denied(sender);
            }
            // A third argument names the target, and without it the sender must be a player, so
            // console must always name one.
            Player target = resolveTarget(sender, args.length >= 3 ? args[2] : null);
            if (target == null) {
                messages.send(sender, "presentation.player-required");
                return true;
            }
            // An unknown id is reported back in the event placeholder and nothing is triggered.
            if (!service.hasEvent(args[1])) {
                messages.send(sender, "presentation.unknown", Map.of("event", args[1]));
                return true;
            }
            service.trigger(target, args[1]);
            messages.send(sender, "presentation.tested", Map.of("event", args[1], "player", target.getName()));
            return true;
        }
        messages.send(sender, "presentation.title-usage");
        return true;
    }

    private boolean hud(CommandSender sender, String[] args) {
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (!PermissionSupport.has(sender, "nexcore.presentation.hud.reload", "nexcore.hud.admin.reload")) {
                return denied(sender);
            }
            reload.run();
            messages.send(sender, "presentation.reloaded");
            return true;
        }
        if (args.length == 1 && args[0].equalsIgnoreCase("toggle")) {
            // Toggle acts on the sender's own HUD, so console is refused before any permission
            // check.
            if (!(sender instanceof Player player)) {
                messages.send(sender, "presentation.player-required");
                return true;
            }
            if (!PermissionSupport.has(sender, "nexcore.presentation.hud.toggle", "nexcore.hud.toggle")) {
                return denied(sender);
            }
            // The returned value is the new HUD state, which picks the enabled or disabled
            // message.
            boolean enabled = service.toggleHud(player);
            messages.send(sender, enabled ? "presentation.hud-enabled" : "presentation.hud-disabled");
            return true;
        }
        if (args.length >= 2 && args[0].equalsIgnoreCase("test")) {
            if (!PermissionSupport.has(sender, "nexcore.presentation.hud.test", "nexcore.hud.admin.test")) {
                return denied(sender);
            }
            Player target = resolveTarget(sender, args.length >= 3 ? args[2] : null);
            if (target == null) {
                messages.send(sender, "presentation.player-required");
                return true;
            }
            if (!service.hasEvent(args[1])) {
                messages.send(sender, "presentation.unknown", Map.of("event", args[1]));
                return true;
            }
            service.trigger(target, args[1]);
            messages.send(sender, "presentation.tested", Map.of("event", args[1], "player", target.getName()));
            return true;
        }
        messages.send(sender, "presentation.hud-usage");
        return true;
    }

    /**
     * A given name must match an online player exactly and otherwise yields null, which callers
     * report as presentation.player-required.
     */
    private Player resolveTarget(CommandSender sender, String name) {
        if (name != null) {
            return Bukkit.getPlayerExact(name);
        }
        return sender instanceof Player player ? player : null;
    }

    private boolean denied(CommandSender sender) {
        messages.send(sender, "presentation.no-permission");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The first argument completes against the subcommands of the current mode only.
        if (args.length == 1) {
            return filter(mode == Mode.TITLE_MANAGER ? List.of("reload", "test") : List.of("toggle", "reload", "test"),
                    args[0]);
        }
        // Event ids come from the service at the time of completion, so ids added by a reload show
        // up without re-registering the command.
        if (args.length == 2 && args[0].equalsIgnoreCase("test")) {
            return filter(service.eventIds(), args[1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("test")) {
            return SuggestionService.onlinePlayers(args[2]);
        }
        return List.of();
    }

    /**
     * Keeps values starting with the token, compared case-insensitively, and sorts them
     * case-insensitively; the token "Re" against toggle, reload and test leaves only reload, and
     * an empty token keeps every value.
     */
    private static List<String> filter(Collection<String> values, String token) {
        String lower = token.toLowerCase(Locale.ROOT);
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lower)).sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    enum Mode {
        TITLE_MANAGER,
        HUD
    }
}
