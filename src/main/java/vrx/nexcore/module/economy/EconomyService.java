/*
 * Keeps a per-player balance cache in front of the database economy repository and routes balance
 * reads, transfers, warp charges and refunds, admin changes and synchronous Vault-style mutations
 * through it. Asynchronous reads load through the cache, while synchronous reads return whatever
 * is cached and start a background refresh when the entry is missing or stale. Repository
 * mutations are registered in a pending-write set so a flush can wait for them, and on success
 * they store the returned balance and notify placeholders and the change publisher. Vault
 * mutations update the cache immediately under a per-player lock, then queue their database write
 * behind earlier writes for that player, using per-player sequence numbers so only the newest
 * write reconciles the cache. Name lookups are remembered in a lowercase name-to-UUID map.
 */
package vrx.nexcore.module.economy;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.cache.AsyncPlayerCache;
import vrx.nexcore.database.repository.EconomyRepository;
import vrx.nexcore.placeholder.PlaceholderManager;

public final class EconomyService {
    /**
     * Upper bound for the balance cache lifetime when the configured storage
     * is not SQLite.
     */
    private static final long SHARED_DATABASE_CACHE_MAX_MILLIS = 750L;

    private final JavaPlugin plugin;
    private final DatabaseManager database;
    private final PlaceholderManager placeholders;
    /**
     * Shared by every read and mutation path; entries are normalized through MoneyMath before
     * being stored.
     */
    private final AsyncPlayerCache<BigDecimal> balances = new AsyncPlayerCache<>();
    /**
     * Keyed by the lowercased name using Locale.ROOT, so lookups are case-insensitive; entries are
     * added by preload, rememberName, resolvePlayer and resolveVaultIdentity and are not removed
     * anywhere in this class.
     */
    private final Map<String, UUID> knownNames = new ConcurrentHashMap<>();
    /**
     * Holds futures while they run; trackWrite adds each one and removes it when it completes,
     * whether it succeeds or fails.
     */
    private final Set<CompletableFuture<?>> pendingWrites = ConcurrentHashMap.newKeySet();
    /**
     * One monitor per player, created lazily; Vault cache updates, sequence increments and write
     * queueing for a player all synchronize on it.
     */
    private final Map<UUID, Object> vaultLocks = new ConcurrentHashMap<>();
    /**
     * Counts Vault mutations per player; reconciliation compares against it to tell whether a
     * newer Vault write has been queued since.
     */
    private final Map<UUID, AtomicLong> vaultSequences = new ConcurrentHashMap<>();
    /**
     * Last queued Vault write per player; each new write is chained after it, so writes for one
     * player reach the database in the order they were accepted.
     */
    private final Map<UUID, CompletableFuture<Void>> vaultWriteTails = new ConcurrentHashMap<>();
    private volatile EconomySettings settings;
    /**
     * Never below 250 ms, because both the constructor and reload clamp it.
     */
    private volatile long cacheTtlMillis;
    private final Consumer<UUID> persistentChangePublisher;

    public EconomyService(
            JavaPlugin plugin,
            DatabaseManager database,
            PlaceholderManager placeholders,
            EconomySettings settings,
            Duration cacheTtl,
            Consumer<UUID> persistentChangePublisher
    ) {
        this.plugin = plugin;
        this.database = database;
        this.placeholders = placeholders;
        this.settings = settings;
        // Applies a 250 ms floor, so for example a 100 ms TTL becomes 250 ms.
        this.cacheTtlMillis = Math.max(250L, cacheTtl.toMillis());
        // A null publisher becomes a no-op, which lets invalidateBalance call it without a null
        // check.
        this.persistentChangePublisher = persistentChangePublisher == null ? ignored -> { } : persistentChangePublisher;
    }

    /**
     * Cached entries are kept; from the next read on they are judged against the new TTL, because
     * effectiveCacheTtl reads the field at call time.
     */
    public void reload(EconomySettings settings, Duration cacheTtl) {
        this.settings = settings;
        this.cacheTtlMillis = Math.max(250L, cacheTtl.toMillis());
    }

    public EconomySettings settings() {
        return settings;
    }

    /**
     * On a miss or an expired entry, asks the repository to get or create the account, passing the
     * current starting and maximum balance, and normalizes the stored value.
     */
    public CompletableFuture<BigDecimal> balance(UUID uuid) {
        return balances.getOrLoad(uuid, effectiveCacheTtl(), () -> database.economy()
                .getOrCreate(uuid, settings.startingBalance(), settings.maxBalance())
                .thenApply(account -> MoneyMath.normalize(account.balance())));
    }

    /**
     * Never waits on the database. A stale entry is still returned while a refresh runs, and a
     * missing entry yields the starting balance, which may differ from the player's real balance
     * until the refresh lands.
     */
    public BigDecimal cachedBalance(UUID uuid) {
        Optional<BigDecimal> entry = balances.peek(uuid);
        if (entry.isPresent()) {
            if (balances.isExpired(uuid, effectiveCacheTtl())) {
                refreshAsync(uuid);
            }
            return entry.get();
        }
        refreshAsync(uuid);
        return settings.startingBalance();
    }

    /**
     * Only a cached entry counts; a false result starts a refresh, and because the refresh uses
     * getOrCreate, a later call can return true.
     */
    public boolean cachedHasAccount(UUID uuid) {
        if (balances.peek(uuid).isPresent()) {
            return true;
        }
        refreshAsync(uuid);
        return false;
    }

    /**
     * Records the name mapping and warms the balance cache so later synchronous reads find an
     * entry.
     */
    public void preload(Player player) {
        UUID uuid = player.getUniqueId();
        knownNames.put(player.getName().toLowerCase(Locale.ROOT), uuid);
        refreshAsync(uuid);
    }

    public void rememberName(Player player) {
        knownNames.put(player.getName().toLowerCase(Locale.ROOT), player.getUniqueId());
    }

    /**
     * Tries an exact online name first, then the remembered name map, which is confirmed by a UUID
     * lookup in the database, and finally a database name search that also records the name it
     * finds. A blank or null name yields an empty result.
     */
    public CompletableFuture<Optional<PlayerIdentity>> resolvePlayer(String name) {
        if (name == null || name.isBlank()) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return CompletableFuture.completedFuture(Optional.of(new PlayerIdentity(online.getUniqueId(), online.getName())));
        }
        UUID known = knownNames.get(name.toLowerCase(Locale.ROOT));
        if (known != null) {
            return database.players().findByUuid(known).thenApply(player -> player.map(p -> new PlayerIdentity(p.uuid(), p.name())));
        }
        // The stored name is lowercased from the database record, not from the query string.
        return database.players().findByName(name).thenApply(player -> player.map(p -> {
            knownNames.put(p.name().toLowerCase(Locale.ROOT), p.uuid());
            return new PlayerIdentity(p.uuid(), p.name());
        }));
    }

    /**
     * Accepts an OfflinePlayer or a String; any other argument, or a name that has neither played
     * before nor is online, yields null.
     */
    public UUID resolveVaultIdentity(Object playerOrName) {
        if (playerOrName instanceof org.bukkit.OfflinePlayer offline) {
            String name = offline.getName();
            if (name != null) {
                knownNames.put(name.toLowerCase(Locale.ROOT), offline.getUniqueId());
            }
            return offline.getUniqueId();
        }
        if (playerOrName instanceof String name) {
            Player online = Bukkit.getPlayerExact(name);
            if (online != null) {
                return online.getUniqueId();
            }
            UUID cached = knownNames.get(name.toLowerCase(Locale.ROOT));
            if (cached != null) {
                return cached;
            }
            // This fallback is only accepted when the server has seen the player, so arbitrary
            // names are not given a UUID here.
            OfflinePlayer offline = Bukkit.getOfflinePlayer(name);
            if (offline.hasPlayedBefore() || offline.isOnline()) {
                knownNames.put(name.toLowerCase(Locale.ROOT), offline.getUniqueId());
                return offline.getUniqueId();
            }
        }
        return null;
    }

    /**
     * Tax is computed from the settings at call time and passed to the repository together with
     * the starting and maximum balances.
     */
    public CompletableFuture<EconomyRepository.TransferResult> transfer(
            UUID sender,
            UUID receiver,
            BigDecimal amount,
            String reason
    ) {
        BigDecimal tax = settings.calculateTax(amount);
        return trackWrite(database.economy()
                .transfer(sender, receiver, amount, tax, settings.startingBalance(), settings.maxBalance(), reason)
                .thenApply(result -> {
                    if (result.success()) {
                        cache(sender, result.senderBalance());
                        cache(receiver, result.receiverBalance());
                        // invalidateBalance leaves the just-cached values in place; it only
                        // notifies placeholders and the change publisher.
                        invalidateBalance(sender);
                        invalidateBalance(receiver);
                    } else {
                        // On a failed transfer no balances are returned for caching, so both
                        // cached entries are reloaded from the database instead.
                        refreshAsync(sender);
                        refreshAsync(receiver);
                    }
                    return result;
                }));
    }

    /**
     * Withdrawal with no actor and tagged as a warp cost; no maximum balance is passed, and a
     * failed result leaves the cache untouched.
     */
    public CompletableFuture<EconomyRepository.MutationResult> charge(UUID target, BigDecimal amount, String reason) {
        return trackWrite(database.economy().withdraw(
                target,
                amount,
                settings.startingBalance(),
                null,
                reason,
                "WARP_COST"
        ).thenApply(result -> {
            if (result.success()) {
                cache(target, result.balanceAfter());
                invalidateBalance(target);
            }
            return result;
        }));
    }

    /**
     * Deposit tagged as a warp refund and capped by the configured maximum balance.
     */
    public CompletableFuture<EconomyRepository.MutationResult> refund(UUID target, BigDecimal amount, String reason) {
        return trackWrite(database.economy().deposit(
                target,
                amount,
                settings.startingBalance(),
                settings.maxBalance(),
                null,
                reason,
                "WARP_REFUND"
        ).thenApply(result -> {
            if (result.success()) {
                cache(target, result.balanceAfter());
                invalidateBalance(target);
            }
            return result;
        }));
    }

    /**
     * Admin deposit recording the acting player; the cache is only updated when the repository
     * reports success.
     */
    public CompletableFuture<EconomyRepository.MutationResult> give(
            UUID target,
            BigDecimal amount,
            UUID actor,
            String reason
    ) {
        return trackWrite(database.economy().deposit(
                target,
                amount,
                settings.startingBalance(),
                settings.maxBalance(),
                actor,
                reason,
                "ADMIN_GIVE"
        ).thenApply(result -> {
            if (result.success()) {
                cache(target, result.balanceAfter());
                invalidateBalance(target);
            }
            return result;
        }));
    }

    /**
     * Admin withdrawal recording the actor; like charge, no maximum balance is passed.
     */
    public CompletableFuture<EconomyRepository.MutationResult> take(
            UUID target,
            BigDecimal amount,
            UUID actor,
            String reason
    ) {
        return trackWrite(database.economy().withdraw(
                target,
                amount,
                settings.startingBalance(),
                actor,
                reason,
                "ADMIN_TAKE"
        ).thenApply(result -> {
            if (result.success()) {
                cache(target, result.balanceAfter());
                invalidateBalance(target);
            }
            return result;
        }));
    }

    /**
     * Sets an absolute balance; only the maximum balance is passed, not the starting balance.
     */
    public CompletableFuture<EconomyRepository.MutationResult> set(
            UUID target,
            BigDecimal amount,
            UUID actor,
            String reason
    ) {
        return trackWrite(database.economy().setBalance(
                target,
                amount,
                settings.maxBalance(),
                actor,
                reason,
                "ADMIN_SET"
        ).thenApply(result -> {
            if (result.success()) {
                cache(target, result.balanceAfter());
                invalidateBalance(target);
            }
            return result;
        }));
    }

    /**
     * Same path as set, with the configured starting balance as the target value.
     */
    public CompletableFuture<EconomyRepository.MutationResult> reset(UUID target, UUID actor, String reason) {
        return trackWrite(database.economy().setBalance(
                target,
                settings.startingBalance(),
                settings.maxBalance(),
                actor,
                reason,
                "ADMIN_RESET"
        ).thenApply(result -> {
            if (result.success()) {
                cache(target, result.balanceAfter());
                invalidateBalance(target);
            }
            return result;
        }));
    }

    /**
     * Returns synchronously with the cached result; the database write runs later. The amount is
     * validated before taking the lock, and a null UUID fails with a zero balance.
     */
    public VaultMutation vaultDeposit(UUID uuid, BigDecimal amount) {
        if (uuid == null) {
            return new VaultMutation(false, BigDecimal.ZERO, "Unknown player.");
        }
        final BigDecimal normalized;
        try {
            normalized = MoneyMath.normalize(amount);
        } catch (RuntimeException error) {
            return new VaultMutation(false, cachedBalance(uuid), "Invalid amount.");
        }
        if (normalized.signum() <= 0) {
            return new VaultMutation(false, cachedBalance(uuid), "Amount must be positive.");
        }
        // Reading, checking and caching under one lock means two concurrent Vault calls for the
        // same player build on each other's result rather than the same old balance.
        synchronized (vaultLock(uuid)) {
            BigDecimal before = cachedBalance(uuid);
            BigDecimal after;
            try {
                after = MoneyMath.normalize(before.add(normalized));
            } catch (RuntimeException overflow) {
                return new VaultMutation(false, before, "Maximum balance exceeded.");
            }
            // Example: cached 90, maximum 100, deposit 20 gives 110, so the call is rejected and
            // reports 90.
            if (after.compareTo(settings.maxBalance()) > 0) {
                return new VaultMutation(false, before, "Maximum balance exceeded.");
            }
            // The sequence is taken inside the lock, so sequence order matches the order of cache
            // updates.
            long sequence = nextVaultSequence(uuid);
            cache(uuid, after);
            enqueueVaultWrite(uuid, sequence, () -> database.economy().deposit(
                    uuid,
                    normalized,
                    settings.startingBalance(),
                    settings.maxBalance(),
                    null,
                    "Vault deposit",
                    "VAULT_DEPOSIT"
            ));
            return new VaultMutation(true, after, null);
        }
    }

    /**
     * Works like vaultDeposit, but checks funds against the cached balance, which is the starting
     * balance if nothing is cached yet.
     */
    public VaultMutation vaultWithdraw(UUID uuid, BigDecimal amount) {
        if (uuid == null) {
            return new VaultMutation(false, BigDecimal.ZERO, "Unknown player.");
        }
        final BigDecimal normalized;
        try {
            normalized = MoneyMath.normalize(amount);
        } catch (RuntimeException error) {
            return new VaultMutation(false, cachedBalance(uuid), "Invalid amount.");
        }
        if (normalized.signum() <= 0) {
            return new VaultMutation(false, cachedBalance(uuid), "Amount must be positive.");
        }
        synchronized (vaultLock(uuid)) {
            BigDecimal before = cachedBalance(uuid);
            // Example: cached 5 and a request of 7.5 is rejected with balance 5 and no write
            // queued.
            if (before.compareTo(normalized) < 0) {
                return new VaultMutation(false, before, "Insufficient funds.");
            }
            BigDecimal after = MoneyMath.normalize(before.subtract(normalized));
            long sequence = nextVaultSequence(uuid);
            cache(uuid, after);
            enqueueVaultWrite(uuid, sequence, () -> database.economy().withdraw(
                    uuid,
                    normalized,
                    settings.startingBalance(),
                    null,
                    "Vault withdrawal",
                    "VAULT_WITHDRAW"
            ));
            return new VaultMutation(true, after, null);
        }
    }

    private Object vaultLock(UUID uuid) {
        return vaultLocks.computeIfAbsent(uuid, ignored -> new Object());
    }

    /**
     * Returns 1 for a player's first Vault mutation, or after the counter has been cleared.
     */
    private long nextVaultSequence(UUID uuid) {
        return vaultSequences.computeIfAbsent(uuid, ignored -> new AtomicLong()).incrementAndGet();
    }

    private void enqueueVaultWrite(
            UUID uuid,
            long sequence,
            Supplier<CompletableFuture<EconomyRepository.MutationResult>> operation
    ) {
        final CompletableFuture<Void> queued;
        // Synchronized is reentrant, so callers that already hold this player's lock can enter
        // here.
        synchronized (vaultLock(uuid)) {
            CompletableFuture<Void> tail = vaultWriteTails.getOrDefault(uuid, CompletableFuture.completedFuture(null));
            // Queue strictly after the previous one-shot write and never propagate
            // one failure into the next mutation.
            queued = tail.handle((ignored, previousError) -> null)
                    .thenCompose(ignored -> operation.get())
                    .handle((result, error) -> {
                        // A failed operation leaves result null, which reconcileVault treats as
                        // unconfirmed.
                        reconcileVault(uuid, sequence, result == null ? null : result.balanceAfter(),
                                error, result != null && result.success());
                        return null;
                    });
            // Set while holding the lock, so the next enqueue for this player chains after this
            // write.
            vaultWriteTails.put(uuid, queued);
        }
        // Tracked so flushCachedBalances also waits for queued Vault writes; the handle stage
        // makes this future complete normally.
        trackWrite(queued);
        // remove(uuid, queued) only clears the tail if no newer write replaced it. Example: writes
        // 1 and 2 are queued; when 1 finishes, 2 is still the tail and nothing is removed; when 2
        // finishes, the tail and the counter at 2 are both removed, so numbering restarts at 1.
        queued.whenComplete((ignored, error) -> {
            vaultWriteTails.remove(uuid, queued);
            if (!vaultWriteTails.containsKey(uuid)) {
                AtomicLong sequenceCounter = vaultSequences.get(uuid);
                if (sequenceCounter != null && sequenceCounter.get() == sequence) {
                    vaultSequences.remove(uuid, sequenceCounter);
                }
            }
        });
    }

    /**
     * Runs after each queued write, before its tail cleanup.
     */
    private void reconcileVault(UUID uuid, long sequence, BigDecimal persisted, Throwable error, boolean success) {
        // A newer write supersedes reconciliation for this player. No database
        // refresh is started for every optimistic Vault operation.
        AtomicLong current = vaultSequences.get(uuid);
        if (current != null && current.get() != sequence) {
            return;
        }
        synchronized (vaultLock(uuid)) {
            // Checked again under the lock because a new Vault mutation could have incremented the
            // counter after the unlocked check.
            current = vaultSequences.get(uuid);
            if (current != null && current.get() != sequence) {
                return;
            }
            // Any failure, unsuccessful result or missing balance replaces the optimistic value
            // with a fresh database read.
            if (error != null || !success || persisted == null) {
                plugin.getLogger().log(Level.WARNING,
                        "Vault economy write for " + uuid + " could not be confirmed; refreshing authoritative balance.",
                        error);
                refreshAsync(uuid);
                return;
            }
            cache(uuid, persisted);
            invalidateBalance(uuid);
        }
    }

    /**
     * Completes when all writes tracked at the time of the call have finished.
     */
    public CompletableFuture<Void> flushCachedBalances() {
        // Writes added after this snapshot are not awaited; an empty set gives an already
        // completed future, and if any awaited write failed, the result completes exceptionally.
        CompletableFuture<?>[] snapshot = pendingWrites.toArray(CompletableFuture[]::new);
        return CompletableFuture.allOf(snapshot);
    }

    /**
     * Returns the same future so callers can keep chaining on it.
     */
    private <T> CompletableFuture<T> trackWrite(CompletableFuture<T> future) {
        pendingWrites.add(future);
        future.whenComplete((ignored, error) -> pendingWrites.remove(future));
        return future;
    }

    public String format(BigDecimal value) {
        return settings.format(value);
    }

    /** Drops the cached balance in the registered economy service (when the economy module is on) after a change made outside it. */
    public static void invalidateRegistered(UUID uuid) {
        // Returns early when no EconomyService is registered with the services manager.
        EconomyService economy = Bukkit.getServicesManager().load(EconomyService.class);
        if (economy != null) economy.invalidateExternal(uuid);
    }

    /**
     * Drops the cached balance after a change made outside this service and
     * reloads it from the database.
     */
    public void invalidateExternal(UUID uuid) {
        // Unlike invalidateBalance, this drops the cached entry, so cachedBalance returns the
        // starting balance until the reload lands. It does not call the change publisher.
        if (uuid == null) {
            return;
        }
        balances.invalidate(uuid);
        refreshAsync(uuid);
        if (placeholders != null) {
            placeholders.invalidatePersistent(uuid);
        }
    }

    /**
     * Example: a 5000 ms TTL stays 5000 ms for SQLite storage and becomes 750 ms for any other
     * storage type, compared case-insensitively; the final max keeps the 250 ms floor.
     */
    private Duration effectiveCacheTtl() {
        long ttl = cacheTtlMillis;
        if (!"sqlite".equalsIgnoreCase(database.getConfiguredStorageType())) {
            ttl = Math.min(ttl, SHARED_DATABASE_CACHE_MAX_MILLIS);
        }
        return Duration.ofMillis(Math.max(250L, ttl));
    }

    private void refreshAsync(UUID uuid) {
        // Uses the same get-or-create loader as balance, so refreshing can create a missing
        // account.
        balances.refresh(uuid, () -> database.economy()
                .getOrCreate(uuid, settings.startingBalance(), settings.maxBalance())
                .thenApply(account -> MoneyMath.normalize(account.balance())))
                .exceptionally(error -> {
                    plugin.getLogger().log(Level.FINE, "Could not refresh economy cache for " + uuid, error);
                    return null;
                });
    }

    private void cache(UUID uuid, BigDecimal balance) {
        balances.put(uuid, MoneyMath.normalize(balance));
    }

    /**
     * Leaves the cached value untouched; it only tells placeholders and the publisher that the
     * persistent balance changed.
     */
    private void invalidateBalance(UUID uuid) {
        if (placeholders != null) {
            placeholders.invalidatePersistent(uuid);
        }
        persistentChangePublisher.accept(uuid);
    }

    public record PlayerIdentity(UUID uuid, String name) {
    }

    /**
     * Holds the resulting cached balance on success or the unchanged balance on rejection; the
     * error is null on success.
     */
    public record VaultMutation(boolean success, BigDecimal balance, String error) {
    }
}
