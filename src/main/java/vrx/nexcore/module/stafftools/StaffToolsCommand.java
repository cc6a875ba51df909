/*
 * One executor serves /staffmode, /vanish, /invsee and /enderchest, branching on the lowercased
 * command name. The permission nexcore.stafftools.<name> is checked before the sender must be a
 * player. staffmode and vanish toggle through StaffModeService and report the new state. The
 * remaining commands need exactly one player name and open that player's inventory or ender chest.
 * Tab completion offers online names only for those two.
 */
package vrx.nexcore.module.stafftools;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

import vrx.nexcore.command.framework.SuggestionService;
import vrx.nexcore.service.MessageService;

/** /staffmode, /vanish, /invsee and /enderchest. */
public final class StaffToolsCommand implements TabExecutor {
    private final StaffModeService service;
    private final MessageService messages;

    public StaffToolsCommand(StaffModeService service, MessageService messages) {
        this.service = Objects.requireNonNull(service, "service");
        this.messages = Objects.requireNonNull(messages, "messages");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        // Permission comes first, so a sender without it gets no-permission even from the console.
        if (!sender.hasPermission("nexcore.stafftools." + name)) {
            messages.send(sender, "no-permission");
            return true;
        }
        if (!(sender instanceof Player player)) {
            messages.send(sender, "staff-tools.player-only");
            return true;
        }
        switch (name) {
            case "staffmode" -> messages.sendPlayer(player, service.toggle(player) ? "staff-tools.enabled" : "staff-tools.disabled");
            case "vanish" -> messages.sendPlayer(player, service.toggleVanish(player) ? "staff-tools.vanish-enabled" : "staff-tools.vanish-disabled");
            // Covers invsee and enderchest; any name other than invsee opens the ender chest.
            default -> {
                if (args.length != 1) {
                    messages.send(sender, "staff-tools.usage", Map.of("usage", command.getUsage()));
                    return true;
                }
                // Needs the full player name; a partial name does not match.
                Player target = Bukkit.getPlayerExact(args[0]);
                if (target == null) messages.send(sender, "staff-tools.player-not-found", Map.of("player", args[0]));
                else player.openInventory(name.equals("invsee") ? target.getInventory() : target.getEnderChest());
            }
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        boolean targeted = name.equals("invsee") || name.equals("enderchest");
        // Suggests only for the first argument and only to senders holding that command's
        // permission.
        return targeted && args.length == 1 && sender.hasPermission("nexcore.stafftools." + name) ? SuggestionService.onlinePlayers(args[0]) : List.of();
    }
}
