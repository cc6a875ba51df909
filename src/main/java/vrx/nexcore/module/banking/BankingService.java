/*
 * Performs bank operations through the database's banking repository and keeps a per-player cache
 * of account snapshots holding wallet and bank balances. Each money operation first normalizes the
 * amount with MoneyMath. It then calls the repository and afterwards updates or evicts cache
 * entries based on the result. Successful changes go through changed, which invalidates persistent
 * placeholders and calls the publisher supplied by the module. Settings are volatile and swapped
 * together by reload, which also empties the cache. Interest runs are tagged with a time-window
 * key.
 */
package vrx.nexcore.module.banking;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.cache.AsyncPlayerCache;
import vrx.nexcore.database.dto.PlayerDto;
import vrx.nexcore.database.repository.BankRepository;
import vrx.nexcore.module.economy.EconomySettings;
import vrx.nexcore.module.economy.MoneyMath;
import vrx.nexcore.placeholder.PlaceholderManager;

public final class BankingService {
    private final JavaPlugin plugin; private final DatabaseManager database; private final PlaceholderManager placeholders;
    private final AsyncPlayerCache<BankRepository.AccountSnapshot> cache = new AsyncPlayerCache<>();
    private volatile BankingSettings settings; private volatile EconomySettings economySettings; private final Consumer<UUID> persistentChangePublisher;
    /**
     * A null publisher is replaced by a no-op, so changed never has to null-check it.
     */
    public BankingService(JavaPlugin plugin,DatabaseManager database,PlaceholderManager placeholders,BankingSettings settings,EconomySettings economySettings, Consumer<UUID> persistentChangePublisher) { this.plugin=plugin; this.database=database; this.placeholders=placeholders; this.settings=settings; this.economySettings=economySettings; this.persistentChangePublisher=persistentChangePublisher==null?id->{}:persistentChangePublisher; }
    public void reload(BankingSettings s,EconomySettings e) { settings=s; economySettings=e; cache.clear(); }
    public BankingSettings settings() { return settings; }
    public String format(BigDecimal amount) { return economySettings.format(amount); }
    /**
     * Loads through the cache using the current cacheTtl. A cache miss asks the repository for the
     * main account, creating it if needed.
     */
    public CompletableFuture<BankRepository.AccountSnapshot> account(UUID id) { return cache.getOrLoad(id, settings.cacheTtl(), () -> database.banking().getOrCreateMain(id)); }
    public CompletableFuture<BankRepository.AccountSnapshot> refresh(UUID id) { return cache.refresh(id, () -> database.banking().getOrCreateMain(id)); }
    /**
     * The bank side is capped by the banking maxBalance, and the economy starting balance is
     * passed for the wallet. On success both returned balances replace the cached snapshot; on
     * failure the entry is evicted so the next read reloads it.
     */
    public CompletableFuture<BankRepository.MovementResult> deposit(UUID id, BigDecimal amount) { return database.banking().depositFromWallet(id, MoneyMath.normalize(amount), economySettings.startingBalance(), settings.maxBalance(), "BANK_DEPOSIT").thenApply(r -> { if (r.success()) { cache(new BankRepository.AccountSnapshot(id, r.walletBalance(), r.bankBalance())); changed(id); } else cache.invalidate(id); return r; }); }
    /**
     * Unlike deposit, the cap passed is the economy maxBalance, since the money lands in the
     * wallet.
     */
    public CompletableFuture<BankRepository.MovementResult> withdraw(UUID id, BigDecimal amount) { return database.banking().withdrawToWallet(id, MoneyMath.normalize(amount), economySettings.startingBalance(), economySettings.maxBalance(), "BANK_WITHDRAW").thenApply(r -> { if (r.success()) { cache(new BankRepository.AccountSnapshot(id, r.walletBalance(), r.bankBalance())); changed(id); } else cache.invalidate(id); return r; }); }
    /**
     * The fee is computed from the normalized amount. Both players' entries are evicted before the
     * result is examined. On success the new bank balances go to the cache helper, and both
     * players are announced as changed.
     */
    public CompletableFuture<BankRepository.TransferResult> transfer(UUID sender, UUID receiver, BigDecimal amount) { BigDecimal n = MoneyMath.normalize(amount), fee = settings.transferFee(n); return database.banking().transfer(sender, receiver, n, fee, settings.maxBalance(), "BANK_TRANSFER").thenApply(r -> { cache.invalidate(sender); cache.invalidate(receiver); if (r.success()) { cache(sender, r.senderBalance()); cache(receiver, r.receiverBalance()); changed(sender); changed(receiver); } return r; }); }
    public CompletableFuture<BankRepository.AdminResult> adminSet(UUID id, BigDecimal amount, UUID actor, String reason) { return database.banking().adminSet(id, MoneyMath.normalize(amount), settings.maxBalance(), actor, reason).thenApply(r -> { cache.invalidate(id); if (r.success()) { cache(id, r.balance()); changed(id); } return r; }); }
    public CompletableFuture<BankRepository.AdminResult> adminAdd(UUID id, BigDecimal delta, UUID actor, String reason) { return database.banking().adminAdd(id, MoneyMath.normalize(delta), settings.maxBalance(), actor, reason).thenApply(r -> { cache.invalidate(id); if (r.success()) { cache(id, r.balance()); changed(id); } return r; }); }
    public CompletableFuture<List<BankRepository.HistoryEntry>> history(UUID id) { return database.banking().history(id, settings.historyLimit()); }
    /**
     * The interval is floored at 60000 ms and the current time is split into windows of that
     * length. For example, with an interval of 3600000 and a current time of 7250000 ms, the
     * bucket is 2 and the key is "interest:3600000:2". Every run inside one window sends the same
     * key. The whole cache is cleared afterwards because any account may have changed.
     */
    public CompletableFuture<Integer> applyInterest() { if (!settings.interestEnabled() || settings.interestPercent().signum()<=0) return CompletableFuture.completedFuture(0); long interval = Math.max(60_000L, settings.interestInterval().toMillis()); long bucket = System.currentTimeMillis()/interval; String key = "interest:"+interval+":"+bucket; return database.banking().applyInterest(key, settings.interestPercent(), settings.maxBalance()).thenApply(c -> { cache.clear(); return c; }); }
    /**
     * An exact online-name match completes immediately; otherwise the lookup falls back to the
     * players table by name.
     */
    public CompletableFuture<Optional<PlayerIdentity>> resolvePlayer(String name) { Player online = Bukkit.getPlayerExact(name); if (online != null) return CompletableFuture.completedFuture(Optional.of(new PlayerIdentity(online.getUniqueId(), online.getName()))); return database.players().findByName(name).thenApply(o -> o.map(p -> new PlayerIdentity(p.uuid(), p.name()))); }
    private BankRepository.AccountSnapshot cache(BankRepository.AccountSnapshot s) { cache.put(s.playerUuid(), s); return s; }
    /**
     * Only rewrites an entry that already exists, keeping its old wallet balance; with no entry,
     * nothing is cached.
     */
    private void cache(UUID id, BigDecimal bank) { cache.peek(id).ifPresent(old -> cache.put(id, new BankRepository.AccountSnapshot(id, old.walletBalance(), bank))); }
    private void changed(UUID id) { if (placeholders!=null) placeholders.invalidatePersistent(id); persistentChangePublisher.accept(id); }
    /**
     * The case-insensitive TreeSet both sorts and de-duplicates names. Names differing only by
     * case keep the first spelling added, and online players are added first.
     */
    public List<String> cachedPlayerNames() { Set<String> out = new TreeSet<>(String.CASE_INSENSITIVE_ORDER); for (Player p : Bukkit.getOnlinePlayers()) out.add(p.getName()); for (PlayerDto p : database.playerCache().snapshot()) out.add(p.name()); return List.copyOf(out); }
    /**
     * invalidate and clearCache are the hooks the module's sync listener calls for a single key
     * and for "*".
     */
    public void invalidate(UUID id) { cache.invalidate(id); } public void clearCache() { cache.clear(); } public record PlayerIdentity(UUID uuid,String name){}
}
