/*
 * Runs the player /bank command, the /bankadmin command and their tab completion. Player
 * subcommands first check a permission and parse a positive amount, then call BankingService,
 * which returns futures. Each completion is moved back to the main server thread with the
 * scheduler before it sends messages or reads players. bankadmin resolves a target by name and
 * then opens the admin GUI, prints balances to the console, or applies give, take or set, logging
 * each change.
 */
package vrx.nexcore.module.banking;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.command.framework.SuggestionService;
import vrx.nexcore.database.repository.BankRepository;
import vrx.nexcore.module.economy.MoneyMath;
import vrx.nexcore.service.MessageService;

public final class BankingCommand implements TabExecutor {
    /**
     * History times are shown in the JVM default zone, to the minute.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());
    private final JavaPlugin plugin;
    private final BankingService service;
    private final BankingGui gui;
    private final MessageService messages;

    public BankingCommand(JavaPlugin plugin, BankingService service, BankingGui gui, MessageService messages) {
        this.plugin = plugin; this.service = service; this.gui = gui; this.messages = messages;
    }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // This is checked before the player-only test, so the console can use bankadmin.
        if (command.getName().equalsIgnoreCase("bankadmin")) return bankAdmin(sender, args);
        if (!(sender instanceof Player player)) { messages.send(sender, "banking.player-only"); return true; }
        if (!player.hasPermission("nexcore.banking.use")) { messages.send(player, "no-permission"); return true; }
        // With no arguments the player's own GUI opens; the last argument is false here and true
        // when opened from bankadmin.
        if (args.length == 0) { gui.open(player, player.getUniqueId(), player.getName(), false); return true; }
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            // When has fails it has already sent no-permission, so returning true ends the command
            // without a usage message.
            case "deposit" -> has(player, "nexcore.banking.deposit") ? movement(player, args, true) : true;
            case "withdraw" -> has(player, "nexcore.banking.withdraw") ? movement(player, args, false) : true;
            case "transfer" -> has(player, "nexcore.banking.transfer") ? transfer(player, args) : true;
            case "history" -> has(player, "nexcore.banking.history") ? history(player, player.getUniqueId(), player.getName()) : true;
            default -> { messages.send(player, "banking.usage"); yield true; }
        };
    }

    private boolean movement(Player player, String[] args, boolean deposit) {
        if (args.length != 2) { messages.send(player, deposit ? "banking.usage-deposit" : "banking.usage-withdraw"); return true; }
        BigDecimal amount = amount(player, args[1]);
        if (amount == null) return true;
        CompletableFuture<BankRepository.MovementResult> future = deposit ? service.deposit(player.getUniqueId(), amount) : service.withdraw(player.getUniqueId(), amount);
        // The callback runs on a database thread, so sending messages is moved to the main thread
        // with runTask.
        future.whenComplete((result, error) -> Bukkit.getScheduler().runTask(plugin, () -> {
            if (error != null) { messages.send(player, "banking.database-error"); return; }
            if (!result.success()) { messages.send(player, "banking.failed", Map.of("reason", result.failure())); return; }
            messages.send(player, deposit ? "banking.deposit-success" : "banking.withdraw-success",
                    Map.of("amount", service.format(amount), "wallet", service.format(result.walletBalance()), "bank", service.format(result.bankBalance())));
        }));
        return true;
    }

    private boolean transfer(Player player, String[] args) {
        if (args.length != 3) { messages.send(player, "banking.usage-transfer"); return true; }
        BigDecimal amount = amount(player, args[2]);
        if (amount == null) return true;
        service.resolvePlayer(args[1]).thenCompose(target -> {
            // A missing player becomes an envelope with a null target; the completion checks the
            // target first, so the null result is never read.
            if (target.isEmpty()) return CompletableFuture.completedFuture(new TransferEnvelope(null, null));
            // A transfer to oneself is refused here without calling the service, and its reason
            // reaches the player through the banking.failed message.
            if (target.get().uuid().equals(player.getUniqueId())) return CompletableFuture.completedFuture(new TransferEnvelope(target.get(), BankRepository.TransferResult.failure("You cannot transfer to yourself.")));
            return service.transfer(player.getUniqueId(), target.get().uuid(), amount).thenApply(r -> new TransferEnvelope(target.get(), r));
        }).whenComplete((envelope, error) -> Bukkit.getScheduler().runTask(plugin, () -> {
            // A failure at any stage, in the lookup or the transfer, shows the same database
            // error.
            if (error != null) { messages.send(player, "banking.database-error"); return; }
            if (envelope.target == null) { messages.send(player, "banking.player-not-found", Map.of("player", args[1])); return; }
            if (!envelope.result.success()) { messages.send(player, "banking.failed", Map.of("reason", envelope.result.failure())); return; }
            messages.send(player, "banking.transfer-success", Map.of("player", envelope.target.name(), "amount", service.format(amount), "fee", service.format(envelope.result.fee()), "bank", service.format(envelope.result.senderBalance())));
            // The recipient is told only if online; the sender's message already includes the fee
            // and the sender's new bank balance.
            Player targetOnline = Bukkit.getPlayer(envelope.target.uuid());
            if (targetOnline != null) messages.send(targetOnline, "banking.transfer-received", Map.of("player", player.getName(), "amount", service.format(amount)));
        }));
        return true;
    }

    /**
     * The header count is the number of entries returned, and a null description is shown as "-".
     */
    private boolean history(CommandSender sender, UUID uuid, String name) {
        service.history(uuid).whenComplete((entries, error) -> Bukkit.getScheduler().runTask(plugin, () -> {
            if (error != null) { messages.send(sender, "banking.database-error"); return; }
            messages.send(sender, "banking.history-header", Map.of("player", name, "count", String.valueOf(entries.size())));
            for (BankRepository.HistoryEntry entry : entries) messages.send(sender, "banking.history-entry", Map.of(
                    "time", TIME.format(Instant.ofEpochMilli(entry.createdAt())), "type", entry.type(), "amount", service.format(entry.amount()),
                    "balance", service.format(entry.balanceAfter()), "description", entry.description() == null ? "-" : entry.description()));
        }));
        return true;
    }

    private boolean bankAdmin(CommandSender sender, String[] args) {
        if (!sender.hasPermission("nexcore.banking.admin")) { messages.send(sender, "no-permission"); return true; }
        if (args.length < 1) { messages.send(sender, "banking.usage-admin"); return true; }
        String requestedName = args[0];
        service.resolvePlayer(requestedName).whenComplete((target, error) -> Bukkit.getScheduler().runTask(plugin, () -> {
            if (error != null) { messages.send(sender, "banking.database-error"); return; }
            if (target.isEmpty()) { messages.send(sender, "banking.player-not-found", Map.of("player", requestedName)); return; }
            // With only a name, a player sender gets the GUI in admin mode, while the console gets
            // a one-line summary of wallet and bank through sendConsole.
            if (args.length == 1) {
                if (sender instanceof Player player) gui.open(player, target.get().uuid(), target.get().name(), true);
                else service.account(target.get().uuid()).whenComplete((account, accountError) -> Bukkit.getScheduler().runTask(plugin, () -> {
                    if (accountError != null) messages.sendConsole("banking.database-error");
                    else messages.sendConsole("banking.admin-console", Map.of("player", target.get().name(), "wallet", service.format(account.walletBalance()), "bank", service.format(account.bankBalance())));
                }));
                return;
            }
            // Exactly three arguments are needed, and the action must be give, take or set in any
            // case.
            if (args.length != 3 || (!args[1].equalsIgnoreCase("give") && !args[1].equalsIgnoreCase("take") && !args[1].equalsIgnoreCase("set"))) { messages.send(sender, "banking.usage-admin"); return; }
            BigDecimal value;
            // Unlike player amounts, zero is accepted here; a negative value throws so that it
            // falls into the same invalid-amount message as a parse failure.
            try { value = MoneyMath.parse(args[2]); if (value.signum() < 0) throw new IllegalArgumentException(); }
            catch (RuntimeException invalid) { messages.send(sender, "banking.invalid-amount", Map.of("amount", args[2])); return; }
            // The console has no UUID, so it passes null as the actor.
            UUID actor = sender instanceof Player p ? p.getUniqueId() : null;
            String action = args[1].toLowerCase(Locale.ROOT);
            CompletableFuture<BankRepository.AdminResult> future = switch (action) {
                case "give" -> service.adminAdd(target.get().uuid(), value, actor, "Admin command give");
                // Take is an add of the negated value, so "take 25" calls adminAdd with -25.
                case "take" -> service.adminAdd(target.get().uuid(), value.negate(), actor, "Admin command take");
                // Only "set" can reach this branch because of the check above.
                default -> service.adminSet(target.get().uuid(), value, actor, "Admin command set");
            };
            future.whenComplete((result, adminError) -> Bukkit.getScheduler().runTask(plugin, () -> {
                if (adminError != null) { messages.send(sender, "banking.database-error"); return; }
                if (!result.success()) { messages.send(sender, "banking.failed", Map.of("reason", result.failure())); return; }
                messages.send(sender, "banking.admin-success", Map.of("player", target.get().name(), "bank", service.format(result.balance())));
                // Each successful admin change is logged with the actor name, action, amount and
                // resulting balance.
                plugin.getLogger().info("Bank admin: " + sender.getName() + " " + action + " " + target.get().name() + " amount=" + value.toPlainString() + " balance=" + result.balance().toPlainString());
            }));
        }));
        return true;
    }

    private boolean has(Player player, String permission) { if (player.hasPermission(permission)) return true; messages.send(player, "no-permission"); return false; }
    /**
     * Amounts must be above zero; for example "0" or a parse failure sends invalid-amount and
     * returns null, and every caller stops when it sees null.
     */
    private BigDecimal amount(Player player, String raw) { try { BigDecimal parsed = MoneyMath.parse(raw); if (parsed.signum() <= 0) throw new IllegalArgumentException(); return parsed; } catch (RuntimeException ex) { messages.send(player, "banking.invalid-amount", Map.of("amount", raw)); return null; } }

    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (command.getName().equalsIgnoreCase("bankadmin")) {
            // The first bankadmin argument is completed from the service's cached player names,
            // not only from online players.
            if (args.length == 1) return SuggestionService.filter(service.cachedPlayerNames(), args[0]);
            if (args.length == 2) return SuggestionService.filter(List.of("give", "take", "set"), args[1]);
            return List.of();
        }
        if (args.length == 1) return SuggestionService.filter(List.of("deposit", "withdraw", "transfer", "history"), args[0]);
        // Only transfer completes a second argument, using the names of online players.
        if (args.length == 2 && args[0].equalsIgnoreCase("transfer")) return SuggestionService.onlinePlayers(args[1]);
        return List.of();
    }
    /**
     * Carries the resolved target and the transfer result from the async chain to the main-thread
     * callback; the target is null when the name did not resolve.
     */
    private record TransferEnvelope(BankingService.PlayerIdentity target, BankRepository.TransferResult result) { }
}
