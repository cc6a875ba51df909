package vrx.nexcore.database.repository;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import vrx.nexcore.database.DatabaseDialect;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.EconomyAccountDto;
import vrx.nexcore.database.dto.EconomyTransactionDto;
import vrx.nexcore.module.economy.EconomyTransactionLogic;
import vrx.nexcore.module.economy.MoneyMath;

/**
 * Repository de economia assíncrono.
 * 
 * <p>Garante a integridade das operações financeiras através de transações SQL, 
 * row-level locking (SELECT ... FOR UPDATE) fora do SQLite, 
 * e registros de auditoria em tabelas de ledger para as movimentações de saldo, transferências e sobrescritas.
 */
public final class EconomyRepository {

    private final DatabaseManager database;

    public EconomyRepository(DatabaseManager db) {
        this.database = db;
    }

    /**
     * Resultado tipificado de mutações de saldo (depósito, saque ou sobrescrita).
     * 
     * <p>Contém o estado da mutação ({@code success}), o novo saldo, o identificador 
     * do registro de auditoria gerado e a razão de falha caso não tenha ocorrido.
     */
    public record MutationResult(
            boolean success,
            BigDecimal balanceAfter,
            UUID transactionId, // ID do registro de auditoria no ledger
            String failure      // Nulo em caso de sucesso, ou código de erro em caso de falha
    ) {
    }

    public record TransferResult(
            boolean success,
            BigDecimal senderBalance,
            BigDecimal receiverBalance,
            UUID transactionId,
            String failure
    ) {
    }

    public record EconomySummary(BigDecimal totalBalance, long accountCount) {
    }

    public record BalanceEntry(UUID uuid, String name, BigDecimal balance) {
    }

    /**
     * Busca os dados financeiros de um jogador específico de forma assíncrona.
     * 
     * @param playerUuid Identificador único do jogador.
     * @return Future contendo Optional com a conta financeira, se existir.
     */
    public CompletableFuture<Optional<EconomyAccountDto>> find(UUID playerUuid) {
        return database.query(conn -> findSync(conn, playerUuid));
    }

    /**
     * Obtém a conta de um jogador ou a cria com o valor inicial informado, caso não exista.
     * A operação respeita o limite máximo de saldo configurado.
     * 
     * @param playerUuid Identificador único do jogador.
     * @param startingBalance Saldo inicial para criação da conta.
     * @param maxBalance Saldo máximo permitido pela configuração de economia.
     * @return Future contendo a EconomyAccountDto correspondente.
     */
    public CompletableFuture<EconomyAccountDto> getOrCreate(UUID playerUuid, BigDecimal startingBalance, BigDecimal maxBalance) {
        BigDecimal safeStarting = bounded(startingBalance, maxBalance);
        return database.execute(conn -> {
            ensureAccount(conn, playerUuid, safeStarting);
            return findSync(conn, playerUuid).orElseThrow();
        });
    }

    /**
     * Realiza o upsert (insert ou update) direto da conta no banco.
     * Operação não afeta o ledger (registro de transações).
     * 
     * @param acc DTO contendo o estado final da conta financeira.
     * @return Future vazio indicando sucesso ou falha na transação.
     */
    public CompletableFuture<Void> upsert(EconomyAccountDto acc) {
        return database.execute(conn -> {
            String sql = database.dialect().upsertEconomySql();
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, acc.playerUuid().toString());
                ps.setBigDecimal(2, MoneyMath.normalize(acc.balance()));
                ps.setLong(3, acc.updatedAt());
                ps.executeUpdate();
            }
            return null;
        });
    }

    /**
     * Define uma sobrescrita absoluta do saldo de um jogador.
     * A mutação é logada na tabela de ledger.
     * 
     * @param playerUuid Identificador único do jogador.
     * @param balance Novo saldo absoluto a ser configurado.
     * @param maxBalance Saldo máximo permitido pela configuração.
     * @param sender UUID de quem executou a ação.
     * @param reason Motivo da sobrescrita manual.
     * @param type Tipo da transação no ledger.
     * @return Future com o resultado tipificado da mutação.
     */
    public CompletableFuture<MutationResult> setBalance(
            UUID playerUuid,
            BigDecimal balance,
            BigDecimal maxBalance,
            UUID sender,
            String reason,
            String type
    ) {
        BigDecimal safeBalance = bounded(balance, maxBalance);
        return database.execute(conn -> inTransaction(conn, () -> {
            ensureAccount(conn, playerUuid, BigDecimal.ZERO);
            BigDecimal before = lockBalance(conn, playerUuid);
            updateAbsolute(conn, playerUuid, safeBalance);
            EconomyTransactionDto tx = ledger(sender, playerUuid, safeBalance.subtract(before), BigDecimal.ZERO, type, reason);
            insertLedger(conn, tx);
            return new MutationResult(true, safeBalance, tx.transactionId(), null);
        }));
    }

    /**
     * Deposita um valor seguro na conta do jogador, respeitando o limite máximo configurado.
     * 
     * @param playerUuid Identificador único do jogador.
     * @param amount Quantidade a ser depositada (deve ser positiva).
     * @param startingBalance Saldo inicial padrão para criação da conta caso não exista.
     * @param maxBalance Limite máximo de saldo suportado.
     * @param sender UUID do responsável pela ação.
     * @param reason Motivo do depósito.
     * @param type Tipo da transação no ledger.
     * @return Future contendo o resultado tipificado da mutação.
     */
    public CompletableFuture<MutationResult> deposit(
            UUID playerUuid,
            BigDecimal amount,
            BigDecimal startingBalance,
            BigDecimal maxBalance,
            UUID sender,
            String reason,
            String type
    ) {
        BigDecimal safeAmount = EconomyTransactionLogic.positive(amount);
        return database.execute(conn -> inTransaction(conn, () -> {
            ensureAccount(conn, playerUuid, bounded(startingBalance, maxBalance));
            String sql = "UPDATE economy_accounts SET balance=balance+?, updated_at=?, revision=revision+1 WHERE player_uuid=? AND balance+?<=?";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setBigDecimal(1, safeAmount);
                ps.setLong(2, System.currentTimeMillis());
                ps.setString(3, playerUuid.toString());
                ps.setBigDecimal(4, safeAmount);
                ps.setBigDecimal(5, maxBalance);
                if (ps.executeUpdate() == 0) {
                    return new MutationResult(false, selectBalance(conn, playerUuid), null, "max-balance");
                }
            }
            BigDecimal after = selectBalance(conn, playerUuid);
            EconomyTransactionDto tx = ledger(sender, playerUuid, safeAmount, BigDecimal.ZERO, type, reason);
            insertLedger(conn, tx);
            return new MutationResult(true, after, tx.transactionId(), null);
        }));
    }

    /**
     * Saca um valor da conta do jogador, certificando-se de que não fique negativo.
     * A baixa é executada em estado seguro de banco de dados.
     * 
     * @param playerUuid Identificador único do jogador.
     * @param amount Quantidade a ser subtraída (deve ser positiva).
     * @param startingBalance Saldo inicial padrão para criação da conta caso não exista.
     * @param sender UUID de quem autorizou o saque.
     * @param reason Motivo do saque.
     * @param type Tipo da transação no ledger.
     * @return Future contendo o resultado tipificado da operação de saque.
     */
    public CompletableFuture<MutationResult> withdraw(
            UUID playerUuid,
            BigDecimal amount,
            BigDecimal startingBalance,
            UUID sender,
            String reason,
            String type
    ) {
        BigDecimal safeAmount = EconomyTransactionLogic.positive(amount);
        return database.execute(conn -> inTransaction(conn, () -> {
            ensureAccount(conn, playerUuid, startingBalance);
            String sql = "UPDATE economy_accounts SET balance=balance-?, updated_at=?, revision=revision+1 WHERE player_uuid=? AND balance>=?";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setBigDecimal(1, safeAmount);
                ps.setLong(2, System.currentTimeMillis());
                ps.setString(3, playerUuid.toString());
                ps.setBigDecimal(4, safeAmount);
                if (ps.executeUpdate() == 0) {
                    return new MutationResult(false, selectBalance(conn, playerUuid), null, "insufficient-funds");
                }
            }
            BigDecimal after = selectBalance(conn, playerUuid);
            EconomyTransactionDto tx = ledger(playerUuid, sender, safeAmount.negate(), BigDecimal.ZERO, type, reason);
            insertLedger(conn, tx);
            return new MutationResult(true, after, tx.transactionId(), null);
        }));
    }

    /**
     * Realiza a transferência de moedas de forma atômica entre dois jogadores.
     * Aplica débito do remetente (calculado com o imposto) e crédito do beneficiário (valor puro) na mesma transação.
     * Utiliza row-level locking para evitar condições de corrida (Race Conditions).
     * 
     * @param sender  Identificador do jogador remetente.
     * @param receiver Identificador do jogador beneficiário.
     * @param amount   Quantidade a ser transferida para o beneficiário.
     * @param tax      Imposto cobrado do remetente.
     * @param startingBalance Saldo inicial padrão para criação de contas caso não existam.
     * @param maxBalance Limite máximo de saldo suportado.
     * @param reason   Motivo da transferência.
     * @return Future contendo o resultado tipificado da transferência.
     */
    public CompletableFuture<TransferResult> transfer(
            UUID sender,
            UUID receiver,
            BigDecimal amount,
            BigDecimal tax,
            BigDecimal startingBalance,
            BigDecimal maxBalance,
            String reason
    ) {
        BigDecimal safeAmount = EconomyTransactionLogic.positive(amount);
        BigDecimal safeTax = tax == null ? MoneyMath.normalize(BigDecimal.ZERO) : MoneyMath.normalize(tax.max(BigDecimal.ZERO));
        BigDecimal senderDebit = EconomyTransactionLogic.transferDebit(safeAmount, safeTax);
        return database.execute(conn -> inTransaction(conn, () -> {
            ensureAccount(conn, sender, bounded(startingBalance, maxBalance));
            ensureAccount(conn, receiver, bounded(startingBalance, maxBalance));
            lockAccounts(conn, sender, receiver);
            String senderSql = "UPDATE economy_accounts SET balance=balance-?, updated_at=?, revision=revision+1 WHERE player_uuid=? AND balance>=?";
            try (PreparedStatement ps = conn.prepareStatement(senderSql)) {
                ps.setBigDecimal(1, senderDebit);
                ps.setLong(2, System.currentTimeMillis());
                ps.setString(3, sender.toString());
                ps.setBigDecimal(4, senderDebit);
                if (ps.executeUpdate() == 0) {
                    return new TransferResult(false, selectBalance(conn, sender), selectBalance(conn, receiver), null, "insufficient-funds");
                }
            }
            String receiverSql = "UPDATE economy_accounts SET balance=balance+?, updated_at=?, revision=revision+1 WHERE player_uuid=? AND balance+?<=?";
            try (PreparedStatement ps = conn.prepareStatement(receiverSql)) {
                ps.setBigDecimal(1, safeAmount);
                ps.setLong(2, System.currentTimeMillis());
                ps.setString(3, receiver.toString());
                ps.setBigDecimal(4, safeAmount);
                ps.setBigDecimal(5, maxBalance);
                if (ps.executeUpdate() == 0) {
                    throw new RollbackSignal("receiver-max-balance");
                }
            }
            BigDecimal senderAfter = selectBalance(conn, sender);
            BigDecimal receiverAfter = selectBalance(conn, receiver);
            EconomyTransactionDto tx = ledger(sender, receiver, safeAmount, safeTax, "TRANSFER", reason);
            insertLedger(conn, tx);
            return new TransferResult(true, senderAfter, receiverAfter, tx.transactionId(), null);
        })).exceptionallyCompose(ex -> {
            Throwable cause = unwrap(ex);
            if (cause instanceof RollbackSignal rollback) {
                return CompletableFuture.completedFuture(new TransferResult(false, null, null, null, rollback.getMessage()));
            }
            return CompletableFuture.failedFuture(cause);
        });
    }

    /**
     * Busca dados agregados da economia global (saldo acumulado e número de contas).
     * 
     * @return Future contendo o EconomySummary agregado.
     */
    public CompletableFuture<EconomySummary> summary() {
        return database.query(conn -> {
            String sql = "SELECT COALESCE(SUM(balance), 0) AS total_balance, COUNT(*) AS account_count FROM economy_accounts";
            try (PreparedStatement ps = conn.prepareStatement(sql);
                 ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    BigDecimal total = rs.getBigDecimal("total_balance");
                    return new EconomySummary(total == null ? BigDecimal.ZERO : total, rs.getLong("account_count"));
                }
                return new EconomySummary(BigDecimal.ZERO, 0);
            }
        });
    }

    /**
     * Obtém o ranking dos jogadores com os maiores saldos.
     * Efetua o JOIN entre economy_accounts e players para fornecer os nomes dos jogadores.
     * 
     * @param limit Quantidade de jogadores no topo.
     * @return Future com a lista ordenada das contas a partir do maior saldo.
     */
    public CompletableFuture<List<BalanceEntry>> topBalances(int limit) {
        int safeLimit = Math.max(1, Math.min(limit, 100));
        return database.query(conn -> {
            List<BalanceEntry> entries = new ArrayList<>();
            String sql = "SELECT e.player_uuid,p.name,e.balance FROM economy_accounts e LEFT JOIN players p ON p.uuid=e.player_uuid ORDER BY e.balance DESC LIMIT ?";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setInt(1, safeLimit);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        entries.add(new BalanceEntry(
                                UUID.fromString(rs.getString("player_uuid")),
                                rs.getString("name"),
                                rs.getBigDecimal("balance")
                        ));
                    }
                }
            }
            return List.copyOf(entries);
        });
    }

    /**
     * Retorna o histórico do ledger de transações financeiras de um determinado jogador.
     * Consulta os débitos (sender) e créditos (receiver).
     * 
     * @param playerUuid Identificador único do jogador.
     * @param limit Número máximo de registros retornados.
     * @return Future com a lista de transações ordenada da mais recente para a mais antiga.
     */
    public CompletableFuture<List<EconomyTransactionDto>> history(UUID playerUuid, int limit) {
        int safeLimit = Math.max(1, Math.min(limit, 100));
        return database.query(conn -> {
            List<EconomyTransactionDto> list = new ArrayList<>();
            String sql = "SELECT transaction_id,sender_uuid,receiver_uuid,amount,tax,transaction_type,reason,created_at FROM economy_transactions WHERE sender_uuid=? OR receiver_uuid=? ORDER BY created_at DESC LIMIT ?";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, playerUuid.toString());
                ps.setString(2, playerUuid.toString());
                ps.setInt(3, safeLimit);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        list.add(readTransaction(rs));
                    }
                }
            }
            return List.copyOf(list);
        });
    }

    // --- Métodos simplificados sem registro no ledger ---

    /**
     * Tenta subtrair o saldo de forma atômica se a conta do jogador possuir fundos suficientes.
     * 
     * @param playerUuid ID do jogador.
     * @param amount Quantidade a ser cobrada.
     * @return Future mostrando o sucesso do saque (true) ou falha por insuficiência ou entrada inválida (false).
     */
    public CompletableFuture<Boolean> withdrawIfEnough(UUID playerUuid, BigDecimal amount) {
        if (playerUuid == null || amount == null || amount.signum() <= 0) {
            return CompletableFuture.completedFuture(false);
        }
        BigDecimal safeAmount;
        try {
            safeAmount = EconomyTransactionLogic.positive(amount);
        } catch (IllegalArgumentException ex) {
            return CompletableFuture.completedFuture(false);
        }
        return database.execute(conn -> {
            String sql = "UPDATE economy_accounts SET balance=balance-?, updated_at=?, revision=revision+1 WHERE player_uuid=? AND balance>=?";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setBigDecimal(1, safeAmount);
                ps.setLong(2, System.currentTimeMillis());
                ps.setString(3, playerUuid.toString());
                ps.setBigDecimal(4, safeAmount);
                return ps.executeUpdate() > 0;
            }
        });
    }

    /**
     * Adiciona o saldo de forma segura e atômica a uma conta.
     * 
     * @param playerUuid ID do jogador.
     * @param amount Quantidade a ser creditada.
     * @return Future vazio do resultado.
     */
    public CompletableFuture<Void> deposit(UUID playerUuid, BigDecimal amount) {
        if (playerUuid == null || amount == null || amount.signum() <= 0) {
            return CompletableFuture.completedFuture(null);
        }
        BigDecimal safeAmount = EconomyTransactionLogic.positive(amount);
        return database.execute(conn -> inTransaction(conn, () -> {
            ensureAccount(conn, playerUuid, BigDecimal.ZERO);
            String sql = "UPDATE economy_accounts SET balance=balance+?, updated_at=?, revision=revision+1 WHERE player_uuid=? AND balance>=0 AND balance+?<=?";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setBigDecimal(1, safeAmount);
                ps.setLong(2, System.currentTimeMillis());
                ps.setString(3, playerUuid.toString());
                ps.setBigDecimal(4, safeAmount);
                ps.setBigDecimal(5, MoneyMath.MAX_VALUE);
                if (ps.executeUpdate() != 1) {
                    throw new IllegalStateException("Economy deposit would exceed the supported money range.");
                }
            }
            return null;
        }));
    }

    // --- Métodos Privados Internos de Persistência Relacional ---

    private void ensureAccount(Connection conn, UUID playerUuid, BigDecimal startingBalance) throws SQLException {
        String sql = database.dialect() == DatabaseDialect.SQLITE
                ? "INSERT INTO economy_accounts(player_uuid,balance,updated_at,revision) VALUES(?,?,?,0) ON CONFLICT(player_uuid) DO NOTHING"
                : "INSERT IGNORE INTO economy_accounts(player_uuid,balance,updated_at,revision) VALUES(?,?,?,0)";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, playerUuid.toString());
            ps.setBigDecimal(2, MoneyMath.normalize(startingBalance));
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }

    private Optional<EconomyAccountDto> findSync(Connection conn, UUID playerUuid) throws SQLException {
        String sql = "SELECT balance,updated_at,revision FROM economy_accounts WHERE player_uuid=?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, playerUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(new EconomyAccountDto(
                            playerUuid, rs.getBigDecimal("balance"), rs.getLong("updated_at"), rs.getLong("revision")
                    ));
                }
                return Optional.empty();
            }
        }
    }

    private BigDecimal selectBalance(Connection conn, UUID playerUuid) throws SQLException {
        return findSync(conn, playerUuid).map(EconomyAccountDto::balance).orElse(BigDecimal.ZERO);
    }

    private BigDecimal lockBalance(Connection conn, UUID playerUuid) throws SQLException {
        if (database.dialect() == DatabaseDialect.SQLITE) {
            // SQLite não suporta FOR UPDATE; uma escrita nula adquire o lock de escrita da transação
            try (PreparedStatement ps = conn.prepareStatement("UPDATE economy_accounts SET updated_at=updated_at WHERE player_uuid=?")) {
                ps.setString(1, playerUuid.toString());
                ps.executeUpdate();
            }
            return selectBalance(conn, playerUuid);
        }
        try (PreparedStatement ps = conn.prepareStatement("SELECT balance FROM economy_accounts WHERE player_uuid=? FOR UPDATE")) {
            ps.setString(1, playerUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? MoneyMath.normalize(rs.getBigDecimal(1)) : BigDecimal.ZERO;
            }
        }
    }

    private void lockAccounts(Connection conn, UUID first, UUID second) throws SQLException {
        if (first.equals(second)) {
            lockBalance(conn, first);
            return;
        }
        // Ordem fixa de locks evita deadlocks entre transferências opostas
        UUID lower = first.toString().compareTo(second.toString()) <= 0 ? first : second;
        UUID upper = lower.equals(first) ? second : first;
        lockBalance(conn, lower);
        lockBalance(conn, upper);
    }

    private void updateAbsolute(Connection conn, UUID playerUuid, BigDecimal balance) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("UPDATE economy_accounts SET balance=?, updated_at=?, revision=revision+1 WHERE player_uuid=?")) {
            ps.setBigDecimal(1, balance);
            ps.setLong(2, System.currentTimeMillis());
            ps.setString(3, playerUuid.toString());
            ps.executeUpdate();
        }
    }

    private void insertLedger(Connection conn, EconomyTransactionDto tx) throws SQLException {
        String sql = "INSERT INTO economy_transactions(transaction_id,sender_uuid,receiver_uuid,amount,tax,transaction_type,reason,created_at) VALUES(?,?,?,?,?,?,?,?)";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, tx.transactionId().toString());
            if (tx.senderUuid() == null) ps.setNull(2, Types.VARCHAR); else ps.setString(2, tx.senderUuid().toString());
            if (tx.receiverUuid() == null) ps.setNull(3, Types.VARCHAR); else ps.setString(3, tx.receiverUuid().toString());
            ps.setBigDecimal(4, tx.amount());
            ps.setBigDecimal(5, tx.tax());
            ps.setString(6, tx.type());
            ps.setString(7, tx.reason());
            ps.setLong(8, tx.createdAt());
            ps.executeUpdate();
        }
    }

    private EconomyTransactionDto readTransaction(ResultSet rs) throws SQLException {
        return new EconomyTransactionDto(
                UUID.fromString(rs.getString("transaction_id")),
                nullableUuid(rs.getString("sender_uuid")),
                nullableUuid(rs.getString("receiver_uuid")),
                rs.getBigDecimal("amount"),
                rs.getBigDecimal("tax"),
                rs.getString("transaction_type"),
                rs.getString("reason"),
                rs.getLong("created_at")
        );
    }

    private UUID nullableUuid(String raw) {
        return raw == null ? null : UUID.fromString(raw);
    }

    private BigDecimal bounded(BigDecimal balance, BigDecimal maxBalance) {
        return MoneyMath.normalize(balance.max(BigDecimal.ZERO).min(maxBalance));
    }

    private BigDecimal positive(BigDecimal amount) {
        BigDecimal safe = MoneyMath.normalize(amount);
        if (safe.signum() <= 0) {
            throw new IllegalArgumentException("Amount must be positive.");
        }
        return safe;
    }

    private EconomyTransactionDto ledger(UUID sender, UUID receiver, BigDecimal amount, BigDecimal tax, String type, String reason) {
        return new EconomyTransactionDto(
                UUID.randomUUID(),
                sender,
                receiver,
                MoneyMath.normalize(amount),
                MoneyMath.normalize(tax),
                type,
                reason == null ? "" : reason.substring(0, Math.min(reason.length(), 255)),
                System.currentTimeMillis()
        );
    }

    /**
     * Interface funcional que representa uma operação SQL que pode lançar exceções.
     */
    @FunctionalInterface
    private interface SqlSupplier<T> {
        T get() throws SQLException;
    }

    private <T> T inTransaction(Connection conn, SqlSupplier<T> action) throws SQLException {
        boolean autocommit = conn.getAutoCommit();
        conn.setAutoCommit(false);
        try {
            T result = action.get();
            conn.commit();
            return result;
        } catch (SQLException | RuntimeException ex) {
            conn.rollback();
            throw ex;
        } finally {
            conn.setAutoCommit(autocommit);
        }
    }

    private Throwable unwrap(Throwable throwable) {
        Throwable current = throwable;
        while ((current instanceof CompletionException
                || current instanceof ExecutionException)
                && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    private static final class RollbackSignal extends RuntimeException {
        private RollbackSignal(String message) {
            super(message);
        }
    }
}
