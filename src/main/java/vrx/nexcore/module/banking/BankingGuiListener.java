/*
 * Drives the bank GUI. Every click or drag while its holder is on top is cancelled. Top-inventory
 * clicks on the deposit or withdraw slot either move the wallet or bank figure stored in the
 * holder, or, in an admin view, give or take the configured quick amount for the viewed owner.
 * Each action runs through whenDone, which allows one call per player at a time and handles the
 * result on the main thread with a reply and a reopened GUI.
 */
package vrx.nexcore.module.banking;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.database.repository.BankRepository;
import vrx.nexcore.service.MessageService;

/** Cancels changes to the bank GUI and runs its deposit, withdraw and admin give/take buttons. */
public final class BankingGuiListener implements Listener {
    private final JavaPlugin plugin;
    private final BankingService service;
    private final BankingGui gui;
    private final MessageService messages;
    /**
     * Holds the players whose bank call is still running; their clicks are dropped until it
     * finishes.
     */
    private final Set<UUID> busy = ConcurrentHashMap.newKeySet();

    public BankingGuiListener(JavaPlugin plugin, BankingService service, BankingGui gui, MessageService messages) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.service = Objects.requireNonNull(service, "service");
        this.gui = Objects.requireNonNull(gui, "gui");
        this.messages = Objects.requireNonNull(messages, "messages");
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof BankingGui.Holder holder)) return;
        event.setCancelled(true);
        // A click by a non-player, or in the bottom inventory, stays cancelled and does nothing
        // else.
        if (!(event.getWhoClicked() instanceof Player player) || event.getClickedInventory() != event.getView().getTopInventory()) return;
        switch (event.getRawSlot()) {
            // In an admin view the deposit slot gives and the withdraw slot takes; otherwise the
            // slots move money for the clicking player.
            case BankingGui.DEPOSIT_SLOT -> { if (holder.admin()) adminChange(player, holder, true); else move(player, holder, true); }
            case BankingGui.WITHDRAW_SLOT -> { if (holder.admin()) adminChange(player, holder, false); else move(player, holder, false); }
            case BankingGui.CLOSE_SLOT -> player.closeInventory();
            default -> { }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof BankingGui.Holder) event.setCancelled(true);
    }

    private void move(Player player, BankingGui.Holder holder, boolean deposit) {
        if (!permitted(player, deposit ? "nexcore.banking.deposit" : "nexcore.banking.withdraw")) return;
        // A deposit moves the holder's wallet figure and a withdraw moves its bank figure. With
        // wallet 250 and bank 0, deposit sends 250 while withdraw is refused as an invalid amount
        // of 0.
        BigDecimal amount = deposit ? holder.wallet() : holder.bank();
        if (amount.signum() <= 0) {
            messages.send(player, "banking.invalid-amount", Map.of("amount", service.format(amount)));
            return;
        }
        UUID owner = player.getUniqueId();
        // The call is wrapped in a Supplier so it starts only inside whenDone, after the busy
        // check passes.
        Supplier<CompletableFuture<BankRepository.MovementResult>> movement = deposit
                ? () -> service.deposit(owner, amount) : () -> service.withdraw(owner, amount);
        whenDone(player, movement, result -> {
            if (!result.success()) {
                messages.send(player, "banking.failed", Map.of("reason", result.failure()));
                return;
            }
            messages.send(player, deposit ? "banking.deposit-success" : "banking.withdraw-success", Map.of("amount", service.format(amount),
                    "wallet", service.format(result.walletBalance()), "bank", service.format(result.bankBalance())));
            // After a successful move the player's own non-admin view is reopened.
            gui.open(player, owner, player.getName(), false);
        });
    }

    private void adminChange(Player player, BankingGui.Holder holder, boolean give) {
        if (!permitted(player, "nexcore.banking.admin")) return;
        BigDecimal amount = service.settings().adminQuickAmount();
        String action = give ? "give" : "take";
        // Take passes the negated quick amount (100 becomes -100), together with the acting
        // admin's UUID and a note naming the action.
        whenDone(player, () -> service.adminAdd(holder.owner(), give ? amount : amount.negate(), player.getUniqueId(), "Admin GUI " + action), result -> {
            if (!result.success()) {
                messages.send(player, "banking.failed", Map.of("reason", result.failure()));
                return;
            }
            messages.send(player, "banking.admin-success", Map.of("player", holder.ownerName(), "bank", service.format(result.balance())));
            // Each successful admin change is written to the server log with actor, target, amount
            // and new balance.
            plugin.getLogger().info("Bank admin: " + player.getName() + " " + action + " " + holder.ownerName()
                    + " amount=" + amount.toPlainString() + " balance=" + result.balance().toPlainString());
            gui.open(player, holder.owner(), holder.ownerName(), true);
        });
    }

    private <T> void whenDone(Player player, Supplier<CompletableFuture<T>> operation, Consumer<T> action) {
        // add returns false while a call is in flight, so a repeated click is ignored without a
        // message.
        if (!busy.add(player.getUniqueId())) return;
        CompletableFuture<T> future;
        try {
            future = operation.get();
        } catch (RuntimeException invalid) {
            // A synchronous exception becomes a failed future, so the busy mark is still cleared
            // and the player gets the database error reply.
            future = CompletableFuture.failedFuture(invalid);
        }
        // Completion may happen off the main thread; runTask moves the player and GUI handling
        // back onto it.
        future.whenComplete((result, error) -> Bukkit.getScheduler().runTask(plugin, () -> {
            // The mark is removed before the online check, so a player who left is not kept busy.
            busy.remove(player.getUniqueId());
            if (!player.isOnline()) return;
            // Any exception shows the generic database error; refusals the service reports come
            // through result.success() instead.
            if (error != null) messages.send(player, "banking.database-error");
            else action.accept(result);
        }));
    }

    private boolean permitted(Player player, String permission) {
        if (player.hasPermission(permission)) return true;
        messages.send(player, "no-permission");
        return false;
    }
}
