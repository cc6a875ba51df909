/*
 * Owns the plugin's database lifecycle. start picks a dialect, builds a data source, validates one
 * connection and runs schema migration on a small worker pool, and only then marks the store
 * ready. After that, every repository created here runs its SQL through query or execute, which
 * borrow a fresh connection per task on that same pool, and callbacks can be moved back to the
 * server main thread. The ready and shuttingDown flags and the volatile data source fields are the
 * state shared between the main thread and the workers. shutdown flushes cached data first, then
 * stops the pool and closes the data source.
 */
package vrx.nexcore.database;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Level;

import javax.sql.DataSource;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.DatabaseSettings;
import vrx.nexcore.database.cache.PlayerDataCache;
import vrx.nexcore.database.migration.SchemaMigrator;
import vrx.nexcore.database.persistence.PersistenceFlushCoordinator;
import vrx.nexcore.database.repository.AnalyticsRepository;
import vrx.nexcore.database.repository.BankRepository;
import vrx.nexcore.database.repository.BroadcastRepository;
import vrx.nexcore.database.repository.CooldownRepository;
import vrx.nexcore.database.repository.DailyRewardsRepository;
import vrx.nexcore.database.repository.EconomyRepository;
import vrx.nexcore.database.repository.HomeRepository;
import vrx.nexcore.database.repository.KitRepository;
import vrx.nexcore.database.repository.MaintenanceRepository;
import vrx.nexcore.database.repository.ModerationRepository;
import vrx.nexcore.database.repository.NicknameRepository;
import vrx.nexcore.database.repository.PlaceholderSnapshotRepository;
import vrx.nexcore.database.repository.PlayerRepository;
import vrx.nexcore.database.repository.PlayerSettingsRepository;
import vrx.nexcore.database.repository.PlaytimeRewardsRepository;
import vrx.nexcore.database.repository.ProfileRepository;
import vrx.nexcore.database.repository.ReportRepository;
import vrx.nexcore.database.repository.RulesRepository;
import vrx.nexcore.database.repository.SpawnRepository;
import vrx.nexcore.database.repository.SupportCaseRepository;
import vrx.nexcore.database.repository.TicketRepository;
import vrx.nexcore.database.repository.TransactionRepository;
import vrx.nexcore.database.repository.WarpRepository;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;
import vrx.nexcore.service.DebugManager;

/**
 * Constructed once. start must complete before repositories can reach the database, and shutdown
 * cannot be undone because shuttingDown is never reset.
 */
public final class DatabaseManager {
    private final JavaPlugin plugin;
    private final ConfigService configService;
    private final DebugManager debugManager;
    private final ThreadPoolExecutor executor;
    /**
     * Set true only after start has validated and migrated the database; submit rejects every task
     * while it is false.
     */
    private final AtomicBoolean ready = new AtomicBoolean(false);
    /**
     * Once shutdown sets it, it stays set, and a start that is still running sees it and abandons
     * initialization.
     */
    private final AtomicBoolean shuttingDown = new AtomicBoolean(false);
    /**
     * Volatile because start and closeDataSource write these fields on one thread while tasks and
     * metrics read them on others.
     */
    private volatile DataSource dataSource;
    /**
     * Non-null only while a MySQL or MariaDB pool exists; SQLite never fills it, so the pool
     * figures in metrics stay at -1 there.
     */
    private volatile HikariDataSource hikariDataSource;
    private volatile DatabaseDialect dialect;

    private final PlayerRepository players;
    private final PlayerSettingsRepository playerSettings;
    private final HomeRepository homes;
    private final EconomyRepository economy;
    private final BankRepository banking;
    private final TransactionRepository transactions;
    private final WarpRepository warps;
    private final SpawnRepository spawns;
    private final KitRepository kits;
    private final NicknameRepository nicknames;
    private final ModerationRepository moderation;
    private final ReportRepository reports;
    private final TicketRepository tickets;
    private final SupportCaseRepository supportCases;
    private final ProfileRepository profiles;
    private final BroadcastRepository broadcasts;
    private final MaintenanceRepository maintenance;
    private final RulesRepository rules;
    private final AnalyticsRepository analytics;
    private final DailyRewardsRepository dailyRewards;
    private final PlaytimeRewardsRepository playtimeRewards;
    private final CooldownRepository cooldowns;
    private final PlaceholderSnapshotRepository placeholderSnapshots;
    private final PlayerDataCache playerCache;
    private final PersistenceFlushCoordinator flushCoordinator;

    public DatabaseManager(
            JavaPlugin plugin,
            ConfigService configService,
            DebugManager debugManager
    ) {
        this.plugin = Objects.requireNonNull(plugin);
        this.configService = Objects.requireNonNull(configService);
        this.debugManager = Objects.requireNonNull(debugManager);
        // The worker count follows the configured pool size but is held between 2 and 4: a maximum
        // pool of 10 gives 4 threads, 3 gives 3, and 1 gives 2.
        int threads = Math.max(2, Math.min(4, configService.databaseSettings().maximumPoolSize()));
        this.executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(threads, runnable -> {
            Thread thread = new Thread(runnable, "NexCore-Database");
            // Daemon threads keep a stuck database task from holding the JVM open at exit.
            thread.setDaemon(true);
            return thread;
        });
        // Each repository receives this manager, so all of them share its executor, readiness
        // check and data source.
        this.players = new PlayerRepository(this);
        this.playerSettings = new PlayerSettingsRepository(this);
        this.homes = new HomeRepository(this);
        this.economy = new EconomyRepository(this);
        this.banking = new BankRepository(this);
        this.transactions = new TransactionRepository(this);
        this.warps = new WarpRepository(this);
        this.spawns = new SpawnRepository(this);
        this.kits = new KitRepository(this);
        this.nicknames = new NicknameRepository(this);
        this.moderation = new ModerationRepository(this);
        this.reports = new ReportRepository(this);
        this.tickets = new TicketRepository(this);
        this.supportCases = new SupportCaseRepository(this);
        this.profiles = new ProfileRepository(this);
        this.broadcasts = new BroadcastRepository(this);
        this.maintenance = new MaintenanceRepository(this);
        this.rules = new RulesRepository(this);
        this.analytics = new AnalyticsRepository(this);
        this.dailyRewards = new DailyRewardsRepository(this);
        this.playtimeRewards = new PlaytimeRewardsRepository(this);
        this.cooldowns = new CooldownRepository(this);
        this.placeholderSnapshots = new PlaceholderSnapshotRepository(this);
        // The cache reads through the player repository. Registering its flushAll with the
        // coordinator is what makes shutdown write cached player data back.
        this.playerCache = new PlayerDataCache(this.players);
        this.flushCoordinator = new PersistenceFlushCoordinator(plugin.getLogger());
        this.flushCoordinator.register("player-data-cache", this.playerCache::flushAll);
    }

    /**
     * Runs on the database executor and completes exceptionally with a CompletionException when
     * initialization fails or is cancelled; callers must wait for it before using any repository.
     */
    public CompletableFuture<Void> start() {
        return CompletableFuture.runAsync(() -> {
            try {
                DatabaseSettings settings = getSettings();
                // The dialect is set before any connection is opened because configureConnection
                // branches on it.
                dialect = switch (settings.type()) {
                    case SQLITE -> DatabaseDialect.SQLITE;
                    case MYSQL -> DatabaseDialect.MYSQL;
                    case MARIADB -> DatabaseDialect.MARIADB;
                };
                dataSource = createDataSource(settings);
                try (Connection connection = dataSource.getConnection()) {
                    configureConnection(connection);
                    // isValid takes whole seconds, so a validation timeout under one second, such
                    // as 500 ms, becomes 0 and is raised to 1.
                    if (!connection.isValid((int) Math.max(1L, settings.validationTimeout().toSeconds()))) {
                        throw new SQLException("JDBC connection validation returned false.");
                    }
                    // Migration runs on this single validated connection before ready is set, so
                    // no repository query can run against an unmigrated schema.
                    new SchemaMigrator().migrate(connection, dialect);
                }
                // A shutdown that began while this was connecting takes precedence: the data
                // source is closed and the future fails with a cancellation instead of reporting
                // ready.
                if (shuttingDown.get()) {
                    closeDataSource();
                    throw new CancellationException("NexCore is shutting down while the database initializes.");
                }
                ready.set(true);
                plugin.getLogger().info("Database ready: " + settings.type().name());
            } catch (CancellationException exception) {
                ready.set(false);
                closeDataSource();
                throw new CompletionException(exception);
            } catch (Exception exception) {
                ready.set(false);
                closeDataSource();
                plugin.getLogger().log(Level.SEVERE,
                        "Could not initialize NexCore persistence: " + exception.getMessage(), exception);
                throw new CompletionException(exception);
            }
        }, executor);
    }

    /**
     * SQLite gets a DriverManagerDataSource over a file inside the plugin folder, while the server
     * dialects get a Hikari pool.
     */
    private DataSource createDataSource(DatabaseSettings settings) throws Exception {
        return switch (settings.type()) {
            case SQLITE -> {
                Class.forName("org.sqlite.JDBC");
                // The configured file name is resolved against the data folder and normalized, so
                // '..' segments are collapsed before the containment check.
                Path file = plugin.getDataFolder().toPath()
                        .resolve(settings.sqliteFile())
                        .normalize();
                // Rejects paths that escape the data folder. For example, a file setting of
                // '../other.db' normalizes to a sibling of the folder and fails here.
                if (!file.startsWith(plugin.getDataFolder().toPath().normalize())) {
                    throw new IllegalArgumentException("SQLite file must stay inside the NexCore data folder.");
                }
                // Creates missing folders, such as a subfolder named in the file setting, so the
                // driver can create the database file.
                if (file.getParent() != null) {
                    Files.createDirectories(file.getParent());
                }
                // transaction_mode=IMMEDIATE makes the SQLite driver take the write lock at the
                // start of each transaction.
                yield new DriverManagerDataSource("jdbc:sqlite:" + file.toAbsolutePath() + "?transaction_mode=IMMEDIATE");
            }
            case MYSQL, MARIADB -> createHikari(settings);
        };
    }

    private HikariDataSource createHikari(DatabaseSettings settings) throws ClassNotFoundException {
        // The driver class for the chosen server is loaded first, so a missing driver fails here
        // with ClassNotFoundException.
        Class.forName(settings.type() == DatabaseSettings.Type.MARIADB
                ? "org.mariadb.jdbc.Driver"
                : "com.mysql.cj.jdbc.Driver");
        HikariConfig config = new HikariConfig();
        String scheme = settings.type() == DatabaseSettings.Type.MARIADB ? "mariadb" : "mysql";
        // The URL passes the configured SSL choice through and fixes the server time zone to UTC.
        config.setJdbcUrl("jdbc:" + scheme + "://" + settings.host() + ":" + settings.port() + "/" + settings.database()
                + "?useSSL=" + settings.useSsl() + "&serverTimezone=UTC&nullDatabaseMeansCurrent=true");
        config.setUsername(settings.username());
        config.setPassword(settings.password());
        config.setMaximumPoolSize(settings.maximumPoolSize());
        // Minimum idle is capped at the pool maximum, so a minimum of 10 with a maximum of 5
        // yields 5.
        config.setMinimumIdle(Math.min(settings.minimumIdle(), settings.maximumPoolSize()));
        config.setConnectionTimeout(toMillis(settings.connectionTimeout()));
        config.setValidationTimeout(toMillis(settings.validationTimeout()));
        config.setPoolName("NexCore-" + settings.type().name());
        // A negative value lets the pool be built without failing on an initial connection
        // attempt; connection problems then surface in start's own validation.
        config.setInitializationFailTimeout(-1L);
        HikariDataSource hikari = new HikariDataSource(config);
        // Kept apart from dataSource so that metrics and closeDataSource can reach pool-specific
        // operations.
        this.hikariDataSource = hikari;
        return hikari;
    }

    /**
     * Floors every timeout at 250 ms: a configured 100 ms becomes 250, and 5 seconds stays 5000.
     */
    private long toMillis(Duration duration) {
        return Math.max(250L, duration.toMillis());
    }

    /**
     * SQLite's foreign_keys and busy_timeout settings last only for one connection, so they are
     * applied to each borrowed connection. busy_timeout makes a locked database wait up to 5000 ms
     * before failing. MySQL and MariaDB connections are left untouched.
     */
    private void configureConnection(Connection connection) throws SQLException {
        if (dialect == DatabaseDialect.SQLITE) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("PRAGMA foreign_keys=ON");
                statement.execute("PRAGMA journal_mode=WAL");
                statement.execute("PRAGMA busy_timeout=5000");
            }
        }
    }

    /**
     * query and execute behave the same; both hand the operation to submit.
     */
    public <T> CompletableFuture<T> query(SqlFunction<T> operation) {
        return submit(operation);
    }

    public <T> CompletableFuture<T> execute(SqlFunction<T> operation) {
        return submit(operation);
    }

    /**
     * Each call borrows its own connection on the executor and closes it once the operation
     * returns, so the operation must finish its work on that connection and must not keep it.
     * SQLException is wrapped in CompletionException, and other runtime exceptions from the
     * operation also complete the future exceptionally.
     */
    private <T> CompletableFuture<T> submit(SqlFunction<T> operation) {
        return CompletableFuture.supplyAsync(() -> {
            // Both must hold. A task that runs after shutdown or a failed start fails with
            // IllegalStateException instead of touching a released data source.
            if (!ready.get() || dataSource == null) {
                throw new CompletionException(new IllegalStateException("Database is not ready."));
            }
            try (Connection connection = dataSource.getConnection()) {
                configureConnection(connection);
                return operation.apply(connection);
            } catch (SQLException exception) {
                throw new CompletionException(exception);
            }
        }, executor);
    }

    /**
     * Runs the callback at once when already on the server main thread; otherwise it schedules the
     * callback for the next server tick.
     */
    public void onMainThread(Runnable callback) {
        if (Bukkit.isPrimaryThread()) {
            callback.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, callback);
        }
    }

    /**
     * The callback runs on the main thread only on success. Any failure, including the not-ready
     * case, is logged as a warning and the callback is skipped, so callers receive no error
     * signal.
     */
    public <T> void thenAcceptMainThread(CompletableFuture<T> future, Consumer<T> callback) {
        future.whenComplete((result, error) -> onMainThread(() -> {
            if (error != null) {
                plugin.getLogger().log(Level.WARNING, "Asynchronous database operation failed.", error);
                return;
            }
            callback.accept(result);
        }));
    }

    public DatabaseSettings getSettings() {
        return configService.databaseSettings();
    }

    /**
     * The lower-case name of the configured type, such as 'mariadb'; it reflects configuration and
     * is available even before start has connected.
     */
    public String getConfiguredStorageType() {
        return getSettings().type().name().toLowerCase();
    }

    public StorageCapabilities storageCapabilities() {
        return StorageCapabilities.forType(getSettings().type());
    }

    /**
     * True only for MySQL and MariaDB, as decided by StorageCapabilities.forType.
     */
    public boolean supportsSharedStorage() {
        return storageCapabilities().sharedPersistence();
    }

    /**
     * Guard for features that need several servers to see the same rows; with SQLite it throws an
     * exception that names the feature.
     */
    public void requireSharedStorage(String feature) {
        if (!supportsSharedStorage()) {
            throw new IllegalStateException(feature + " requires shared MySQL or MariaDB storage; SQLite is local-only.");
        }
    }

    /**
     * Reports the ready flag rather than probing the server, so it stays true if the server goes
     * away, until shutdown clears it.
     */
    public boolean isConnected() {
        return ready.get();
    }

    /**
     * Fails until start has resolved a dialect; the value stays set after shutdown.
     */
    public DatabaseDialect dialect() {
        if (dialect == null) {
            throw new IllegalStateException("Database dialect is not initialized.");
        }
        return dialect;
    }

    public PlayerRepository players() {
        return players;
    }

    public PlayerSettingsRepository playerSettings() {
        return playerSettings;
    }

    public HomeRepository homes() {
        return homes;
    }

    public EconomyRepository economy() {
        return economy;
    }

    public BankRepository banking() {
        return banking;
    }

    public TransactionRepository transactions() {
        return transactions;
    }

    public WarpRepository warps() {
        return warps;
    }

    public SpawnRepository spawns() {
        return spawns;
    }

    public KitRepository kits() {
        return kits;
    }

    public NicknameRepository nicknames() {
        return nicknames;
    }

    public ModerationRepository moderation() {
        return moderation;
    }

    public ReportRepository reports() {
        return reports;
    }

    public TicketRepository tickets() {
        return tickets;
    }

    public SupportCaseRepository supportCases() {
        return supportCases;
    }

    public ProfileRepository profiles() {
        return profiles;
    }

    public BroadcastRepository broadcasts() {
        return broadcasts;
    }

    public MaintenanceRepository maintenance() {
        return maintenance;
    }

    public RulesRepository rules() {
        return rules;
    }

    public AnalyticsRepository analytics() {
        return analytics;
    }

    public DailyRewardsRepository dailyRewards() {
        return dailyRewards;
    }

    public PlaytimeRewardsRepository playtimeRewards() {
        return playtimeRewards;
    }

    public CooldownRepository cooldowns() {
        return cooldowns;
    }

    public PlaceholderSnapshotRepository placeholderSnapshots() {
        return placeholderSnapshots;
    }

    public PlayerDataCache playerCache() {
        return playerCache;
    }

    public PersistenceFlushCoordinator flushCoordinator() {
        return flushCoordinator;
    }

    /**
     * Snapshot for diagnostics. The four connection counts are -1 when no Hikari pool is open or
     * its MXBean is unavailable, which includes every SQLite setup.
     */
    public record DatabaseMetrics(
            boolean connected,
            String storageType,
            int activeTasks,
            int queuedTasks,
            long completedTasks,
            int cachedPlayers,
            int flushParticipants,
            int activeConnections,
            int idleConnections,
            int totalConnections,
            int waitingThreads
    ) {
    }

    public DatabaseMetrics metrics() {
        // Read once into a local variable so that a concurrent closeDataSource clearing the field
        // cannot change it partway through.
        HikariDataSource hikari = this.hikariDataSource;
        int activeConnections = -1;
        int idleConnections = -1;
        int totalConnections = -1;
        int waitingThreads = -1;
        if (hikari != null && !hikari.isClosed()) {
            try {
                HikariPoolMXBean pool = hikari.getHikariPoolMXBean();
                if (pool != null) {
                    activeConnections = pool.getActiveConnections();
                    idleConnections = pool.getIdleConnections();
                    totalConnections = pool.getTotalConnections();
                    waitingThreads = pool.getThreadsAwaitingConnection();
                }
            } catch (RuntimeException ignored) {
                // Metrics are diagnostic only and must not affect runtime behavior.
            }
        }
        return new DatabaseMetrics(
                ready.get(),
                getConfiguredStorageType(),
                executor.getActiveCount(),
                executor.getQueue().size(),
                executor.getCompletedTaskCount(),
                playerCache.size(),
                flushCoordinator.size(),
                activeConnections,
                idleConnections,
                totalConnections,
                waitingThreads
        );
    }

    /**
     * Only the first call proceeds. Cached data is flushed while ready is still true and the
     * executor still accepts work; then the executor drains; only after that is the store marked
     * not ready and the data source closed.
     */
    public void shutdown() {
        if (!shuttingDown.compareAndSet(false, true)) {
            return;
        }
        try {
            if (ready.get()) {
                // The flush runs only if start succeeded and gets a 12 second budget; its result
                // only decides whether the debug message is written.
                boolean flushed = flushCoordinator.flushAll(Duration.ofSeconds(12));
                if (flushed) {
                    debugManager.debug("Flushed registered persistence participants before database shutdown.", plugin.getLogger());
                }
            }
        } finally {
        executor.shutdown();
        try {
            // Queued tasks get 10 seconds to finish. After that, running tasks are interrupted and
            // given 2 more seconds.
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Database executor did not stop within 10 seconds; cancelling remaining tasks.");
                executor.shutdownNow();
                executor.awaitTermination(2, TimeUnit.SECONDS);
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            executor.shutdownNow();
        } finally {
            ready.set(false);
            closeDataSource();
        }
        }
    }

    /**
     * Closes the Hikari pool when one is present and clears both references, so submit rejects any
     * later task; a second call finds nothing to close.
     */
    private void closeDataSource() {
        HikariDataSource hikari = hikariDataSource;
        if (hikari != null) {
            hikari.close();
            hikariDataSource = null;
        }
        dataSource = null;
    }
}
