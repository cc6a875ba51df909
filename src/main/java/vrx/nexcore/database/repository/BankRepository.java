/*
 * Keeps one "main" bank account per player, moves money between it and the economy wallet table,
 * and writes a BANK row to the transactions table for every balance change. Each write method runs
 * inside inTransaction on the connection DatabaseManager.execute supplies. It first reads or
 * creates the rows it needs with ensureWallet and ensureMain, which lock them except on SQLite,
 * then checks limits, then updates and logs. A failed check returns a failure record instead of
 * throwing, so the transaction still commits and any rows created just before the check are kept.
 * Read-only lookups go through database.query without an explicit transaction.
 */
package vrx.nexcore.database.repository;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import vrx.nexcore.database.DatabaseDialect;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.BankAccountDto;
import vrx.nexcore.module.economy.MoneyMath;

public final class BankRepository {

    /**
     * Account name that every write path reads, creates and updates; findByPlayer returns rows of
     * any name.
     */
    private static final String MAIN = "main";
    private final DatabaseManager database;

    /**
     * Both balances are read in the same transaction, so they reflect one consistent moment.
     */
    public record AccountSnapshot(UUID playerUuid, BigDecimal walletBalance, BigDecimal bankBalance) {}
    /**
     * A failure carries the balances read before the failed check, which are also the balances
     * still stored.
     */
    public record MovementResult(boolean success, BigDecimal walletBalance, BigDecimal bankBalance,
            String failure) {
        public static MovementResult success(BigDecimal wallet, BigDecimal bank) {
            return new MovementResult(true, wallet, bank, null);
        }

        public static MovementResult failure(BigDecimal wallet, BigDecimal bank, String reason) {
            return new MovementResult(false, wallet, bank, reason);
        }
    }
    /**
     * A failure zeroes all three amounts, so callers must check success before showing them.
     */
    public record TransferResult(boolean success, BigDecimal senderBalance, BigDecimal receiverBalance,
            BigDecimal fee, String failure) {
        public static TransferResult success(BigDecimal sender, BigDecimal receiver, BigDecimal fee) {
            return new TransferResult(true, sender, receiver, fee, null);
        }

        public static TransferResult failure(String reason) {
            return new TransferResult(false, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, reason);
        }
    }
    public record AdminResult(boolean success, BigDecimal balance, String failure) {
        public static AdminResult success(BigDecimal balance) {
            return new AdminResult(true, balance, null);
        }

        public static AdminResult failure(String reason) {
            return new AdminResult(false, BigDecimal.ZERO, reason);
        }
    }
    /**
     * amount is signed (negative for money leaving the account), and createdAt holds epoch
     * milliseconds.
     */
    public record HistoryEntry(String type, BigDecimal amount, BigDecimal balanceAfter, String description,
            long createdAt) {}

    public BankRepository(DatabaseManager database) {
        this.database = database;
    }

    /**
     * Returns every account row for the player in id order, as an unmodifiable list; the list is
     * empty when the player has none.
     */
    public CompletableFuture<List<BankAccountDto>> findByPlayer(UUID uuid) {
        return database.query(c -> {
            List<BankAccountDto> out = new ArrayList<>();
            try (PreparedStatement p = c.prepareStatement(
                    "SELECT id,player_uuid,name,balance,created_at,updated_at FROM bank_accounts "
                            + "WHERE player_uuid=? ORDER BY id")) {
                p.setString(1, uuid.toString());
                try (ResultSet r = p.executeQuery()) {
                    while (r.next()) {
                        out.add(read(r));
                    }
                }
            }
            return List.copyOf(out);
        });
    }

    /**
     * Creates any missing bank row and wallet row with a zero balance, and keeps them because the
     * transaction commits.
     */
    public CompletableFuture<AccountSnapshot> getOrCreateMain(UUID uuid) {
        return database.execute(c -> inTransaction(c, () -> {
            BankAccountDto bank = ensureMain(c, uuid);
            BigDecimal wallet = ensureWallet(c, uuid, BigDecimal.ZERO);
            return new AccountSnapshot(uuid, wallet, bank.balance());
        }));
    }

    /**
     * walletStart is only used as the opening wallet balance when the player has no wallet row
     * yet. Example: wallet 50, bank 990, amount 20, bankMax 1000 gives bankAfter 1010, so the call
     * fails and nothing moves.
     */
    public CompletableFuture<MovementResult> depositFromWallet(UUID uuid, BigDecimal amount,
            BigDecimal walletStart, BigDecimal bankMax, String reason) {
        return database.execute(c -> inTransaction(c, () -> {
            // Locks the wallet row before the bank row, the same order withdrawToWallet uses.
            BigDecimal wallet = ensureWallet(c, uuid, walletStart);
            BankAccountDto bank = ensureMain(c, uuid);
            if (wallet.compareTo(amount) < 0) {
                return MovementResult.failure(wallet, bank.balance(), "Insufficient wallet balance.");
            }
            // The cap is checked against the normalized sum, so rounding cannot push a stored
            // balance past bankMax.
            BigDecimal bankAfter = MoneyMath.normalize(bank.balance().add(amount));
            if (bankAfter.compareTo(bankMax) > 0) {
                return MovementResult.failure(wallet, bank.balance(), "Maximum bank balance exceeded.");
            }
            BigDecimal walletAfter = MoneyMath.normalize(wallet.subtract(amount));
            // Both balances and the history row are written only after both checks pass, so a
            // rejected deposit changes no balance.
            updateWallet(c, uuid, walletAfter);
            updateBank(c, bank.id(), uuid, bankAfter);
            addHistory(c, uuid, bank.id(), "DEPOSIT", amount, bankAfter, reason);
            return MovementResult.success(walletAfter, bankAfter);
        }));
    }

    /**
     * Mirror of depositFromWallet: bank funds are checked first, then the wallet cap. Example:
     * bank 30, amount 40 fails with insufficient bank balance.
     */
    public CompletableFuture<MovementResult> withdrawToWallet(UUID uuid, BigDecimal amount,
            BigDecimal walletStart, BigDecimal walletMax, String reason) {
        return database.execute(c -> inTransaction(c, () -> {
            BigDecimal wallet = ensureWallet(c, uuid, walletStart);
            BankAccountDto bank = ensureMain(c, uuid);
            if (bank.balance().compareTo(amount) < 0) {
                return MovementResult.failure(wallet, bank.balance(), "Insufficient bank balance.");
            }
            BigDecimal walletAfter = MoneyMath.normalize(wallet.add(amount));
            if (walletAfter.compareTo(walletMax) > 0) {
                return MovementResult.failure(wallet, bank.balance(), "Maximum wallet balance exceeded.");
            }
            BigDecimal bankAfter = MoneyMath.normalize(bank.balance().subtract(amount));
            updateWallet(c, uuid, walletAfter);
            updateBank(c, bank.id(), uuid, bankAfter);
            // Logged as a negative amount because money leaves the bank account.
            addHistory(c, uuid, bank.id(), "WITHDRAW", amount.negate(), bankAfter, reason);
            return MovementResult.success(walletAfter, bankAfter);
        }));
    }

    /**
     * The sender pays amount plus fee, and the receiver gets only amount. Example: sender 100,
     * amount 90, fee 5 gives total 95, sender 5, receiver +90. With fee 15 the total is 105 and
     * the call fails.
     */
    public CompletableFuture<TransferResult> transfer(UUID sender, UUID receiver, BigDecimal amount,
            BigDecimal fee, BigDecimal maxBalance, String reason) {
        return database.execute(c -> inTransaction(c, () -> {
            // Rows are locked in argument order, sender first and then receiver.
            BankAccountDto from = ensureMain(c, sender);
            BankAccountDto to = ensureMain(c, receiver);
            BigDecimal total = MoneyMath.normalize(amount.add(fee));
            if (from.balance().compareTo(total) < 0) {
                return TransferResult.failure("Insufficient bank balance including transfer fee.");
            }
            BigDecimal receiverAfter = MoneyMath.normalize(to.balance().add(amount));
            if (receiverAfter.compareTo(maxBalance) > 0) {
                return TransferResult.failure("Receiver maximum bank balance would be exceeded.");
            }
            BigDecimal senderAfter = MoneyMath.normalize(from.balance().subtract(total));
            updateBank(c, from.id(), sender, senderAfter);
            updateBank(c, to.id(), receiver, receiverAfter);
            // The TRANSFER_OUT row logs only the amount, but its balance_after already reflects
            // the deducted fee.
            addHistory(c, sender, from.id(), "TRANSFER_OUT", amount.negate(), senderAfter,
                    reason + " fee=" + fee.toPlainString() + " receiver=" + receiver);
            addHistory(c, receiver, to.id(), "TRANSFER_IN", amount, receiverAfter,
                    reason + " sender=" + sender);
            // A fee row is written only for a positive fee. It shares the same balance_after, so
            // the sender's history shows two rows ending at one balance.
            if (fee.signum() > 0) {
                addHistory(c, sender, from.id(), "TRANSFER_FEE", fee.negate(), senderAfter,
                        "Transfer fee");
            }
            return TransferResult.success(senderAfter, receiverAfter, fee);
        }));
    }

    /**
     * The range check runs before any row is read or created, so a rejected request leaves the
     * database untouched.
     */
    public CompletableFuture<AdminResult> adminSet(UUID target, BigDecimal amount, BigDecimal maxBalance,
            UUID actor, String reason) {
        return database.execute(c -> inTransaction(c, () -> {
            if (amount.signum() < 0 || amount.compareTo(maxBalance) > 0) {
                return AdminResult.failure("Balance must be between 0 and configured max balance.");
            }
            BankAccountDto bank = ensureMain(c, target);
            updateBank(c, bank.id(), target, amount);
            // Logs the change rather than the new value. Example: balance 30 set to 100 logs +70
            // with balance_after 100.
            addHistory(c, target, bank.id(), "ADMIN_SET", amount.subtract(bank.balance()), amount,
                    reason + actor(actor));
            return AdminResult.success(amount);
        }));
    }

    /**
     * delta may be negative. Example: balance 40 with delta -50 gives -10 and is rejected, while
     * delta -40 gives 0 and is logged as ADMIN_TAKE. A zero delta is logged as ADMIN_GIVE.
     */
    public CompletableFuture<AdminResult> adminAdd(UUID target, BigDecimal delta, BigDecimal maxBalance,
            UUID actor, String reason) {
        return database.execute(c -> inTransaction(c, () -> {
            BankAccountDto bank = ensureMain(c, target);
            BigDecimal after = MoneyMath.normalize(bank.balance().add(delta));
            if (after.signum() < 0 || after.compareTo(maxBalance) > 0) {
                return AdminResult.failure("Resulting balance is outside allowed range.");
            }
            updateBank(c, bank.id(), target, after);
            addHistory(c, target, bank.id(), delta.signum() >= 0 ? "ADMIN_GIVE" : "ADMIN_TAKE", delta,
                    after, reason + actor(actor));
            return AdminResult.success(after);
        }));
    }

    /**
     * Returns BANK-typed transaction rows only, newest first. Null amounts read back as zero at
     * storage scale.
     */
    public CompletableFuture<List<HistoryEntry>> history(UUID uuid, int limit) {
        return database.query(c -> {
            List<HistoryEntry> out = new ArrayList<>();
            try (PreparedStatement p = c.prepareStatement(
                    "SELECT transaction_type,amount,balance_after,description,created_at "
                            + "FROM transactions WHERE player_uuid=? AND account_type='BANK' "
                            + "ORDER BY created_at DESC LIMIT ?")) {
                p.setString(1, uuid.toString());
                // Clamps the limit to 1..100. Example: 0 becomes 1 and 500 becomes 100.
                p.setInt(2, Math.max(1, Math.min(100, limit)));
                try (ResultSet r = p.executeQuery()) {
                    while (r.next()) {
                        out.add(new HistoryEntry(r.getString(1), normalize(r.getBigDecimal(2)),
                                normalize(r.getBigDecimal(3)), r.getString(4), r.getLong(5)));
                    }
                }
            }
            return List.copyOf(out);
        });
    }

    /**
     * runKey makes a run happen at most once. The claim row is inserted in the same transaction as
     * the credits, so a rollback also releases the claim. Returns how many accounts were credited,
     * or 0 when the key was already used.
     */
    public CompletableFuture<Integer> applyInterest(String runKey, BigDecimal percent, BigDecimal maxBalance) {
        return database.execute(c -> inTransaction(c, () -> {
            // Each dialect needs its own syntax to skip a duplicate key instead of raising an
            // error.
            String claimSql = database.dialect() == DatabaseDialect.SQLITE
                    ? "INSERT OR IGNORE INTO banking_interest_runs(run_key,applied_at) VALUES(?,?)"
                    : "INSERT IGNORE INTO banking_interest_runs(run_key,applied_at) VALUES(?,?)";
            try (PreparedStatement claim = c.prepareStatement(claimSql)) {
                claim.setString(1, runKey);
                claim.setLong(2, System.currentTimeMillis());
                // Zero inserted rows means this runKey was claimed before, so no account is
                // touched.
                if (claim.executeUpdate() == 0) {
                    return 0;
                }
            }
            List<BankAccountDto> accounts = new ArrayList<>();
            // Only main accounts with a positive balance are loaded. Zero or negative balances
            // earn nothing.
            try (PreparedStatement p = c.prepareStatement(
                    "SELECT id,player_uuid,name,balance,created_at,updated_at FROM bank_accounts "
                            + "WHERE name=? AND balance>0")) {
                p.setString(1, MAIN);
                try (ResultSet r = p.executeQuery()) {
                    while (r.next()) {
                        accounts.add(read(r));
                    }
                }
            }
            int changed = 0;
            for (BankAccountDto account : accounts) {
                // Dividing by 100 always ends in a terminating decimal, so the unbounded
                // BigDecimal divide cannot throw. Example: balance 200.00 at percent 1.5 gives
                // 3.00.
                BigDecimal interest = MoneyMath.normalize(account.balance().multiply(percent).divide(new java.math.BigDecimal("100")));
                if (interest.signum() <= 0) {
                    continue;
                }
                // Caps at maxBalance. Example: balance 995 plus interest 10 with max 1000 gives
                // after 1000 and actual 5. A balance already at or above max yields actual <= 0
                // and is skipped, so interest never lowers a balance.
                BigDecimal after = MoneyMath.normalize(account.balance().add(interest).min(maxBalance));
                BigDecimal actual = MoneyMath.normalize(after.subtract(account.balance()));
                if (actual.signum() <= 0) {
                    continue;
                }
                // Only the amount actually credited is logged, not the uncapped interest.
                updateBank(c, account.id(), account.playerUuid(), after);
                addHistory(c, account.playerUuid(), account.id(), "INTEREST", actual, after,
                        "Scheduled interest");
                changed++;
            }
            return changed;
        }));
    }

    /**
     * Returns the existing locked row, or inserts a zero-balance main row.
     */
    private BankAccountDto ensureMain(Connection c, UUID uuid) throws SQLException {
        BankAccountDto existing = findMain(c, uuid);
        if (existing != null) {
            return existing;
        }
        long now = System.currentTimeMillis();
        try (PreparedStatement p = c.prepareStatement(
                "INSERT INTO bank_accounts(player_uuid,name,balance,created_at,updated_at) VALUES(?,?,?,?,?)",
                Statement.RETURN_GENERATED_KEYS)) {
            p.setString(1, uuid.toString());
            p.setString(2, MAIN);
            p.setBigDecimal(3, BigDecimal.ZERO.setScale(MoneyMath.STORAGE_SCALE));
            p.setLong(4, now);
            p.setLong(5, now);
            // If the insert fails, for example because another connection created the same row
            // first, the row is read again. The original error is rethrown only when no row
            // exists.
            try {
                p.executeUpdate();
            } catch (SQLException duplicate) {
                BankAccountDto raced = findMain(c, uuid);
                if (raced != null) {
                    return raced;
                }
                throw duplicate;
            }
            try (ResultSet keys = p.getGeneratedKeys()) {
                // If the driver returns no generated key, the returned object carries id 0.
                long id = keys.next() ? keys.getLong(1) : 0L;
                return new BankAccountDto(id, uuid, MAIN, BigDecimal.ZERO.setScale(MoneyMath.STORAGE_SCALE), now, now);
            }
        }
    }

    /**
     * Returns null when the player has no main account. Outside SQLite the row stays locked until
     * the surrounding transaction ends.
     */
    private BankAccountDto findMain(Connection c, UUID uuid) throws SQLException {
        String sql = "SELECT id,player_uuid,name,balance,created_at,updated_at FROM bank_accounts "
                + "WHERE player_uuid=? AND name=?" + lockSuffix();
        try (PreparedStatement p = c.prepareStatement(sql)) {
            p.setString(1, uuid.toString());
            p.setString(2, MAIN);
            try (ResultSet r = p.executeQuery()) {
                return r.next() ? read(r) : null;
            }
        }
    }

    /**
     * Returns the wallet balance, inserting start when no row exists. start is stored as given but
     * returned normalized. A failed insert is retried as a select, in the same way as in
     * ensureMain.
     */
    private BigDecimal ensureWallet(Connection c, UUID uuid, BigDecimal start) throws SQLException {
        String select = "SELECT balance FROM economy_accounts WHERE player_uuid=?" + lockSuffix();
        try (PreparedStatement p = c.prepareStatement(select)) {
            p.setString(1, uuid.toString());
            try (ResultSet r = p.executeQuery()) {
                if (r.next()) {
                    return normalize(r.getBigDecimal(1));
                }
            }
        }
        long now = System.currentTimeMillis();
        try (PreparedStatement p = c.prepareStatement(
                "INSERT INTO economy_accounts(player_uuid,balance,updated_at) VALUES(?,?,?)")) {
            p.setString(1, uuid.toString());
            p.setBigDecimal(2, start);
            p.setLong(3, now);
            try {
                p.executeUpdate();
                return normalize(start);
            } catch (SQLException duplicate) {
                try (PreparedStatement retry = c.prepareStatement(select)) {
                    retry.setString(1, uuid.toString());
                    try (ResultSet r = retry.executeQuery()) {
                        if (r.next()) {
                            return normalize(r.getBigDecimal(1));
                        }
                    }
                }
                throw duplicate;
            }
        }
    }

    /**
     * Also increments the revision column on every wallet write. Zero matched rows raise no error.
     */
    private void updateWallet(Connection c, UUID uuid, BigDecimal balance) throws SQLException {
        try (PreparedStatement p = c.prepareStatement(
                "UPDATE economy_accounts SET balance=?,updated_at=?,revision=revision+1 WHERE player_uuid=?")) {
            p.setBigDecimal(1, balance);
            p.setLong(2, System.currentTimeMillis());
            p.setString(3, uuid.toString());
            p.executeUpdate();
        }
    }

    /**
     * Matching on both id and player uuid means an id that belongs to another player updates
     * nothing, silently.
     */
    private void updateBank(Connection c, long id, UUID uuid, BigDecimal balance) throws SQLException {
        try (PreparedStatement p = c.prepareStatement(
                "UPDATE bank_accounts SET balance=?,updated_at=? WHERE id=? AND player_uuid=?")) {
            p.setBigDecimal(1, balance);
            p.setLong(2, System.currentTimeMillis());
            p.setLong(3, id);
            p.setString(4, uuid.toString());
            p.executeUpdate();
        }
    }

    /**
     * The account_type must stay "BANK", because history() filters on that value. Both amounts are
     * normalized before storage.
     */
    private void addHistory(Connection c, UUID uuid, long accountId, String type, BigDecimal amount,
            BigDecimal after, String description) throws SQLException {
        try (PreparedStatement p = c.prepareStatement(
                "INSERT INTO transactions(player_uuid,account_type,account_id,transaction_type,"
                        + "amount,balance_after,description,created_at) VALUES(?,?,?,?,?,?,?,?)")) {
            p.setString(1, uuid.toString());
            p.setString(2, "BANK");
            p.setLong(3, accountId);
            p.setString(4, type);
            p.setBigDecimal(5, MoneyMath.normalize(amount));
            p.setBigDecimal(6, MoneyMath.normalize(after));
            p.setString(7, description);
            p.setLong(8, System.currentTimeMillis());
            p.executeUpdate();
        }
    }

    /**
     * Column positions must match the id,player_uuid,name,balance,created_at,updated_at order of
     * every SELECT passed in.
     */
    private BankAccountDto read(ResultSet r) throws SQLException {
        return new BankAccountDto(r.getLong(1), UUID.fromString(r.getString(2)), r.getString(3),
                normalize(r.getBigDecimal(4)), r.getLong(5), r.getLong(6));
    }

    /**
     * Treats a NULL database value as zero at storage scale instead of passing null into
     * MoneyMath.
     */
    private BigDecimal normalize(BigDecimal v) {
        return v == null ? BigDecimal.ZERO.setScale(MoneyMath.STORAGE_SCALE) : MoneyMath.normalize(v);
    }

    /**
     * SQLite does not accept FOR UPDATE, so no row lock is requested there.
     */
    private String lockSuffix() {
        return database.dialect() == DatabaseDialect.SQLITE ? "" : " FOR UPDATE";
    }

    /**
     * A null actor is recorded as the console. The leading space separates the actor from the
     * caller's reason text.
     */
    private String actor(UUID actor) {
        return actor == null ? " actor=CONSOLE" : " actor=" + actor;
    }

    /**
     * A normal return commits, including returns of failure records, while an SQLException or
     * RuntimeException rolls back and is rethrown. The previous auto-commit mode is restored in
     * every case, because the connection is handed back to DatabaseManager afterwards.
     */
    private <T> T inTransaction(Connection c, SqlSupplier<T> work) throws SQLException {
        boolean old = c.getAutoCommit();
        c.setAutoCommit(false);
        try {
            T result = work.get();
            c.commit();
            return result;
        } catch (SQLException | RuntimeException ex) {
            c.rollback();
            throw ex;
        } finally {
            c.setAutoCommit(old);
        }
    }

    @FunctionalInterface
    private interface SqlSupplier<T> {
        T get() throws SQLException;
    }
}
