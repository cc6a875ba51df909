/*
 * Serves the six economy commands through one executor. The constructor builds a shared support
 * object and one handler per command. It registers each handler under its command name with a
 * permission node, and for four of them a tab completer. onCommand refuses every command while the
 * database is disconnected; otherwise it passes the lowercased command name and the arguments to
 * the router. Tab completion goes to the router without that check.
 */
package vrx.nexcore.module.economy;

import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;

import vrx.nexcore.command.framework.CommandRoute;
import vrx.nexcore.command.framework.CommandRouter;
import vrx.nexcore.command.framework.CommandSuggestions;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.module.economy.command.BalanceCommandHandler;
import vrx.nexcore.module.economy.command.BaltopCommandHandler;
import vrx.nexcore.module.economy.command.EcoAdminCommandHandler;
import vrx.nexcore.module.economy.command.EconomyAdminGuiCommandHandler;
import vrx.nexcore.module.economy.command.EconomyCommandSupport;
import vrx.nexcore.module.economy.command.MoneyHistoryCommandHandler;
import vrx.nexcore.module.economy.command.PayCommandHandler;
import vrx.nexcore.service.MessageService;

public final class EconomyCommand implements TabExecutor {
    private final DatabaseManager database;
    private final MessageService messages;
    private final CommandRouter router;

    public EconomyCommand(DatabaseManager database, EconomyService economy, MessageService messages,
                          BooleanSupplier vaultEnabled, EconomyAdminGui adminGui) {
        this.database = database;
        this.messages = messages;
        // This single support instance goes to five of the handlers; the GUI handler gets only the
        // GUI and the message service.
        EconomyCommandSupport support = new EconomyCommandSupport(database, economy, messages);
        BalanceCommandHandler balance = new BalanceCommandHandler(economy, messages, support);
        PayCommandHandler pay = new PayCommandHandler(economy, messages, support);
        BaltopCommandHandler baltop = new BaltopCommandHandler(database, economy, messages, support);
        EcoAdminCommandHandler eco = new EcoAdminCommandHandler(economy, messages, support);
        MoneyHistoryCommandHandler history = new MoneyHistoryCommandHandler(database, economy, messages, support);
        EconomyAdminGuiCommandHandler adminGuiHandler = new EconomyAdminGuiCommandHandler(adminGui, messages);
        // The router receives the message keys it reports with; pay is the only route built with
        // its boolean flag set to true, and every other route passes false.
        router = new CommandRouter(messages, "no-permission", "economy.player-only")
            .register("balance", new CommandRoute("nexcore.economy.balance", false, balance::execute,
                context -> context.args().length == 1 ? CommandSuggestions.onlinePlayers(context.args()[0]) : List.of()))
            .register("pay", new CommandRoute("nexcore.economy.pay", true, pay::execute,
                context -> context.args().length == 1 ? CommandSuggestions.onlinePlayers(context.args()[0]) : List.of()))
            .register("baltop", new CommandRoute("nexcore.economy.baltop", false, baltop::execute))
            .register("eco", new CommandRoute("nexcore.economy.admin", false, eco::execute, context -> {
                // Suggestions depend on the argument position: the first gets the four subcommands
                // and the second gets online player names. The third gets only confirm, and only
                // after reset, so /eco reset Steve c filters confirm against c, while /eco give
                // Steve 5 returns an empty list.
                String[] args = context.args();
                if (args.length == 1) return CommandSuggestions.filter(List.of("give", "take", "set", "reset"), args[0]);
                if (args.length == 2) return CommandSuggestions.onlinePlayers(args[1]);
                if (args.length == 3 && args[0].equalsIgnoreCase("reset")) return CommandSuggestions.filter(List.of("confirm"), args[2]);
                return List.of();
            }))
            .register("moneyhistory", new CommandRoute("nexcore.economy.history", false, history::execute,
                context -> context.args().length == 1 ? CommandSuggestions.onlinePlayers(context.args()[0]) : List.of()))
            .register("economyadmin", new CommandRoute("nexcore.economy.admin.gui", false, adminGuiHandler::execute));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true after the error message stops Bukkit from also printing the command's
        // usage text, which it does when an executor returns false.
        if (!database.isConnected()) {
            messages.send(sender, "economy.database-error");
            return true;
        }
        // Routing uses the registered command name, not the typed label, so an alias such as bal
        // still reaches the balance route.
        return router.execute(command.getName().toLowerCase(Locale.ROOT), sender, label, args);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Completion is not gated on the database, so player and subcommand suggestions still
        // appear while it is disconnected.
        return router.complete(command.getName().toLowerCase(Locale.ROOT), sender, alias, args);
    }
}
