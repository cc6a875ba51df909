/*
 * Sends money from the executing player to a named player, with an optional free-text reason. The
 * amount is parsed first and the recipient resolved next. refusal then checks for self-payment and
 * against the configured minimum and maximum before EconomyService.transfer is called. On success
 * the sender sees the amount, the tax and the new balance, and the recipient is told only if
 * online at that moment.
 */
package vrx.nexcore.module.economy.command;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import vrx.nexcore.command.framework.CommandContext;
import vrx.nexcore.module.economy.EconomyService;
import vrx.nexcore.module.economy.EconomySettings;
import vrx.nexcore.service.MessageService;

/** /pay player amount [reason]: a taxed transfer from the sender to another player. */
public final class PayCommandHandler {
    private final EconomyService economy;
    private final MessageService messages;
    private final EconomyCommandSupport support;

    public PayCommandHandler(EconomyService economy, MessageService messages, EconomyCommandSupport support) {
        this.economy = Objects.requireNonNull(economy, "economy");
        this.messages = Objects.requireNonNull(messages, "messages");
        this.support = Objects.requireNonNull(support, "support");
    }

    /** The message key refusing a payment (to oneself, below the minimum or above the maximum), or null when it may go ahead. */
    public static String refusal(UUID payer, UUID payee, BigDecimal amount, BigDecimal minimum, BigDecimal maximum) {
        // The checks run in order, so a self-payment below the minimum reports pay-self. The
        // bounds are inclusive: an amount equal to the minimum or the maximum passes.
        if (payer.equals(payee)) return "economy.pay-self";
        if (amount.compareTo(minimum) < 0) return "economy.pay-minimum";
        if (amount.compareTo(maximum) > 0) return "economy.pay-maximum";
        return null;
    }

    public boolean execute(CommandContext context) {
        Player player = (Player) context.sender();
        String[] args = context.args();
        if (args.length < 2) {
            messages.send(player, "economy.usage-pay");
            return true;
        }
        BigDecimal amount = support.amount(player, args[1], false);
        if (amount == null) return true;
        // Every word after the amount joins into the reason; with only two arguments the reason is
        // empty.
        String reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length)).trim();
        support.resolve(player, args[0], target -> {
            EconomySettings settings = economy.settings();
            // Settings are read once the name has resolved, so the limits are those in force at
            // that moment.
            String refusal = refusal(player.getUniqueId(), target.uuid(), amount, settings.minimumTransfer(), settings.maximumTransfer());
            if (refusal != null) {
                messages.send(player, refusal, Map.of("minimum", support.format(settings.minimumTransfer()),
                        "maximum", support.format(settings.maximumTransfer())));
                return;
            }
            // The tax shown is worked out here from the settings, apart from the transfer call.
            BigDecimal tax = settings.calculateTax(amount);
            support.onMainThread(player, economy.transfer(player.getUniqueId(), target.uuid(), amount, reason), result -> {
                if (!result.success()) {
                    support.failure(player, result.failure(), target.name());
                    return;
                }
                messages.send(player, "economy.pay-sent", Map.of("player", target.name(), "amount", support.format(amount),
                        "tax", support.format(tax), "balance", support.format(result.senderBalance())));
                // The receiver is looked up when the result arrives; a receiver who is offline by
                // then gets no message.
                Player receiver = Bukkit.getPlayer(target.uuid());
                if (receiver != null) messages.send(receiver, "economy.pay-received", Map.of("player", player.getName(),
                        "amount", support.format(amount), "reason", reason.isEmpty() ? "-" : reason));
            });
        });
        return true;
    }
}
