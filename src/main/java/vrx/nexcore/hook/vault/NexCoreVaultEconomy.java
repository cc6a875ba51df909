/*
 * Implements Vault's Economy interface by forwarding to whatever EconomyService the adapter
 * currently returns, re-reading it on every call. While no service is attached, the provider
 * reports itself disabled and returns neutral values. Every player and world overload collapses
 * onto four private helpers. Each helper resolves the Vault argument, a name or an OfflinePlayer,
 * to a UUID through the service, then reads cached account data or calls the service's Vault
 * deposit and withdraw methods. Bank operations are not provided and report NOT_IMPLEMENTED.
 */
package vrx.nexcore.hook.vault;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;

import vrx.nexcore.module.economy.EconomyService;
import vrx.nexcore.module.economy.MoneyMath;

/** Vault economy provider answering from the EconomyService attached to its VaultEconomyAdapter. */
final class NexCoreVaultEconomy implements Economy {
    /**
     * mutate returns this failure message when no service is attached. NO_BANKS is the message
     * every bank call returns.
     */
    private static final String NOT_ENABLED = "NexCore economy is not enabled.";
    private static final String NO_BANKS = "NexCore does not provide Vault banks.";

    private final VaultEconomyAdapter adapter;

    NexCoreVaultEconomy(VaultEconomyAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Follows the adapter: this returns false whenever the adapter has no EconomyService attached.
     */
    @Override public boolean isEnabled() { return adapter.economy() != null; }
    @Override public String getName() { return "NexCore"; }
    @Override public boolean hasBankSupport() { return false; }
    /**
     * Tells Vault callers how many decimal digits to keep, using the economy's storage scale.
     */
    @Override public int fractionalDigits() { return MoneyMath.STORAGE_SCALE; }

    /**
     * NaN, infinities or a missing service fall back to Double's own text, because
     * BigDecimal.valueOf throws NumberFormatException on non-finite values.
     */
    @Override
    public String format(double amount) {
        EconomyService service = adapter.economy();
        return service == null || !Double.isFinite(amount) ? String.valueOf(amount) : service.format(BigDecimal.valueOf(amount));
    }

    /**
     * Both currency names are empty strings when no service is attached.
     */
    @Override public String currencyNamePlural() { EconomyService s = adapter.economy(); return s == null ? "" : s.settings().currencyPlural(); }
    @Override public String currencyNameSingular() { EconomyService s = adapter.economy(); return s == null ? "" : s.settings().currencySingular(); }

    /**
     * The Object cast routes each overload to the private helper, which hands the raw name or
     * OfflinePlayer to resolveVaultIdentity.
     */
    @Override public boolean hasAccount(String player) { return hasAccount((Object) player); }
    @Override public boolean hasAccount(OfflinePlayer player) { return hasAccount((Object) player); }
    /**
     * World-scoped overloads ignore the world argument, so every world sees the same account and
     * balance.
     */
    @Override public boolean hasAccount(String player, String world) { return hasAccount((Object) player); }
    @Override public boolean hasAccount(OfflinePlayer player, String world) { return hasAccount((Object) player); }
    @Override public double getBalance(String player) { return balance(player); }
    @Override public double getBalance(OfflinePlayer player) { return balance(player); }
    @Override public double getBalance(String player, String world) { return balance(player); }
    @Override public double getBalance(OfflinePlayer player, String world) { return balance(player); }
    /**
     * has compares the cached balance, as a double, against the amount. An unresolved player or a
     * missing service reads as 0. Example: a balance of 10.5 passes for 10.5 and fails for 10.51,
     * and an unknown player passes only for amounts at or below 0.
     */
    @Override public boolean has(String player, double amount) { return balance(player) >= amount; }
    @Override public boolean has(OfflinePlayer player, double amount) { return balance(player) >= amount; }
    @Override public boolean has(String player, String world, double amount) { return balance(player) >= amount; }
    @Override public boolean has(OfflinePlayer player, String world, double amount) { return balance(player) >= amount; }
    /**
     * Every withdraw and deposit overload goes through mutate, which converts the amount to
     * BigDecimal before it reaches the service.
     */
    @Override public EconomyResponse withdrawPlayer(String player, double amount) { return mutate(player, amount, false); }
    @Override public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) { return mutate(player, amount, false); }
    @Override public EconomyResponse withdrawPlayer(String player, String world, double amount) { return mutate(player, amount, false); }
    @Override public EconomyResponse withdrawPlayer(OfflinePlayer player, String world, double amount) { return mutate(player, amount, false); }
    @Override public EconomyResponse depositPlayer(String player, double amount) { return mutate(player, amount, true); }
    @Override public EconomyResponse depositPlayer(OfflinePlayer player, double amount) { return mutate(player, amount, true); }
    @Override public EconomyResponse depositPlayer(String player, String world, double amount) { return mutate(player, amount, true); }
    @Override public EconomyResponse depositPlayer(OfflinePlayer player, String world, double amount) { return mutate(player, amount, true); }
    /**
     * Succeeds whenever the player resolves to a UUID. The world argument is ignored here as well.
     */
    @Override public boolean createPlayerAccount(String player) { return createAccount(player); }
    @Override public boolean createPlayerAccount(OfflinePlayer player) { return createAccount(player); }
    @Override public boolean createPlayerAccount(String player, String world) { return createAccount(player); }
    @Override public boolean createPlayerAccount(OfflinePlayer player, String world) { return createAccount(player); }

    /**
     * Every bank call answers NOT_IMPLEMENTED with zero amount and zero balance, which matches
     * hasBankSupport returning false.
     */
    @Override public EconomyResponse createBank(String name, String player) { return noBanks(); }
    @Override public EconomyResponse createBank(String name, OfflinePlayer player) { return noBanks(); }
    @Override public EconomyResponse deleteBank(String name) { return noBanks(); }
    @Override public EconomyResponse bankBalance(String name) { return noBanks(); }
    @Override public EconomyResponse bankHas(String name, double amount) { return noBanks(); }
    @Override public EconomyResponse bankWithdraw(String name, double amount) { return noBanks(); }
    @Override public EconomyResponse bankDeposit(String name, double amount) { return noBanks(); }
    @Override public EconomyResponse isBankOwner(String name, String player) { return noBanks(); }
    @Override public EconomyResponse isBankOwner(String name, OfflinePlayer player) { return noBanks(); }
    @Override public EconomyResponse isBankMember(String name, String player) { return noBanks(); }
    @Override public EconomyResponse isBankMember(String name, OfflinePlayer player) { return noBanks(); }
    @Override public List<String> getBanks() { return List.of(); }

    /**
     * A missing service and an unresolved identity both read as no account. Otherwise the answer
     * comes from the service's cached account check.
     */
    private boolean hasAccount(Object player) {
        EconomyService service = adapter.economy();
        UUID id = service == null ? null : service.resolveVaultIdentity(player);
        return id != null && service.cachedHasAccount(id);
    }

    /**
     * cachedBalance's BigDecimal is narrowed with doubleValue, so very large or finely scaled
     * balances can lose precision in the double Vault expects.
     */
    private double balance(Object player) {
        EconomyService service = adapter.economy();
        UUID id = service == null ? null : service.resolveVaultIdentity(player);
        return id == null ? 0D : service.cachedBalance(id).doubleValue();
    }

    /**
     * The value returned by cachedBalance is discarded. Success depends only on the player
     * resolving to a UUID.
     */
    private boolean createAccount(Object player) {
        EconomyService service = adapter.economy();
        UUID id = service == null ? null : service.resolveVaultIdentity(player);
        if (id == null) return false;
        service.cachedBalance(id);
        return true;
    }

    /**
     * A missing service fails immediately with the requested amount and a zero balance. Otherwise
     * a null id, or a null value from a non-finite amount, is passed unchanged to vaultDeposit or
     * vaultWithdraw. The returned VaultMutation then supplies the success flag, the balance and
     * the error text.
     */
    private EconomyResponse mutate(Object player, double amount, boolean deposit) {
        EconomyService service = adapter.economy();
        if (service == null) return new EconomyResponse(amount, 0D, EconomyResponse.ResponseType.FAILURE, NOT_ENABLED);
        UUID id = service.resolveVaultIdentity(player);
        BigDecimal value = Double.isFinite(amount) ? BigDecimal.valueOf(amount) : null;
        EconomyService.VaultMutation result = deposit ? service.vaultDeposit(id, value) : service.vaultWithdraw(id, value);
        // The response echoes the double amount Vault requested, not the BigDecimal passed on. The
        // mutation's resulting balance is converted back to double. Example: withdrawing 2.5
        // reports amount 2.5, with the success flag, balance and error text taken from the
        // returned VaultMutation.
        return new EconomyResponse(amount, result.balance().doubleValue(),
                result.success() ? EconomyResponse.ResponseType.SUCCESS : EconomyResponse.ResponseType.FAILURE, result.error());
    }

    private static EconomyResponse noBanks() {
        return new EconomyResponse(0D, 0D, EconomyResponse.ResponseType.NOT_IMPLEMENTED, NO_BANKS);
    }
}
