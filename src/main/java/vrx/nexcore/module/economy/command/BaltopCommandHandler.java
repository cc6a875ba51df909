/*
 * Lists the accounts with the highest balances, asking the economy repository for at most the
 * configured baltop limit. The result is handed to show on the main thread, and a database error
 * gets the generic error reply from EconomyCommandSupport instead. show prints a header with the
 * entry count and then one numbered line per entry, in the order the repository returned them.
 */
package vrx.nexcore.module.economy.command;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.command.CommandSender;

import vrx.nexcore.command.framework.CommandContext;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.repository.EconomyRepository;
import vrx.nexcore.module.economy.EconomyService;
import vrx.nexcore.service.MessageService;

/** /baltop: the richest accounts, up to the configured limit. */
public final class BaltopCommandHandler {
    private final DatabaseManager database;
    private final EconomyService economy;
    private final MessageService messages;
    private final EconomyCommandSupport support;

    public BaltopCommandHandler(DatabaseManager database, EconomyService economy, MessageService messages, EconomyCommandSupport support) {
        this.database = Objects.requireNonNull(database, "database");
        this.economy = Objects.requireNonNull(economy, "economy");
        this.messages = Objects.requireNonNull(messages, "messages");
        this.support = Objects.requireNonNull(support, "support");
    }

    public boolean execute(CommandContext context) {
        CommandSender sender = context.sender();
        // Any arguments are ignored; the limit is read from the current economy settings on each
        // call.
        support.onMainThread(sender, database.economy().topBalances(economy.settings().baltopLimit()), entries -> show(sender, entries));
        return true;
    }

    private void show(CommandSender sender, List<EconomyRepository.BalanceEntry> entries) {
        if (entries.isEmpty()) {
            messages.send(sender, "economy.baltop-empty");
            return;
        }
        messages.send(sender, "economy.baltop-header", Map.of("count", String.valueOf(entries.size())));
        // Ranks count from 1 in list order; for example, three entries become ranks 1, 2 and 3.
        int rank = 1;
        for (EconomyRepository.BalanceEntry entry : entries) {
            // An account with no stored name is shown by its UUID string.
            messages.send(sender, "economy.baltop-entry", Map.of("rank", String.valueOf(rank++),
                    "player", entry.name() == null ? entry.uuid().toString() : entry.name(), "balance", support.format(entry.balance())));
        }
    }
}
