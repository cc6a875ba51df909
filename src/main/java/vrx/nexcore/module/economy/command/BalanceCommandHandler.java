/*
 * Shows an economy balance: with no arguments the sending player's own, with one argument a player
 * looked up by name. selfOrNamed first rejects any other argument count, and a console sender with
 * no name. The balance is read asynchronously and the reply goes out on the main thread through
 * EconomyCommandSupport.
 */
package vrx.nexcore.module.economy.command;

import java.util.Map;
import java.util.Objects;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import vrx.nexcore.command.framework.CommandContext;
import vrx.nexcore.module.economy.EconomyService;
import vrx.nexcore.service.MessageService;

/** /balance [player]: the sender's own balance or a named player's. */
public final class BalanceCommandHandler {
    private final EconomyService economy;
    private final MessageService messages;
    private final EconomyCommandSupport support;

    public BalanceCommandHandler(EconomyService economy, MessageService messages, EconomyCommandSupport support) {
        this.economy = Objects.requireNonNull(economy, "economy");
        this.messages = Objects.requireNonNull(messages, "messages");
        this.support = Objects.requireNonNull(support, "support");
    }

    public boolean execute(CommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        if (!support.selfOrNamed(sender, args, "economy.usage-balance")) return true;
        if (args.length == 0) {
            // The cast holds because selfOrNamed lets zero arguments through only when the sender
            // is a Player.
            Player player = (Player) sender;
            support.onMainThread(sender, economy.balance(player.getUniqueId()),
                    balance -> messages.send(sender, "economy.balance-self", Map.of("balance", support.format(balance))));
            return true;
        }
        // The lookup and the read are chained: the balance query starts only after the name
        // resolves, and an unknown name gets the not-found reply instead.
        support.resolve(sender, args[0], target -> support.onMainThread(sender, economy.balance(target.uuid()),
                balance -> messages.send(sender, "economy.balance-other", Map.of("player", target.name(), "balance", support.format(balance)))));
        return true;
    }
}
