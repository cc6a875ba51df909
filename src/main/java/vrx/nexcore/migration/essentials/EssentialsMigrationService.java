/*
 * Imports EssentialsX data (players, homes, warps, balances, nicknames, kits, jails and the global
 * spawn) into this plugin's database, or reports only what an import would do when run dry. A run
 * reads the Essentials folders on a background thread, parses kits on the main thread, then either
 * counts existing rows or zips the source folders and inserts everything in one transaction. Each
 * category's found, imported, duplicate and invalid counts go into a report that is saved as YAML
 * and sent to the command sender. The shared running flag allows one run at a time and is cleared
 * on every exit path.
 */
package vrx.nexcore.migration.essentials;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.database.DatabaseDialect;
import vrx.nexcore.main;

public final class EssentialsMigrationService
{

    /**
     * Second-resolution UTC stamp used in both backup and report file names.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC);
    private final main plugin;
    private final EssentialsDataReader reader = new EssentialsDataReader();
    private final EssentialsKitParser kitParser = new EssentialsKitParser();
    /**
     * Guards against overlapping runs; set by start and cleared on the not-found path, on failure,
     * or once the report file has been attempted.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    public EssentialsMigrationService(main plugin)
    {
        this.plugin = plugin;
    }

    public boolean isRunning()
    {
        return running.get();
    }

    /**
     * Chains read → kit parse → dry count or backup-then-import → report, with each stage in its
     * own future so file and database work stay off the main thread. Messages to the sender always
     * go back through the main thread.
     */
    public void start(CommandSender sender, boolean dryRun)
    {
        // Atomic test-and-set, so two near-simultaneous commands cannot both pass the check.
        if (!running.compareAndSet(false, true))
        {
            plugin.getMessageService().send(sender, "migration.essentials-already-running");
            return;
        }

        // Source folders are resolved as siblings of this plugin's data folder inside the shared
        // plugins directory.
        Path plugins = plugin.getDataFolder().toPath().getParent();
        Path essentials = plugins.resolve("Essentials").normalize();
        Path spawn = plugins.resolve("EssentialsSpawn").normalize();
        // Only the Essentials folder is required; a missing EssentialsSpawn folder just means no
        // spawn is read and no spawn backup is made.
        if (!Files.isDirectory(essentials))
        {
            // The flag must be cleared here because no future is created on this path to clear it
            // later.
            running.set(false);
            plugin.getMessageService().send(sender, "migration.essentials-not-found");
            return;
        }

        // Start time is taken before the async read, so report durations include scanning.
        long started = System.currentTimeMillis();
        progress(sender, dryRun ? "migration.essentials-dry-start" : "migration.essentials-run-start", Map.of());
        CompletableFuture.supplyAsync(() ->
        {
            try
            {
                return reader.read(essentials, spawn);
            } catch (IOException exception)
            {
                // Checked IO errors are wrapped so they travel down the future chain and reach the
                // failure branch below.
                throw new CompletionException(exception);
            }
        }).thenCompose(plan -> prepareKitsOnMain(plan)
                .thenCompose(kits ->
                {
                    // The entry total counts every record across categories, with spawn counted as
                    // 0 or 1.
                    progress(sender, "migration.essentials-scan-complete", Map.of("entries", String.valueOf(foundCount(plan))));
                    if (dryRun)
                    {
                        return analyze(plan, kits, started);
                    }

                    return CompletableFuture.supplyAsync(() ->
                    {
                        try
                        {
                            // The backup is made before importPlan, so a backup failure stops the
                            // run before any database write.
                            return backupSources(essentials, spawn);
                        } catch (IOException exception)
                        {
                            throw new CompletionException(exception);
                        }
                    }).thenCompose(backup ->
                    {
                        progress(sender, "migration.essentials-backup-created", Map.of("backup", backup.toString()));
                        progress(sender, "migration.essentials-importing", Map.of());
                        return importPlan(plan, kits, backup, started);
                    });
                })).whenComplete((report, error) ->
        {
            // Any failure in reading, parsing, backup or import ends here; running is cleared
            // first so a new run can be started right away.
            if (error != null)
            {
                running.set(false);
                plugin.getDatabaseManager().onMainThread(() ->
                {
                    plugin.getLogger().log(Level.SEVERE, "EssentialsX migration failed.", error);
                    plugin.getMessageService().send(sender, "migration.essentials-failed", Map.of(
                            "error", rootMessage(error)
                    ));
                });
                return;
            }

            // The report is written on a background thread, and running is only cleared after that
            // attempt, so a new run cannot begin while the report is still being saved.
            CompletableFuture.supplyAsync(() -> writeReport(report)).whenComplete((reportFile, reportError) ->
            {
                running.set(false);
                plugin.getDatabaseManager().onMainThread(() ->
                {
                    if (reportError != null)
                    {
                        plugin.getLogger().log(Level.WARNING, "Could not finish EssentialsX migration report output.", reportError);
                    }
                    plugin.getMessageService().send(sender, "migration.essentials-complete", Map.of(
                            "mode", report.dryRun() ? "dry-run" : "import",
                            "imported", String.valueOf(report.totalImported()),
                            "duplicates", String.valueOf(report.totalDuplicates()),
                            "invalid", String.valueOf(report.totalInvalid()),
                            "report", reportFile == null ? "n/a" : reportFile.toString()
                    ));
                    sendCategorySummary(sender, report);
                });
            });
        });
    }

    /**
     * Kit parsing is moved onto the main thread, and the returned future is completed by hand from
     * there. Kits sharing a name overwrite one another, so the last parse wins. Map.copyOf gives
     * an unmodifiable map whose iteration order is unspecified, so the order of kit messages in
     * the skipped list is not fixed.
     */
    private CompletableFuture<Map<String, EssentialsKitParser.ParsedKit>> prepareKitsOnMain(EssentialsMigrationPlan plan)
    {
        CompletableFuture<Map<String, EssentialsKitParser.ParsedKit>> future = new CompletableFuture<>();
        plugin.getDatabaseManager().onMainThread(() ->
        {
            try
            {
                Map<String, EssentialsKitParser.ParsedKit> parsed = new LinkedHashMap<>();
                for (EssentialsMigrationPlan.KitRecord kit : plan.kits())
                {
                    parsed.put(kit.name(), kitParser.parse(kit));
                }
                future.complete(Map.copyOf(parsed));
            } catch (RuntimeException exception)
            {
                // Runtime errors from the parser fail the future instead of escaping into the
                // main-thread task.
                future.completeExceptionally(exception);
            }
        });
        return future;
    }

    /**
     * Dry run: the same counts are computed as in an import, but only by querying existing rows.
     */
    private CompletableFuture<EssentialsMigrationReport> analyze(EssentialsMigrationPlan plan, Map<String, EssentialsKitParser.ParsedKit> kits, long started)
    {
        return plugin.getDatabaseManager().query(c -> buildDryReport(c, plan, kits, started));
    }

    /**
     * Categories are inserted in a fixed order, which becomes the order of report sections and
     * summary messages. Dry checks match one exact value per category, so they do not repeat the
     * import's case-insensitive name checks, nickname normalization, or blank and over-length
     * nickname rules. Entries repeated within the plan are not counted as duplicates of each
     * other, because nothing is written.
     */
    private EssentialsMigrationReport buildDryReport(Connection c, EssentialsMigrationPlan plan, Map<String, EssentialsKitParser.ParsedKit> kits, long started) throws SQLException
    {
        Map<String, EssentialsMigrationReport.Counts> counts = new LinkedHashMap<>();
        counts.put("players", dryCounts(c, "players", "uuid", plan.players().stream().map(v -> v.uuid().toString()).toList(), 0));
        // Homes are keyed by player and name. Both parts are joined with a NUL character so
        // dryComposite can split them again; for example, a home "base" becomes "<uuid>\0base".
        counts.put("homes", dryComposite(c, "homes", "player_uuid", "name", plan.homes().stream().map(v -> v.uuid().toString() + "\0" + v.name()).toList(), 0));
        counts.put("warps", dryCounts(c, "warps", "name", plan.warps().stream().map(EssentialsMigrationPlan.WarpRecord::name).toList(), 0));
        counts.put("economy", dryCounts(c, "economy_accounts", "player_uuid", plan.economy().stream().map(v -> v.uuid().toString()).toList(), 0));
        counts.put("nicknames", dryCounts(c, "nicknames", "player_uuid", plan.nicknames().stream().map(v -> v.uuid().toString()).toList(), 0));
        // Kit invalid counts are item lines, not kits; two kits with 1 and 2 bad lines give 3.
        int badKitLines = kits.values().stream().mapToInt(v -> v.invalidLines().size()).sum();
        counts.put("kits", dryCounts(c, "kits", "name", plan.kits().stream().map(EssentialsMigrationPlan.KitRecord::name).toList(), badKitLines));
        counts.put("jails", dryCounts(c, "jail_locations", "name", plan.jails().stream().map(EssentialsMigrationPlan.LocationRecord::name).toList(), 0));
        // Spawn is checked only under the fixed scope key "global", matching importSpawn.
        counts.put("spawn", dryCounts(c, "spawn_locations", "scope_key", plan.spawn() == null ? List.of() : List.of("global"), 0));
        return new EssentialsMigrationReport(true, null, counts, combinedSkipped(plan, kits), started, System.currentTimeMillis());
    }

    /**
     * One prepared statement is reused for every value. Table and column names are concatenated
     * into the SQL text, while values are bound as parameters. Imported is derived as found minus
     * duplicates; for example, 10 values with 3 matches give (10, 7, 3, invalid).
     */
    private EssentialsMigrationReport.Counts dryCounts(Connection c, String table, String column, List<String> values, int invalid) throws SQLException
    {
        int duplicates = 0;
        String sql = "SELECT 1 FROM " + table + " WHERE " + column + "=? LIMIT 1";
        try (PreparedStatement statement = c.prepareStatement(sql))
        {
            for (String value : values)
            {
                statement.setString(1, value);
                try (ResultSet resultSet = statement.executeQuery())
                {
                    if (resultSet.next())
                    {
                        duplicates++;
                    }
                }
            }
        }
        return new EssentialsMigrationReport.Counts(values.size(), values.size() - duplicates, duplicates, invalid);
    }

    /**
     * Same counting as dryCounts, but each value carries two key parts bound to the two
     * placeholders.
     */
    private EssentialsMigrationReport.Counts dryComposite(Connection c, String table, String first, String second, List<String> values, int invalid) throws SQLException
    {
        int duplicates = 0;
        try (PreparedStatement statement = c.prepareStatement("SELECT 1 FROM " + table + " WHERE " + first + "=? AND " + second + "=? LIMIT 1"))
        {
            for (String value : values)
            {
                // Values are "first\0second" pairs.
                String[] parts = value.split("\0", 2);
                statement.setString(1, parts[0]);
                statement.setString(2, parts[1]);
                try (ResultSet resultSet = statement.executeQuery())
                {
                    if (resultSet.next())
                    {
                        duplicates++;
                    }
                }
            }
        }
        return new EssentialsMigrationReport.Counts(values.size(), values.size() - duplicates, duplicates, invalid);
    }

    private CompletableFuture<EssentialsMigrationReport> importPlan(EssentialsMigrationPlan plan, Map<String, EssentialsKitParser.ParsedKit> kits, Path backup, long started)
    {
        // All categories are written inside one transaction, so an error in any category rolls
        // back every earlier one too. The connection's previous auto-commit mode is restored in
        // the finally block whatever the outcome.
        return plugin.getDatabaseManager().execute(c ->
        {
            boolean old = c.getAutoCommit();
            c.setAutoCommit(false);
            try
            {
                // Counters start with found totals and the pre-counted invalid kit lines; each
                // import method then adds imported, duplicate or invalid counts to its own entry.
                Map<String, MutableCounts> counts = initCounts(plan, kits);
                importPlayers(c, plan, counts.get("players"));
                importHomes(c, plan, counts.get("homes"));
                importWarps(c, plan, counts.get("warps"));
                importEconomy(c, plan, counts.get("economy"));
                importNicknames(c, plan, counts.get("nicknames"));
                importKits(c, plan, kits, counts.get("kits"));
                importJails(c, plan, counts.get("jails"));
                importSpawn(c, plan, counts.get("spawn"));
                c.commit();
                Map<String, EssentialsMigrationReport.Counts> frozen = new LinkedHashMap<>();
                // Mutable counters are only frozen into report counts after the commit succeeds.
                counts.forEach((k, value) -> frozen.put(k, value.freeze()));
                return new EssentialsMigrationReport(false, backup, frozen, combinedSkipped(plan, kits), started, System.currentTimeMillis());
            } catch (SQLException | RuntimeException exception)
            {
                c.rollback();
                throw exception;
            } finally
            {
                c.setAutoCommit(old);
            }
        });
    }

    /**
     * Key order here must match the keys fetched in importPlan, since a missing key would pass
     * null into an import method.
     */
    private Map<String, MutableCounts> initCounts(EssentialsMigrationPlan plan, Map<String, EssentialsKitParser.ParsedKit> kits)
    {
        Map<String, MutableCounts> counts = new LinkedHashMap<>();
        counts.put("players", new MutableCounts(plan.players().size(), 0));
        counts.put("homes", new MutableCounts(plan.homes().size(), 0));
        counts.put("warps", new MutableCounts(plan.warps().size(), 0));
        counts.put("economy", new MutableCounts(plan.economy().size(), 0));
        counts.put("nicknames", new MutableCounts(plan.nicknames().size(), 0));
        // Kits start with invalid set to the number of unsupported item lines; importKits later
        // adds one for each kit that has no usable data.
        counts.put("kits", new MutableCounts(plan.kits().size(), kits.values().stream().mapToInt(kit -> kit.invalidLines().size()).sum()));
        counts.put("jails", new MutableCounts(plan.jails().size(), 0));
        counts.put("spawn", new MutableCounts(plan.spawn() == null ? 0 : 1, 0));
        return counts;
    }

    /**
     * Players are upserted rather than skipped. The existence check runs before the write, so a
     * player already present is counted as a duplicate even though its row may still be changed.
     */
    private void importPlayers(Connection c, EssentialsMigrationPlan plan, MutableCounts count) throws SQLException
    {
        // Merge rules: the stored name is replaced only when the incoming last_seen is the same or
        // newer; first_seen keeps the minimum and last_seen the maximum. For example, stored (100,
        // 500, "A") merged with incoming (50, 400, "B") gives (50, 500, "A"). In the MySQL form,
        // name must stay the first assignment so it compares against the old last_seen, because
        // later assignments there see values already updated.
        String sql = plugin.getDatabaseManager().dialect() == DatabaseDialect.SQLITE
                ? "INSERT INTO players(uuid,name,first_seen,last_seen) VALUES(?,?,?,?) " +
                "ON CONFLICT(uuid) DO UPDATE SET name=CASE WHEN excluded.last_seen>=players.last_seen THEN excluded.name ELSE players.name END, " +
                "first_seen=MIN(players.first_seen,excluded.first_seen), last_seen=MAX(players.last_seen,excluded.last_seen)"
                : "INSERT INTO players(uuid,name,first_seen,last_seen) VALUES(?,?,?,?) " +
                "ON DUPLICATE KEY UPDATE name=IF(VALUES(last_seen)>=last_seen,VALUES(name),name)," +
                "first_seen=LEAST(first_seen,VALUES(first_seen)),last_seen=GREATEST(last_seen,VALUES(last_seen))";
        try (PreparedStatement exists = c.prepareStatement("SELECT 1 FROM players WHERE uuid=?"); PreparedStatement statement = c.prepareStatement(sql))
        {
            for (EssentialsMigrationPlan.PlayerRecord record : plan.players())
            {
                boolean duplicate = exists(exists, record.uuid().toString());
                statement.setString(1, record.uuid().toString());
                statement.setString(2, record.name());
                statement.setLong(3, record.firstSeen());
                statement.setLong(4, record.lastSeen());
                statement.executeUpdate();
                if (duplicate)
                {
                    count.duplicates++;
                } else
                {
                    count.imported++;
                }
            }
        }
    }

    /**
     * A home counts as a duplicate when the same player already has one with exactly that name.
     * The name is compared as-is, and the existing home is left unchanged.
     */
    private void importHomes(Connection c, EssentialsMigrationPlan plan, MutableCounts count) throws SQLException
    {
        try (PreparedStatement exists = c.prepareStatement("SELECT 1 FROM homes WHERE player_uuid=? AND name=?"); PreparedStatement statement = c.prepareStatement("INSERT INTO homes(player_uuid,name,world,x,y,z,yaw,pitch,created_at) VALUES(?,?,?,?,?,?,?,?,?)"))
        {
            // One timestamp is taken per batch, so every home imported in this run shares the same
            // created_at.
            long now = System.currentTimeMillis();
            for (EssentialsMigrationPlan.HomeRecord record : plan.homes())
            {
                // Rows inserted earlier in this transaction are visible to the check, so a home
                // repeated in the plan is imported once and then counted as a duplicate.
                if (exists(exists, record.uuid().toString(), record.name()))
                {
                    count.duplicates++;
                    continue;
                }
                statement.setString(1, record.uuid().toString());
                statement.setString(2, record.name());
                statement.setString(3, record.world());
                statement.setDouble(4, record.x());
                statement.setDouble(5, record.y());
                statement.setDouble(6, record.z());
                statement.setFloat(7, record.yaw());
                statement.setFloat(8, record.pitch());
                statement.setLong(9, now);
                statement.executeUpdate();
                count.imported++;
            }
        }
    }

    /**
     * Warp names are compared case-insensitively, so "Shop" is skipped when "shop" exists. New
     * warps get fixed defaults: category, icon, description, unprotected, zero cost and sort order
     * 0.
     */
    private void importWarps(Connection c, EssentialsMigrationPlan plan, MutableCounts count) throws SQLException
    {
        try (PreparedStatement exists = c.prepareStatement("SELECT 1 FROM warps WHERE LOWER(name)=LOWER(?)"); PreparedStatement statement = c.prepareStatement("INSERT INTO warps(name,world,x,y,z,yaw,pitch,category,icon,description,protected,cost,sort_order,updated_at) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)"))
        {
            long now = System.currentTimeMillis();
            for (EssentialsMigrationPlan.WarpRecord record : plan.warps())
            {
                if (exists(exists, record.name()))
                {
                    count.duplicates++;
                    continue;
                }
                statement.setString(1, record.name());
                statement.setString(2, record.world());
                statement.setDouble(3, record.x());
                statement.setDouble(4, record.y());
                statement.setDouble(5, record.z());
                statement.setFloat(6, record.yaw());
                statement.setFloat(7, record.pitch());
                statement.setString(8, "essentials");
                statement.setString(9, "ENDER_PEARL");
                statement.setString(10, "Migrated from EssentialsX");
                statement.setBoolean(11, false);
                statement.setBigDecimal(12, BigDecimal.ZERO);
                statement.setInt(13, 0);
                statement.setLong(14, now);
                statement.executeUpdate();
                count.imported++;
            }
        }
    }

    /**
     * An existing account is never changed or added to; the Essentials balance is only used when
     * the player has no account yet.
     */
    private void importEconomy(Connection c, EssentialsMigrationPlan plan, MutableCounts count) throws SQLException
    {
        try (PreparedStatement exists = c.prepareStatement("SELECT 1 FROM economy_accounts WHERE player_uuid=?"); PreparedStatement statement = c.prepareStatement("INSERT INTO economy_accounts(player_uuid,balance,updated_at) VALUES(?,?,?)"))
        {
            long now = System.currentTimeMillis();
            for (EssentialsMigrationPlan.EconomyRecord record : plan.economy())
            {
                if (exists(exists, record.uuid().toString()))
                {
                    count.duplicates++;
                    continue;
                }
                statement.setString(1, record.uuid().toString());
                statement.setBigDecimal(2, record.balance());
                statement.setLong(3, now);
                statement.executeUpdate();
                count.imported++;
            }
        }
    }

    /**
     * A nickname is rejected as a duplicate if the player already has any nickname, or if another
     * entry already uses the same normalized form.
     */
    private void importNicknames(Connection c, EssentialsMigrationPlan plan, MutableCounts count) throws SQLException
    {
        try (PreparedStatement existsPlayer = c.prepareStatement("SELECT 1 FROM nicknames WHERE player_uuid=?"); PreparedStatement existsName = c.prepareStatement("SELECT 1 FROM nicknames WHERE normalized_name=?"); PreparedStatement statement = c.prepareStatement("INSERT INTO nicknames(player_uuid,nickname,normalized_name,updated_at) VALUES(?,?,?,?)"))
        {
            long now = System.currentTimeMillis();
            for (EssentialsMigrationPlan.NicknameRecord record : plan.nicknames())
            {
                String normalized = normalizeNick(record.nickname());
                // Validity is checked on the normalized form before duplicates, so a nickname made
                // only of color codes counts as invalid, not as a duplicate. The 64-character
                // limit applies after codes are removed.
                if (normalized.isBlank() || normalized.length() > 64)
                {
                    count.invalid++;
                    continue;
                }
                if (exists(existsPlayer, record.uuid().toString()) || exists(existsName, normalized))
                {
                    count.duplicates++;
                    continue;
                }
                statement.setString(1, record.uuid().toString());
                statement.setString(2, record.nickname());
                statement.setString(3, normalized);
                statement.setLong(4, now);
                statement.executeUpdate();
                count.imported++;
            }
        }
    }

    /**
     * Kit names are matched exactly. A kit whose parse result is missing or has an empty item blob
     * is counted as invalid, not inserted.
     */
    private void importKits(Connection c, EssentialsMigrationPlan plan, Map<String, EssentialsKitParser.ParsedKit> parsed, MutableCounts count) throws SQLException
    {
        try (PreparedStatement exists = c.prepareStatement("SELECT 1 FROM kits WHERE name=?"); PreparedStatement statement = c.prepareStatement("INSERT INTO kits(name,items,icon,cooldown_ms,one_time,first_join,permission_required,created_at,updated_at) VALUES(?,?,?,?,?,?,?,?,?)"))
        {
            long now = System.currentTimeMillis();
            for (EssentialsMigrationPlan.KitRecord record : plan.kits())
            {
                if (exists(exists, record.name()))
                {
                    count.duplicates++;
                    continue;
                }
                EssentialsKitParser.ParsedKit kit = parsed.get(record.name());
                if (kit == null || kit.data().length == 0)
                {
                    count.invalid++;
                    continue;
                }
                // A negative delay marks a one-time kit with no cooldown.
                long cooldown = record.delaySeconds() < 0L ? 0L : Math.max(0L, record.delaySeconds() * 1000L);
                statement.setString(1, record.name());
                statement.setBytes(2, kit.data());
                statement.setString(3, "CHEST");
                statement.setLong(4, cooldown);
                // Imported kits are flagged as not first-join and as requiring a permission, with
                // a fixed chest icon.
                statement.setBoolean(5, record.delaySeconds() < 0L);
                statement.setBoolean(6, false);
                statement.setBoolean(7, true);
                statement.setLong(8, now);
                statement.setLong(9, now);
                statement.executeUpdate();
                count.imported++;
            }
        }
    }

    /**
     * Jail names are compared case-insensitively, like warps. Unlike the other tables, jails store
     * no timestamp column.
     */
    private void importJails(Connection c, EssentialsMigrationPlan plan, MutableCounts count) throws SQLException
    {
        try (PreparedStatement exists = c.prepareStatement("SELECT 1 FROM jail_locations WHERE LOWER(name)=LOWER(?)"); PreparedStatement statement = c.prepareStatement("INSERT INTO jail_locations(name,world,x,y,z,yaw,pitch) VALUES(?,?,?,?,?,?,?)"))
        {
            for (EssentialsMigrationPlan.LocationRecord record : plan.jails())
            {
                if (exists(exists, record.name()))
                {
                    count.duplicates++;
                    continue;
                }
                statement.setString(1, record.name());
                statement.setString(2, record.world());
                statement.setDouble(3, record.x());
                statement.setDouble(4, record.y());
                statement.setDouble(5, record.z());
                statement.setFloat(6, record.yaw());
                statement.setFloat(7, record.pitch());
                statement.executeUpdate();
                count.imported++;
            }
        }
    }

    /**
     * At most one spawn is handled. When no spawn was read, found is 0 and nothing changes. An
     * existing global spawn is kept and counted as one duplicate.
     */
    private void importSpawn(Connection c, EssentialsMigrationPlan plan, MutableCounts count) throws SQLException
    {
        if (plan.spawn() == null)
        {
            return;
        }
        try (PreparedStatement exists = c.prepareStatement("SELECT 1 FROM spawn_locations WHERE scope_key='global'"); PreparedStatement statement = c.prepareStatement("INSERT INTO spawn_locations(scope_key,world,x,y,z,yaw,pitch,updated_at) VALUES('global',?,?,?,?,?,?,?)"))
        {
            try (ResultSet resultSet = exists.executeQuery())
            {
                if (resultSet.next())
                {
                    count.duplicates++;
                    return;
                }
            }
            EssentialsMigrationPlan.LocationRecord spawnRecord = plan.spawn();
            statement.setString(1, spawnRecord.world());
            statement.setDouble(2, spawnRecord.x());
            statement.setDouble(3, spawnRecord.y());
            statement.setDouble(4, spawnRecord.z());
            statement.setFloat(5, spawnRecord.yaw());
            statement.setFloat(6, spawnRecord.pitch());
            statement.setLong(7, System.currentTimeMillis());
            statement.executeUpdate();
            count.imported++;
        }
    }

    /**
     * Binds the values to placeholders 1..n in order, so the number of values passed must match
     * the number of placeholders in the statement. The statement is reused by callers, and each
     * call overwrites the earlier bindings.
     */
    private boolean exists(PreparedStatement statement, String... values) throws SQLException
    {
        for (int i = 0; i < values.length; i++)
        {
            statement.setString(i + 1, values[i]);
        }
        try (ResultSet result = statement.executeQuery())
        {
            return result.next();
        }
    }

    /**
     * Backups go under the plugin's data folder in a timestamped zip. CREATE_NEW makes a second
     * backup in the same UTC second fail instead of overwriting, which aborts that run before
     * importing.
     */
    private Path backupSources(Path essentials, Path spawn) throws IOException
    {
        Path dir = plugin.getDataFolder().toPath().resolve("backups/migrations");
        Files.createDirectories(dir);
        Path zip = dir.resolve("essentials-" + STAMP.format(Instant.now()) + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip, StandardOpenOption.CREATE_NEW)))
        {
            // Entries are prefixed with the source folder name so both trees can share one archive
            // without path clashes.
            zipTree(out, essentials, "Essentials/");
            if (Files.isDirectory(spawn))
            {
                zipTree(out, spawn, "EssentialsSpawn/");
            }
        }
        return zip;
    }

    /**
     * Only regular files are stored, so empty directories do not appear in the archive. Paths are
     * made relative to the root and backslashes become '/', so entry names are the same on every
     * OS.
     */
    private void zipTree(ZipOutputStream out, Path root, String prefix) throws IOException
    {
        // Files.walk holds open directory handles, so the stream is closed by try-with-resources.
        try (var stream = Files.walk(root))
        {
            for (Path file : stream.filter(Files::isRegularFile).toList())
            {
                Path rel = root.relativize(file);
                ZipEntry entry = new ZipEntry(prefix + rel.toString().replace('\\', '/'));
                out.putNextEntry(entry);
                Files.copy(file, out);
                out.closeEntry();
            }
        }
    }

    /**
     * Any failure is logged and turns into a null path, which the completion message shows as
     * "n/a"; the report never fails the migration. The file name uses the finish time, so dry runs
     * and imports produce separately named files.
     */
    private Path writeReport(EssentialsMigrationReport report)
    {
        try
        {
            Path dir = plugin.getDataFolder().toPath().resolve("migration-reports");
            Files.createDirectories(dir);
            Path file = dir.resolve("essentials-" + STAMP.format(Instant.ofEpochMilli(report.finishedAt())) + ".yml");
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.set("migration", "EssentialsX");
            yaml.set("dry-run", report.dryRun());
            yaml.set("started-at", report.startedAt());
            yaml.set("finished-at", report.finishedAt());
            // Setting a null value removes the key, so dry-run reports have no backup entry.
            yaml.set("backup", report.backup() == null ? null : report.backup().toString());
            report.categories().forEach((name, category) ->
            {
                // Each category gets its own nested section, keyed by the category name from the
                // report map.
                String base = "categories." + name;
                yaml.set(base + ".found", category.found());
                yaml.set(base + ".imported", category.imported());
                yaml.set(base + ".duplicates", category.duplicates());
                yaml.set(base + ".invalid", category.invalid());
            });
            yaml.set("skipped", report.skipped());
            yaml.save(file.toFile());
            return file;
        } catch (Exception exception)
        {
            plugin.getLogger().log(Level.WARNING, "Could not write EssentialsX migration report.", exception);
            return null;
        }
    }

    /**
     * One message per category, in the report's map order.
     */
    private void sendCategorySummary(CommandSender sender, EssentialsMigrationReport report)
    {
        report.categories().forEach((name, category) -> plugin.getMessageService().send(sender, "migration.essentials-category", Map.of(
                "category", name,
                "found", String.valueOf(category.found()),
                "imported", String.valueOf(category.imported()),
                "duplicates", String.valueOf(category.duplicates()),
                "invalid", String.valueOf(category.invalid())
        )));
    }

    /**
     * Progress calls come from async stages, so the send is handed to the main thread.
     */
    private void progress(CommandSender sender, String key, Map<String, String> placeholders)
    {
        plugin.getDatabaseManager().onMainThread(() -> plugin.getMessageService().send(sender, key, placeholders));
    }

    private int foundCount(EssentialsMigrationPlan p)
    {
        return p.players().size() + p.homes().size() + p.warps().size() + p.economy().size()
                + p.nicknames().size() + p.kits().size() + p.jails().size() + (p.spawn() == null ? 0 : 1);
    }

    /**
     * The reader's own skip notes come first, followed by one line for each unsupported kit item
     * line. The result is an immutable copy.
     */
    private List<String> combinedSkipped(EssentialsMigrationPlan p, Map<String, EssentialsKitParser.ParsedKit> kits)
    {
        List<String> out = new ArrayList<>(p.skipped());
        kits.forEach((name, k) -> k.invalidLines().forEach(line -> out.add("kit " + name + ": unsupported item line: " + line)));
        return List.copyOf(out);
    }

    /**
     * Removes & or § color and format codes (digits, a–f, k–o, r, x, in either case), then
     * lowercases with the root locale and trims. For example, "&aBob§l " becomes "bob". A null
     * nickname becomes an empty string, which the caller treats as invalid.
     */
    private String normalizeNick(String value)
    {
        String stripped = value == null ? "" : value.replaceAll("(?i)[&§][0-9A-FK-ORX]", "");
        return stripped.toLowerCase(Locale.ROOT).trim();
    }

    /**
     * Walks to the deepest cause so wrapper exceptions such as CompletionException are not what
     * the player sees. Uses the class name when that cause has no message.
     */
    private String rootMessage(Throwable t)
    {
        Throwable cause = t;
        while (cause.getCause() != null)
        {
            cause = cause.getCause();
        }
        String m = cause.getMessage();
        return m == null ? cause.getClass().getSimpleName() : m;
    }

    /**
     * Per-category counters filled during an import; found is fixed at creation and the other
     * three only grow.
     */
    private static final class MutableCounts
    {

        final int found;
        int imported;
        int duplicates;
        int invalid;

        MutableCounts(int found, int invalid)
        {
            this.found = found;
            this.invalid = invalid;
        }

        EssentialsMigrationReport.Counts freeze()
        {
            return new EssentialsMigrationReport.Counts(found, imported, duplicates, invalid);
        }
    }
}
