/*
 * Runs the administrative /eco subcommands. give, take and set change a player's balance by a
 * parsed amount, and reset clears it once the word confirm is given. Each change passes
 * EconomyService the acting player's UUID (null from the console) and a reason naming the
 * subcommand and the sender. The target name is resolved first, and the service call returns a
 * future. On the main thread, reply then reports success with the new balance, or turns the
 * failure code into a message.
 */
package vrx.nexcore.module.economy.command;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import vrx.nexcore.command.framework.CommandContext;
import vrx.nexcore.database.repository.EconomyRepository;
import vrx.nexcore.module.economy.EconomyService;
import vrx.nexcore.service.MessageService;

/** /eco give|take|set player amount and /eco reset player confirm. */
public final class EcoAdminCommandHandler {
    private final EconomyService economy;
    private final MessageService messages;
    private final EconomyCommandSupport support;

    public EcoAdminCommandHandler(EconomyService economy, MessageService messages, EconomyCommandSupport support) {
        this.economy = Objects.requireNonNull(economy, "economy");
        this.messages = Objects.requireNonNull(messages, "messages");
        this.support = Objects.requireNonNull(support, "support");
    }

    public boolean execute(CommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        // No arguments give an empty action, which falls through to the usage reply.
        String action = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        UUID actor = sender instanceof Player player ? player.getUniqueId() : null;
        String reason = "/eco " + action + " by " + sender.getName();
        // Reset takes "reset <player>" or "reset <player> confirm"; any other count falls to the
        // usage check below.
        if (action.equals("reset") && (args.length == 2 || args.length == 3)) {
            // Unless the third word is "confirm" in any case, nothing changes and the sender is
            // asked to repeat the command with it.
            if (args.length == 2 || !args[2].equalsIgnoreCase("confirm")) {
                messages.send(sender, "economy.eco-reset-confirm", Map.of("player", args[1]));
                return true;
            }
            support.resolve(sender, args[1], target -> reply(sender, action, target, null, economy.reset(target.uuid(), actor, reason)));
            return true;
        }
        if (args.length != 3 || !(action.equals("give") || action.equals("take") || action.equals("set"))) {
            messages.send(sender, "economy.usage-eco");
            return true;
        }
        // Zero is accepted only for set; give and take need a positive amount. An invalid amount
        // has already had its reply, hence the bare return.
        BigDecimal amount = support.amount(sender, args[2], action.equals("set"));
        if (amount == null) return true;
        // Set is capped at the configured maximum balance before any lookup is made; give and take
        // are not checked here.
        if (action.equals("set") && amount.compareTo(economy.settings().maxBalance()) > 0) {
            messages.send(sender, "economy.max-balance", Map.of("player", args[1]));
            return true;
        }
        // The action can only be give, take or set at this point, so the default branch means set.
        support.resolve(sender, args[1], target -> reply(sender, action, target, amount, switch (action) {
            case "give" -> economy.give(target.uuid(), amount, actor, reason);
            case "take" -> economy.take(target.uuid(), amount, actor, reason);
            default -> economy.set(target.uuid(), amount, actor, reason);
        }));
        return true;
    }

    private void reply(CommandSender sender, String action, EconomyService.PlayerIdentity target, BigDecimal amount,
                       CompletableFuture<EconomyRepository.MutationResult> future) {
        support.onMainThread(sender, future, result -> {
            if (!result.success()) {
                support.failure(sender, result.failure(), target.name());
                return;
            }
            // The message key is built from the action, e.g. economy.eco-give. Reset passes a null
            // amount, which is shown as "-".
            messages.send(sender, "economy.eco-" + action, Map.of("player", target.name(),
                    "amount", amount == null ? "-" : support.format(amount), "balance", support.format(result.balanceAfter())));
        });
    }
}
