/*
 * Shows recent ledger entries for the sending player or a named player, up to the configured
 * history limit. A player needs nexcore.economy.history.others to look at someone else; the
 * console may look up anyone. The history query runs asynchronously. show then prints a header and
 * one line per entry on the main thread, with each amount turned into the signed change for the
 * viewed player.
 */
package vrx.nexcore.module.economy.command;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import vrx.nexcore.command.framework.CommandContext;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.EconomyTransactionDto;
import vrx.nexcore.module.economy.EconomyService;
import vrx.nexcore.service.MessageService;

/** /moneyhistory [player]: the latest ledger entries of the sender or a named player. */
public final class MoneyHistoryCommandHandler {
    /**
     * Times are shown to the minute in the server's default time zone.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());
    private final DatabaseManager database;
    private final EconomyService economy;
    private final MessageService messages;
    private final EconomyCommandSupport support;

    public MoneyHistoryCommandHandler(DatabaseManager database, EconomyService economy, MessageService messages, EconomyCommandSupport support) {
        this.database = Objects.requireNonNull(database, "database");
        this.economy = Objects.requireNonNull(economy, "economy");
        this.messages = Objects.requireNonNull(messages, "messages");
        this.support = Objects.requireNonNull(support, "support");
    }

    public boolean execute(CommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        if (!support.selfOrNamed(sender, args, "economy.usage-history")) return true;
        if (args.length == 0) {
            Player player = (Player) sender;
            // Looking at one's own history builds the identity straight from the player, skipping
            // the name lookup.
            show(sender, new EconomyService.PlayerIdentity(player.getUniqueId(), player.getName()));
            return true;
        }
        // Naming oneself, in any letter case, needs no extra permission.
        if (sender instanceof Player player && !player.getName().equalsIgnoreCase(args[0])
                && !player.hasPermission("nexcore.economy.history.others")) {
            messages.send(sender, "no-permission");
            return true;
        }
        support.resolve(sender, args[0], target -> show(sender, target));
        return true;
    }

    private void show(CommandSender sender, EconomyService.PlayerIdentity target) {
        support.onMainThread(sender, database.economy().history(target.uuid(), economy.settings().historyLimit()), entries -> {
            if (entries.isEmpty()) {
                messages.send(sender, "economy.history-empty", Map.of("player", target.name()));
                return;
            }
            messages.send(sender, "economy.history-header", Map.of("player", target.name(), "count", String.valueOf(entries.size())));
            for (EconomyTransactionDto entry : entries) {
                // A transfer sent by the viewed player shows the amount plus tax, negated: an
                // amount of 100 with tax 5 shows as -105. Every other entry, received transfers
                // included, shows the stored amount unchanged.
                BigDecimal change = "TRANSFER".equals(entry.type()) && target.uuid().equals(entry.senderUuid())
                        ? (entry.tax() == null ? entry.amount() : entry.amount().add(entry.tax())).negate() : entry.amount();
                // A null or blank reason is shown as "-".
                messages.send(sender, "economy.history-entry", Map.of("time", TIME.format(Instant.ofEpochMilli(entry.createdAt())),
                        "type", entry.type(), "amount", support.format(change),
                        "reason", entry.reason() == null || entry.reason().isBlank() ? "-" : entry.reason()));
            }
        });
    }
}
