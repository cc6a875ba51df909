/*
 * Handles the /scoreboard command and its tab completion on top of ScoreboardService. 'reload' is
 * checked first, so console senders can use it. Every other form needs a player holding
 * nexcore.display.scoreboard. With no arguments it reports whether the sidebar is on and how many
 * layouts exist. toggle, layout and preview call into the service and report either success or an
 * unknown layout. Every branch sends a message and returns true, so Bukkit never prints its own
 * usage text.
 */
package vrx.nexcore.module.display;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

import vrx.nexcore.command.framework.SuggestionService;
import vrx.nexcore.service.MessageService;

/** /scoreboard [toggle|layout <id|auto>|preview <id>|reload] over the ScoreboardService. */
public final class ScoreboardCommand implements TabExecutor {
    private final ScoreboardService service;
    private final MessageService messages;
    private final Runnable reload;

    public ScoreboardCommand(ScoreboardService service, MessageService messages, Runnable reload) {
        this.service = Objects.requireNonNull(service, "service");
        this.messages = Objects.requireNonNull(messages, "messages");
        this.reload = Objects.requireNonNull(reload, "reload");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Matched before the player-only check so the console can reload too; it has its own
        // permission node.
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("nexcore.display.scoreboard.reload")) { messages.send(sender, "no-permission"); return true; }
            reload.run();
            messages.send(sender, "scoreboard.reloaded");
            return true;
        }
        if (!(sender instanceof Player player)) { messages.send(sender, "player-only"); return true; }
        if (!player.hasPermission("nexcore.display.scoreboard")) { messages.send(player, "no-permission"); return true; }
        if (args.length == 0) {
            messages.send(player, "scoreboard.status", Map.of("enabled", service.isEnabled(player), "layouts", service.layoutIds().size()));
            return true;
        }
        // Subcommands match case-insensitively under Locale.ROOT, so the result does not depend on
        // the server locale.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "toggle" -> messages.send(player, service.toggle(player) ? "scoreboard.enabled" : "scoreboard.disabled");
            case "layout" -> {
                if (!player.hasPermission("nexcore.display.scoreboard.layout")) { messages.send(player, "no-permission"); return true; }
                if (args.length != 2) { messages.send(player, "scoreboard.usage"); return true; }
                // The id is passed to the service as typed; a false return gives the
                // unknown-layout reply quoting that same id.
                if (service.setLayoutOverride(player, args[1])) messages.send(player, "scoreboard.layout-set", Map.of("layout", args[1]));
                else messages.send(player, "scoreboard.unknown-layout", Map.of("layout", args[1]));
            }
            // Preview needs its own permission on top of the base one, and exactly one id must
            // follow it.
            case "preview" -> {
                if (!player.hasPermission("nexcore.display.scoreboard.preview")) { messages.send(player, "no-permission"); return true; }
                if (args.length != 2) { messages.send(player, "scoreboard.usage"); return true; }
                if (service.preview(player, args[1])) messages.send(player, "scoreboard.preview", Map.of("layout", args[1]));
                else messages.send(player, "scoreboard.unknown-layout", Map.of("layout", args[1]));
            }
            default -> messages.send(player, "scoreboard.usage");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // For the first word the four subcommands are filtered by what has been typed so far.
        if (args.length == 1) return SuggestionService.filter(List.of("toggle", "layout", "preview", "reload"), args[0]);
        if (args.length == 2 && args[0].equalsIgnoreCase("preview")) return SuggestionService.filter(service.layoutIds(), args[1]);
        // Layout completion adds "auto" to the known ids; preview completion does not offer it.
        if (args.length == 2 && args[0].equalsIgnoreCase("layout")) {
            List<String> options = new ArrayList<>(service.layoutIds());
            options.add("auto");
            return SuggestionService.filter(options, args[1]);
        }
        // From the third word on there is nothing to suggest.
        return List.of();
    }
}
