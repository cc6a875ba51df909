/*
 * Routes the playtime rewards command to PlaytimeRewardsService once the sender is known to be a
 * player holding the use permission. With no arguments it opens the GUI, with exactly "claim" and
 * one id it claims, and anything else gets the usage message. Tab completion offers "claim" first
 * and then the service's milestone ids. Every branch returns true, so Bukkit never prints the
 * registered usage text itself.
 */
package vrx.nexcore.module.playtimerewards;

import java.util.List;
import java.util.Objects;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

import vrx.nexcore.command.framework.SuggestionService;
import vrx.nexcore.service.MessageService;

/** /playtimerewards opens the rewards GUI; /playtimerewards claim milestone claims one. */
public final class PlaytimeRewardsCommand implements TabExecutor {
    private final PlaytimeRewardsService service;
    private final MessageService messages;

    public PlaytimeRewardsCommand(PlaytimeRewardsService service, MessageService messages) {
        this.service = Objects.requireNonNull(service, "service");
        this.messages = Objects.requireNonNull(messages, "messages");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "playtime-rewards.player-only");
            return true;
        }
        if (!player.hasPermission("nexcore.playtimerewards.use")) {
            messages.send(player, "playtime-rewards.no-permission");
            return true;
        }
        if (args.length == 0) {
            service.open(player);
            return true;
        }
        // The subcommand word is matched case-insensitively, and the milestone id is passed on
        // exactly as typed. Checking that the id is valid is left to the service.
        if (args.length == 2 && args[0].equalsIgnoreCase("claim")) {
            service.claim(player, args[1]);
            return true;
        }
        messages.send(player, "playtime-rewards.usage");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) return SuggestionService.filter(List.of("claim"), args[0]);
        // Milestone suggestions are offered without checking the use permission.
        if (args.length == 2 && args[0].equalsIgnoreCase("claim")) return SuggestionService.filter(service.milestoneIds(), args[1]);
        return List.of();
    }
}
