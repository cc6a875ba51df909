/*
 * Gathers the steps the economy command handlers share. Amounts are parsed and checked by sign,
 * with an invalid-amount reply when they fail. Player names are resolved through EconomyService.
 * Each asynchronous result goes back through DatabaseManager.onMainThread before its callback or
 * error reply runs. Failure codes from repository results become message keys, and unknown codes
 * fall back to economy.failed.
 */
package vrx.nexcore.module.economy.command;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.module.economy.EconomyService;
import vrx.nexcore.module.economy.MoneyMath;
import vrx.nexcore.service.MessageService;

/** Shared amount parsing, player lookup, main-thread hand-off and failure replies of the economy commands. */
public final class EconomyCommandSupport {
    private final DatabaseManager database;
    private final EconomyService economy;
    private final MessageService messages;

    public EconomyCommandSupport(DatabaseManager database, EconomyService economy, MessageService messages) {
        this.database = Objects.requireNonNull(database, "database");
        this.economy = Objects.requireNonNull(economy, "economy");
        this.messages = Objects.requireNonNull(messages, "messages");
    }

    /** Parses a money amount through MoneyMath; null when it is not a number, out of range, negative, or zero unless allowed. */
    public static BigDecimal parseAmount(String raw, boolean allowZero) {
        try {
            BigDecimal value = MoneyMath.parse(raw);
            // Example: "0" returns null unless allowZero is set, and "-5" always returns null;
            // parse errors are caught below as RuntimeException.
            return value.signum() > 0 || (allowZero && value.signum() == 0) ? value : null;
        } catch (RuntimeException invalid) {
            return null;
        }
    }

    /** The message key for a repository failure code. */
    public static String failureKey(String failure) {
        // A null code is switched on as the empty string, which matches no case and gives
        // economy.failed.
        return switch (failure == null ? "" : failure) {
            case "insufficient-funds" -> "economy.insufficient-funds";
            case "max-balance" -> "economy.max-balance";
            case "receiver-max-balance" -> "economy.receiver-max-balance";
            default -> "economy.failed";
        };
    }

    /** True when the arguments name one player or, from a player, none; otherwise sends the usage reply and returns false. */
    public boolean selfOrNamed(CommandSender sender, String[] args, String usageKey) {
        // Accepts exactly one argument from any sender, or none from a player; two or more
        // arguments always fail.
        if (args.length == 1 || (args.length == 0 && sender instanceof Player)) return true;
        messages.send(sender, usageKey);
        return false;
    }

    public BigDecimal amount(CommandSender sender, String raw, boolean allowZero) {
        BigDecimal value = parseAmount(raw, allowZero);
        if (value == null) messages.send(sender, "economy.invalid-amount", Map.of("amount", raw));
        return value;
    }

    /**
     * The action runs only for a player that was found, and only on the main thread; a missing
     * name or a lookup error gets a reply instead.
     */
    public void resolve(CommandSender sender, String name, Consumer<EconomyService.PlayerIdentity> action) {
        onMainThread(sender, economy.resolvePlayer(name), found -> {
            if (found.isEmpty()) messages.send(sender, "economy.player-not-found", Map.of("player", name));
            else action.accept(found.get());
        });
    }

    public <T> void onMainThread(CommandSender sender, CompletableFuture<T> future, Consumer<T> action) {
        // whenComplete fires on whichever thread completed the future, so the reply is rescheduled
        // onto the main thread before any message is sent.
        future.whenComplete((result, error) -> database.onMainThread(() -> {
            if (error != null) messages.send(sender, "economy.database-error");
            else action.accept(result);
        }));
    }

    public void failure(CommandSender sender, String failure, String player) {
        // A null code is reported with the reason "unknown", since Map.of rejects null values.
        messages.send(sender, failureKey(failure), Map.of("player", player, "reason", failure == null ? "unknown" : failure));
    }

    public String format(BigDecimal value) {
        return economy.format(value);
    }
}
