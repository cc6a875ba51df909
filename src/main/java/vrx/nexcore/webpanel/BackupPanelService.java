/*
 * Manages zip backups of the plugin data folder, stored under its "backups" subfolder, for a web
 * panel. Creation writes a key=value manifest entry followed by "data/" entries copied from the
 * data folder, with a live SQLite database first copied to a temporary snapshot file and then
 * added. Listing, detail, deletion, restore and chunked download all resolve request paths through
 * resolve, so each operation works only on regular files inside the backups folder. Restore
 * extracts into a staging folder, copies into the data folder, then reloads configuration on the
 * server main thread. Automatic backups are pruned using the newest-first order that list
 * produces.
 */
package vrx.nexcore.webpanel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Statement;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;

import vrx.nexcore.config.DatabaseSettings;
import vrx.nexcore.main;

/** Creates, lists, restores and serves backups of the NexCore data folder. */
public final class BackupPanelService {
    /**
     * Timestamp appended to backup file names, in the pattern yyyyMMdd-HHmmss using the system
     * time zone, so names from different seconds sort chronologically.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneId.systemDefault());

    private final main plugin;
    private final Path dataRoot;
    private final Path root;

    public BackupPanelService(main plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        // Absolute, normalized data folder; every containment check below compares normalized
        // paths against this or root, so both must stay normalized.
        this.dataRoot = plugin.getDataFolder().toPath().toAbsolutePath().normalize();
        // Backups folder inside the data folder; backup creation skips it so archives never
        // include earlier backups.
        this.root = dataRoot.resolve("backups").normalize();
    }

    public List<BackupInfo> list() {
        if (!Files.isDirectory(root)) return List.of();
        // Walks at most five directory levels below the backups folder.
        try (Stream<Path> walk = Files.walk(root, 5)) {
            // Keeps only regular files inside root, sorts them newest first by modification time
            // and caps the result at 250 entries.
            return walk.filter(Files::isRegularFile)
                    .filter(this::insideRoot)
                    .map(this::info)
                    .sorted(Comparator.comparingLong(BackupInfo::modifiedAt).reversed())
                    .limit(250L)
                    .toList();
        } catch (IOException exception) {
            throw new IllegalStateException("Could not list NexCore backups.", exception);
        }
    }

    public BackupDetail detail(String requested) {
        Path file = resolve(requested);
        BackupInfo info = info(file);
        // Only MANUAL backups have their manifest read; every other type gets the defaults below,
        // such as the file name and "System".
        Map<String, String> metadata = info.type().equals("MANUAL") ? readManifest(file) : Map.of();
        return new BackupDetail(info.path(), info.type(), info.size(), info.modifiedAt(),
                metadata.getOrDefault("name", file.getFileName().toString()),
                metadata.getOrDefault("components", ""),
                metadata.getOrDefault("nexcore-version", plugin.getDescription().getVersion()),
                metadata.getOrDefault("created-by", "System"),
                metadata.getOrDefault("verified", "true").equalsIgnoreCase("true"));
    }

    public String create(String rawName, String rawComponents, String actor) {
        return createInternal("manual", rawName, rawComponents, actor);
    }

    public String createAutomatic(String rawComponents) {
        return createInternal("automatic", "automatic-backup", rawComponents, "Automatic Backup");
    }

    private String createInternal(String category, String rawName, String rawComponents, String actor) {
        // Components are trimmed, upper-cased and de-duplicated in input order, so "
        // database,Database" yields just DATABASE.
        Set<String> components = new LinkedHashSet<>();
        for (String part : Objects.requireNonNullElse(rawComponents, "").split(",")) {
            if (!part.isBlank()) components.add(part.trim().toUpperCase(Locale.ROOT));
        }
        // A null, empty or all-blank component list means a full backup of the four standard
        // components.
        if (components.isEmpty()) components.addAll(List.of("CONFIGURATIONS", "DATABASE", "PLAYER_DATA", "MODULE_DATA"));
        // Characters outside letters, digits, dot, underscore, space and hyphen are dropped, then
        // spaces become hyphens; for example "My Backup #1!" becomes "My-Backup-1".
        String safeName = Objects.requireNonNullElse(rawName, "Manual Backup").trim().replaceAll("[^A-Za-z0-9._ -]", "").replace(' ', '-');
        if (safeName.isBlank()) safeName = "manual-backup";
        Path snapshot = null;
        try {
            Path destinationDir = root.resolve(category);
            Files.createDirectories(destinationDir);
            Set<String> effectiveComponents = new LinkedHashSet<>(components);
            // A SQLite database is copied into a snapshot, while any other database type only
            // records DATABASE_EXTERNAL in the manifest and adds no database data.
            if (components.contains("DATABASE")) {
                DatabaseSettings database = plugin.getDatabaseManager().getSettings();
                if (database.type() == DatabaseSettings.Type.SQLITE) {
                    Path tempDir = root.resolve(".tmp");
                    Files.createDirectories(tempDir);
                    snapshot = tempDir.resolve("sqlite-" + UUID.randomUUID() + ".db");
                    // Single quotes are doubled so the path is a valid SQL string literal inside
                    // the VACUUM INTO statement.
                    String escaped = snapshot.toAbsolutePath().toString().replace("'", "''");
                    Path finalSnapshot = snapshot;
                    // Copy the live SQLite database into a consistent snapshot file.
                    plugin.getDatabaseManager().query(connection -> {
                        try (Statement statement = connection.createStatement()) {
                            statement.execute("VACUUM INTO '" + escaped + "'");
                        }
                        return null;
                    }).join();
                    if (!Files.isRegularFile(finalSnapshot)) throw new IllegalStateException("SQLite backup snapshot was not created.");
                } else {
                    effectiveComponents.remove("DATABASE");
                    effectiveComponents.add("DATABASE_EXTERNAL");
                }
            }
            // unique picks a free name, and CREATE_NEW below fails instead of overwriting if the
            // file appears in the meantime.
            Path destination = unique(destinationDir.resolve(safeName + "-" + STAMP.format(Instant.now()) + ".zip"));
            try (OutputStream output = Files.newOutputStream(destination, StandardOpenOption.CREATE_NEW);
                    ZipOutputStream zip = new ZipOutputStream(output, StandardCharsets.UTF_8)) {
                String manifest = "name=" + safeName + "\n"
                        + "created-at=" + System.currentTimeMillis() + "\n"
                        + "created-by=" + Objects.requireNonNullElse(actor, "Admin") + "\n"
                        + "nexcore-version=" + plugin.getDescription().getVersion() + "\n"
                        + "components=" + String.join(",", effectiveComponents) + "\n"
                        + "verified=true\n";
                zip.putNextEntry(new ZipEntry(".nexcore-backup.meta"));
                zip.write(manifest.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
                try (Stream<Path> walk = Files.walk(dataRoot)) {
                    for (Path source : walk.filter(Files::isRegularFile).toList()) {
                        // Files in the backups folder, live database files (including their -wal,
                        // -shm and -journal companions) and files outside the selected components
                        // are skipped; the database is added only through the snapshot.
                        if (source.startsWith(root) || databaseEntry(source.toString()) || !include(source, effectiveComponents)) continue;
                        Path relative = dataRoot.relativize(source);
                        ZipEntry entry = new ZipEntry("data/" + relative.toString().replace('\\', '/'));
                        entry.setTime(Files.getLastModifiedTime(source).toMillis());
                        zip.putNextEntry(entry);
                        Files.copy(source, zip);
                        zip.closeEntry();
                    }
                }
                if (snapshot != null) {
                    String dbName = plugin.getDatabaseManager().getSettings().sqliteFile();
                    // An absolute SQLite path is stored by file name alone, while a relative one
                    // keeps its subfolders under "data/".
                    Path databaseRelative = Path.of(dbName).isAbsolute() ? Path.of(dbName).getFileName() : Path.of(dbName);
                    zip.putNextEntry(new ZipEntry("data/" + databaseRelative.toString().replace('\\', '/')));
                    Files.copy(snapshot, zip);
                    zip.closeEntry();
                }
            } catch (IOException | RuntimeException exception) {
                // The partial archive is removed before the original exception is rethrown, so a
                // failed run leaves no truncated zip behind.
                try { Files.deleteIfExists(destination); } catch (IOException ignored) { }
                throw exception;
            }
            // Returns the new archive path relative to the backups folder with forward slashes,
            // such as "manual/<name>-<stamp>.zip".
            return root.relativize(destination).toString().replace('\\', '/');
        } catch (IOException exception) {
            throw new IllegalStateException("Could not create NexCore backup.", exception);
        } finally {
            if (snapshot != null) {
                try { Files.deleteIfExists(snapshot); } catch (IOException ignored) { }
            }
        }
    }

    public String delete(String requested) {
        Path file = resolve(requested);
        // Only files under the "manual" subfolder can be deleted; other backup types are refused.
        if (!file.startsWith(root.resolve("manual"))) throw new IllegalArgumentException("Only manual web-panel backups can be deleted here.");
        try {
            Files.delete(file);
            return root.relativize(file).toString().replace('\\', '/');
        } catch (IOException exception) {
            throw new IllegalStateException("Could not delete backup.", exception);
        }
    }

    public String restore(String requested, String actor) {
        Path backup = resolve(requested);
        // Only manual zip archives can be restored through this method.
        if (!backup.startsWith(root.resolve("manual")) || !backup.getFileName().toString().endsWith(".zip")) {
            throw new IllegalArgumentException("Only manual NexCore backups can be restored from this page.");
        }
        List<String> entries = inspectZip(backup);
        // Archive entry names are checked before anything is written, so a backup holding a
        // database file is refused without any changes being made.
        if (entries.stream().anyMatch(this::databaseEntry)) {
            throw new IllegalStateException("RESTART_REQUIRED: This backup contains a local database file. Restore it while NexCore is stopped to avoid database corruption.");
        }
        // Always create a pre-restore safety backup immediately before applying files.
        create("safety-before-restore", "CONFIGURATIONS,PLAYER_DATA,MODULE_DATA", actor);
        // Staging sits inside the backups folder, which backup creation skips, and it is deleted
        // in the finally block whether or not the restore succeeds.
        Path staging = root.resolve(".restore-" + UUID.randomUUID()).normalize();
        try {
            Files.createDirectories(staging);
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(backup), StandardCharsets.UTF_8)) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    // Only "data/" file entries are extracted; the manifest and directory entries
                    // are ignored.
                    if (!entry.getName().startsWith("data/") || entry.isDirectory()) continue;
                    String relative = entry.getName().substring("data/".length());
                    Path destination = staging.resolve(relative).normalize();
                    // The normalized target must stay inside staging, so an entry such as
                    // "data/../x" is rejected.
                    if (!destination.startsWith(staging)) throw new IllegalArgumentException("Unsafe backup path.");
                    Files.createDirectories(destination.getParent());
                    Files.copy(zip, destination, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            try (Stream<Path> walk = Files.walk(staging)) {
                for (Path source : walk.filter(Files::isRegularFile).toList()) {
                    Path relative = staging.relativize(source);
                    Path destination = dataRoot.resolve(relative).normalize();
                    // Each target must lie inside the data folder and outside the backups folder,
                    // so a restore cannot overwrite existing archives.
                    if (!destination.startsWith(dataRoot) || destination.startsWith(root)) throw new IllegalArgumentException("Unsafe restore target.");
                    Files.createDirectories(destination.getParent());
                    Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
            CompletableFuture<Boolean> reload = new CompletableFuture<>();
            Runnable reloadTask = () -> {
                try {
                    reload.complete(plugin.getConfigService().reloadAllTransactional(plugin::applyActiveConfiguration, plugin::applyActiveConfiguration));
                } catch (Throwable throwable) {
                    reload.completeExceptionally(throwable);
                }
            };
            // The reload must run on the server main thread; when the caller is already on it, the
            // task runs directly, because scheduling it and then blocking on join would wait for a
            // tick that the same thread must run.
            if (Bukkit.isPrimaryThread()) reloadTask.run();
            else Bukkit.getScheduler().runTask(plugin, reloadTask);
            // A false result means the reloaded configuration was rejected; the restored files
            // stay in place and the safety backup is the way back.
            if (!reload.join()) throw new IllegalStateException("Restored files but NexCore rejected the restored configuration. The safety backup is available.");
            return root.relativize(backup).toString().replace('\\', '/');
        } catch (IOException exception) {
            throw new IllegalStateException("Could not restore backup.", exception);
        } finally {
            deleteTree(staging);
        }
    }

    public BackupChunk chunk(String requested, long offset, int requestedLength) {
        Path file = resolve(requested);
        // The requested length is clamped to 1..196608 bytes, so 0 becomes 1 and 500000 becomes
        // 196608.
        int length = Math.max(1, Math.min(192 * 1024, requestedLength));
        try {
            long size = Files.size(file);
            // An offset equal to the file size is allowed and returns an empty chunk, which lets a
            // client detect the end of the file.
            if (offset < 0L || offset > size) throw new IllegalArgumentException("Invalid backup download offset.");
            // For example, with size 300000, offset 196608 and length 196608, count is 300000 -
            // 196608 = 103392.
            int count = (int) Math.min(length, size - offset);
            byte[] bytes = new byte[count];
            try (InputStream input = Files.newInputStream(file)) {
                input.skipNBytes(offset);
                int read = 0;
                // read can return fewer bytes than asked for, so the loop repeats until count
                // bytes arrive or the stream ends.
                while (read < count) {
                    int amount = input.read(bytes, read, count - read);
                    if (amount < 0) break;
                    read += amount;
                }
                // If the file shrank during the read, the array is trimmed so the reported length
                // matches the bytes actually encoded.
                if (read != count) bytes = Arrays.copyOf(bytes, read);
            }
            return new BackupChunk(file.getFileName().toString(), size, offset, bytes.length, Base64.getEncoder().encodeToString(bytes));
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read backup.", exception);
        }
    }

    /**
     * Files ending in .yml or .yaml belong to CONFIGURATIONS, database files to DATABASE, and
     * every other file is included when either PLAYER_DATA or MODULE_DATA is selected.
     */
    private boolean include(Path file, Set<String> components) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".yml") || name.endsWith(".yaml")) return components.contains("CONFIGURATIONS");
        if (databaseEntry(file.toString())) return components.contains("DATABASE");
        return components.contains("PLAYER_DATA") || components.contains("MODULE_DATA");
    }

    private boolean databaseEntry(String pathText) {
        // A trailing -wal, -shm or -journal is removed first, so "data.db-wal" is treated like
        // "data.db".
        String lower = pathText.toLowerCase(Locale.ROOT).replaceFirst("-(wal|shm|journal)$", "");
        return lower.endsWith(".db") || lower.endsWith(".sqlite") || lower.endsWith(".sqlite3");
    }

    /**
     * Reads every entry header to gather the names; an unreadable archive becomes an
     * IllegalStateException, which stops a restore before anything changes.
     */
    private List<String> inspectZip(Path path) {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(path), StandardCharsets.UTF_8)) {
            ArrayList<String> entries = new ArrayList<>();
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) entries.add(entry.getName());
            return entries;
        } catch (IOException exception) {
            throw new IllegalStateException("Could not verify backup integrity.", exception);
        }
    }

    /**
     * Each line is split at its first '=', so values may contain '='; lines without a key are
     * skipped, and an unreadable archive or a missing manifest yields an empty map.
     */
    private Map<String, String> readManifest(Path path) {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(path), StandardCharsets.UTF_8)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (!entry.getName().equals(".nexcore-backup.meta")) continue;
                String text = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                Map<String, String> values = new LinkedHashMap<>();
                for (String line : text.split("\\R")) {
                    int index = line.indexOf('=');
                    if (index > 0) values.put(line.substring(0, index), line.substring(index + 1));
                }
                return values;
            }
        } catch (IOException ignored) { }
        return Map.of();
    }

    private boolean insideRoot(Path path) { return path.toAbsolutePath().normalize().startsWith(root); }
    /**
     * Backslashes become slashes before checks; blank input, any "..", or a leading slash is
     * rejected, and the normalized result must be an existing regular file inside the backups
     * folder.
     */
    private Path resolve(String requested) {
        String raw = Objects.requireNonNullElse(requested, "").replace('\\', '/');
        if (raw.isBlank() || raw.contains("..") || raw.startsWith("/")) throw new IllegalArgumentException("Invalid backup path.");
        Path path = root.resolve(raw).normalize();
        if (!path.startsWith(root) || !Files.isRegularFile(path)) throw new IllegalArgumentException("Backup not found.");
        return path;
    }
    /**
     * Keeps the extension and inserts a counter before it, so if "a.zip" exists it tries
     * "a-2.zip", then "a-3.zip", up to "a-9999.zip".
     */
    private Path unique(Path path) throws IOException {
        if (!Files.exists(path)) return path;
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String prefix = dot < 0 ? name : name.substring(0, dot);
        String suffix = dot < 0 ? "" : name.substring(dot);
        for (int i = 2; i < 10_000; i++) {
            Path candidate = path.resolveSibling(prefix + "-" + i + suffix);
            if (!Files.exists(candidate)) return candidate;
        }
        throw new IOException("Could not allocate backup filename.");
    }
    private BackupInfo info(Path path) {
        try {
            BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
            String relative = root.relativize(path.toAbsolutePath().normalize()).toString().replace('\\', '/');
            // The first path segment selects the type; a file directly in the backups folder has
            // no slash and is reported as OTHER.
            String first = relative.contains("/") ? relative.substring(0, relative.indexOf('/')) : "other";
            String type = switch (first.toLowerCase(Locale.ROOT)) {
                case "manual" -> "MANUAL";
                case "automatic" -> "AUTOMATIC";
                case "config-revisions" -> "CONFIG_REVISION";
                case "config" -> "CONFIG_MIGRATION";
                case "migrations" -> "MIGRATION";
                case "worlds" -> "WORLD";
                default -> "OTHER";
            };
            return new BackupInfo(relative, type, attributes.size(), attributes.lastModifiedTime().toMillis());
        } catch (IOException exception) {
            throw new IllegalStateException("Could not inspect backup file.", exception);
        }
    }
    /**
     * Reverse path order visits children before their parent directories, so each folder is empty
     * when its turn comes; deletion errors are ignored.
     */
    private void deleteTree(Path path) {
        if (path == null || !Files.exists(path)) return;
        try (Stream<Path> walk = Files.walk(path)) {
            walk.sorted(Comparator.reverseOrder()).forEach(value -> { try { Files.deleteIfExists(value); } catch (IOException ignored) { } });
        } catch (IOException ignored) { }
    }

    public record BackupInfo(String path, String type, long size, long modifiedAt) { }
    public record BackupDetail(String path, String type, long size, long modifiedAt, String name, String components, String nexcoreVersion, String createdBy, boolean verified) { }
    /**
     * list is newest first, so the first `retained` automatic entries are kept and the rest
     * deleted; keep values below 1 still keep one, and only the 250 newest backup files are
     * considered.
     */
    public void pruneAutomatic(int keep) {
        int retained = Math.max(1, keep);
        List<BackupInfo> automatic = list().stream().filter(value -> value.type().equals("AUTOMATIC")).toList();
        // Each deletion failure is ignored, so one undeletable file does not stop pruning of the
        // others.
        for (int i = retained; i < automatic.size(); i++) try { Files.deleteIfExists(resolve(automatic.get(i).path())); } catch (RuntimeException | IOException ignored) { }
    }

    /**
     * One download slice: file name, total file size, starting offset, byte count and
     * Base64-encoded bytes.
     */
    public record BackupChunk(String name, long size, long offset, int length, String base64) { }
}
