/*
 * Handles the rules command: with no arguments it opens the viewer, "accept" records acceptance
 * and "edit" opens the editor. Each branch is player-only with its own permission, and any other
 * input prints the usage message. Tab completion offers only the subcommands the sender may use.
 */
package vrx.nexcore.module.rules;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

import vrx.nexcore.service.MessageService;

public final class RulesCommand implements TabExecutor {

    private final RulesService service;
    private final MessageService messages;

    public RulesCommand(RulesService service, MessageService messages) {
        this.service = service;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare command needs the view permission; the player-only check comes before the
        // permission check.
        if (args.length == 0) {
            if (!(sender instanceof Player p)) {
                messages.send(sender, "rules.player-only");
                return true;
            }
            if (!sender.hasPermission("nexcore.rules.view")) {
                messages.send(sender, "rules.no-permission");
                return true;
            }
            service.open(p);
            return true;
        }
        // Subcommands match case-insensitively and only with exactly one argument, so "accept now"
        // falls through to the usage message.
        if (args.length == 1 && args[0].equalsIgnoreCase("accept")) {
            if (!(sender instanceof Player p)) {
                messages.send(sender, "rules.player-only");
                return true;
            }
            if (!sender.hasPermission("nexcore.rules.accept")) {
                messages.send(sender, "rules.no-permission");
                return true;
            }
            service.accept(p);
            return true;
        }
        if (args.length == 1 && args[0].equalsIgnoreCase("edit")) {
            if (!(sender instanceof Player p)) {
                messages.send(sender, "rules.player-only");
                return true;
            }
            if (!sender.hasPermission("nexcore.rules.admin")) {
                messages.send(sender, "rules.no-permission");
                return true;
            }
            service.openEditor(p);
            return true;
        }
        messages.send(sender, "rules.usage");
        // Returning true in every branch keeps Bukkit from also printing the usage text from the
        // plugin description.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed; deeper positions get an empty list.
        if (args.length != 1) return List.of();
        List<String> out = new ArrayList<>();
        if (sender.hasPermission("nexcore.rules.accept")) out.add("accept");
        if (sender.hasPermission("nexcore.rules.admin")) out.add("edit");
        // Filters by lower-cased prefix, so "Ac" suggests "accept" when the sender has that
        // permission.
        String q = args[0].toLowerCase();
        return out.stream().filter(v -> v.startsWith(q)).toList();
    }
}
