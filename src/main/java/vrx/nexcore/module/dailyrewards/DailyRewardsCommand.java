/*
 * Handles /daily for players only. After the permission check, no arguments opens the reward
 * calendar, a single claim argument claims today's reward, and anything else sends the usage
 * message.
 */
package vrx.nexcore.module.dailyrewards;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

import vrx.nexcore.service.MessageService;

public final class DailyRewardsCommand implements TabExecutor {
    private final DailyRewardsService service;
    private final MessageService messages;

    public DailyRewardsCommand(DailyRewardsService service, MessageService messages) {
        this.service = service;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "daily-rewards.player-only");
            // Every branch returns true so the server never prints the registered usage itself;
            // usage goes through the message service instead.
            return true;
        }
        if (!player.hasPermission("nexcore.dailyrewards.use")) {
            messages.send(player, "daily-rewards.no-permission");
            return true;
        }
        if (args.length == 0) {
            service.open(player);
            return true;
        }
        if (args.length == 1 && args[0].equalsIgnoreCase("claim")) {
            service.claim(player);
            return true;
        }
        messages.send(player, "daily-rewards.usage");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument completes. An empty argument matches because every string starts
        // with the empty string, so pressing tab at once offers claim.
        return args.length == 1 && "claim".startsWith(args[0].toLowerCase()) ? List.of("claim") : List.of();
    }
}
