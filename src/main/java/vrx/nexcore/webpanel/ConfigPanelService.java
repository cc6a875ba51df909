/*
 * Serves a web panel's view of the plugin's configuration files: listing them, reading them with
 * secret paths masked, validating and saving edits, and keeping revision backups that can be
 * listed, viewed and restored. Reads go through sanitizeForPanel, which replaces each protected
 * path with a placeholder. Every write goes through mergeProtected, which copies the on-disk
 * values of those paths back in, so masked secrets survive a round trip. Save and restore
 * validate, back up the current file, then pass the merged text to activateAndPersist, which
 * writes it to disk and, when reloading, first applies it in memory on the main thread, rolling
 * back if a step fails.
 */
package vrx.nexcore.webpanel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Stream;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.main;

public final class ConfigPanelService {
    /**
     * Upper bound of 512 KiB (524288 bytes), enforced both on files read from disk and on text
     * submitted from the panel.
     */
    private static final long MAX_CONFIG_BYTES = 512L * 1024L;
    /**
     * Placeholder written over protected values before text reaches the panel; mergeProtected
     * discards whatever the panel sends at those paths, so the placeholder is never persisted.
     */
    private static final String PROTECTED_VALUE = "__NEXCORE_PROTECTED__";
    /**
     * Dotted YAML paths masked per file; files absent from this map pass through unchanged.
     */
    private static final Map<ConfigFile, List<String>> PROTECTED_PATHS = Map.of(
            ConfigFile.SETTINGS, List.of("web-panel.server-secret"),
            ConfigFile.STORAGE, List.of("storage.mysql.password", "storage.mariadb.password")
    );

    private final main plugin;
    private final ConfigService configs;

    public ConfigPanelService(main plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.configs = plugin.getConfigService();
    }

    public List<FileInfo> files() {
        List<FileInfo> out = new ArrayList<>();
        // Lists every ConfigFile even when its data file does not exist yet, reporting size and
        // modification time 0 in that case.
        for (ConfigFile file : ConfigFile.values()) {
            Path path = configs.dataPathForPanel(file);
            try {
                out.add(new FileInfo(file.dataPath(), file.fileName(), Files.exists(path) ? Files.size(path) : 0L,
                        Files.exists(path) ? Files.getLastModifiedTime(path).toMillis() : 0L, file.currentVersion(),
                        category(file)));
            } catch (IOException exception) {
                // An I/O failure on one file still yields an entry with zeroed size and time, so
                // the listing never fails as a whole.
                out.add(new FileInfo(file.dataPath(), file.fileName(), 0L, 0L, file.currentVersion(), category(file)));
            }
        }
        return List.copyOf(out);
    }

    /**
     * Returns panel-facing content: the raw file with protected values replaced by the
     * placeholder.
     */
    public FileSnapshot read(String requested) {
        ConfigFile file = resolve(requested);
        FileSnapshot raw = readRaw(file);
        return new FileSnapshot(raw.path(), raw.name(), sanitizeForPanel(file, raw.content()),
                raw.modifiedAt(), raw.configVersion());
    }

    /**
     * Unmasked content, used internally for merging and as rollback text; oversized or unreadable
     * files, including a missing one since Files.size then fails, raise IllegalStateException.
     */
    private FileSnapshot readRaw(ConfigFile file) {
        Path path = configs.dataPathForPanel(file);
        try {
            long size = Files.size(path);
            if (size > MAX_CONFIG_BYTES) throw new IllegalStateException("Configuration exceeds panel editor size limit.");
            String content = Files.readString(path, StandardCharsets.UTF_8);
            return new FileSnapshot(file.dataPath(), file.fileName(), content, Files.getLastModifiedTime(path).toMillis(), file.currentVersion());
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read " + file.fileName() + ".", exception);
        }
    }

    /**
     * Validation runs on the merged text, so a submission carrying the placeholder is checked
     * against the real secret values rather than the placeholder.
     */
    public ValidationResult validate(String requested, String text) {
        ConfigFile file = resolve(requested);
        assertSize(text);
        String protectedText = mergeProtected(file, text);
        List<String> errors = configs.validateText(file, protectedText);
        return new ValidationResult(errors.isEmpty(), errors);
    }

    /**
     * Reports false for STORAGE and SETTINGS, telling callers that a live reload of those files is
     * not offered.
     */
    public boolean reloadSafe(String requested) {
        ConfigFile file = resolve(requested);
        return file != ConfigFile.STORAGE && file != ConfigFile.SETTINGS;
    }

    /**
     * File name and size are checked on the caller's thread, so those errors throw immediately
     * instead of failing the returned future.
     */
    public CompletableFuture<String> save(String requested, String text, UUID actor, String actorName, String reason, boolean reload) {
        ConfigFile file = resolve(requested);
        assertSize(text);
        return CompletableFuture.supplyAsync(() -> {
            // Validation is repeated on the async worker; an invalid submission fails the future
            // with all errors joined by " | ".
            ValidationResult validation = validate(requested, text);
            if (!validation.valid()) throw new IllegalArgumentException(String.join(" | ", validation.errors()));
            // The previous raw content is captured before the backup and kept as rollback text for
            // activateAndPersist.
            FileSnapshot previous = readRaw(file);
            String merged = mergeProtected(file, text);
            // The backup copies the file as it is on disk before the new text is applied, recorded
            // with kind SAVE.
            createRevision(file, actor, actorName, reason, "SAVE");
            // Index 0 is the text to activate, index 1 the rollback text.
            return new String[]{merged, previous.content()};
        }).thenCompose(pair -> activateAndPersist(file, pair[0], pair[1], reload)
                .thenApply(v -> (reload ? "SAVED_RELOADED:" : "SAVED:") + file.dataPath()));
    }

    public CompletableFuture<String> restore(String requested, String revisionId, UUID actor, String actorName, String reason, boolean reload) {
        ConfigFile file = resolve(requested);
        // Malformed ids are rejected before any async work, and the accepted pattern cannot
        // contain path separators.
        String safeId = safeRevisionId(revisionId);
        return CompletableFuture.supplyAsync(() -> {
            FileSnapshot revision = revisionRaw(file, safeId);
            // A stored revision holds the secrets from when it was taken; sanitizing then merging
            // swaps them for the current on-disk secrets, so a restore never brings back an older
            // password or server secret.
            String restoreText = mergeProtected(file, sanitizeForPanel(file, revision.content()));
            List<String> revisionErrors = configs.validateText(file, restoreText);
            if (!revisionErrors.isEmpty()) {
                throw new IllegalArgumentException("Stored revision is no longer valid: " + String.join(" | ", revisionErrors));
            }
            FileSnapshot previous = readRaw(file);
            // Backs up the current state as BEFORE_RESTORE so the restore itself can be undone
            // from history.
            createRevision(file, actor, actorName, reason, "BEFORE_RESTORE");
            return new String[]{restoreText, previous.content()};
        }).thenCompose(pair -> activateAndPersist(file, pair[0], pair[1], reload)
                .thenApply(v -> "RESTORED:" + file.dataPath() + ":" + safeId));
    }

    /**
     * Without reload, only the disk write runs, on a worker thread, and the running configuration
     * is untouched.
     */
    private CompletableFuture<Void> activateAndPersist(ConfigFile file, String nextText, String previousText, boolean reload) {
        if (!reload) {
            return CompletableFuture.runAsync(() -> configs.writeTextForPanel(file, nextText));
        }

        // With reload, the text is activated in memory on the main thread first; this future
        // completes only after that main-thread step finishes.
        CompletableFuture<Void> activated = new CompletableFuture<>();
        plugin.getDatabaseManager().onMainThread(() -> {
            try {
                configs.activateTextInMemory(file, nextText);
                if (reload) plugin.applyActiveConfiguration();
                activated.complete(null);
            } catch (Throwable error) {
                // A failure while activating reinstates the previous text; a failure of that
                // rollback is attached as suppressed so the original error stays the reported
                // cause.
                try {
                    configs.activateTextInMemory(file, previousText);
                    if (reload) plugin.applyActiveConfiguration();
                } catch (Throwable rollback) {
                    error.addSuppressed(rollback);
                }
                activated.completeExceptionally(error);
            }
        });

        // The disk write is reached only after successful activation; a write failure must undo
        // the in-memory change, which again has to run on the main thread.
        return activated.thenCompose(v -> CompletableFuture.runAsync(() -> {
            try {
                configs.writeTextForPanel(file, nextText);
            } catch (Throwable error) {
                CompletableFuture<Void> rollback = new CompletableFuture<>();
                plugin.getDatabaseManager().onMainThread(() -> {
                    try {
                        configs.activateTextInMemory(file, previousText);
                        if (reload) plugin.applyActiveConfiguration();
                        rollback.complete(null);
                    } catch (Throwable rollbackError) {
                        error.addSuppressed(rollbackError);
                        rollback.completeExceptionally(rollbackError);
                    }
                });
                try {
                    // Blocks the worker until the main-thread rollback has run, so the future does
                    // not fail before memory matches the file on disk again.
                    rollback.join();
                } catch (Throwable ignored) {
                    // The original disk error is the authoritative failure here.
                }
                // Runtime exceptions propagate unchanged; checked exceptions and Errors are
                // wrapped so the lambda can rethrow them.
                if (error instanceof RuntimeException runtime) throw runtime;
                throw new CompletionException(error);
            }
        }));
    }

    /**
     * Returns at most the 100 newest revisions by file modification time; .meta.yml sidecars are
     * excluded, and a missing directory yields an empty list.
     */
    public List<RevisionInfo> history(String requested) {
        ConfigFile file = resolve(requested);
        Path dir = revisionDir(file);
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> stream = Files.list(dir)) {
            return stream.filter(p -> p.getFileName().toString().endsWith(".yml") && !p.getFileName().toString().endsWith(".meta.yml"))
                    .sorted(Comparator.comparingLong(this::modified).reversed()).limit(100).map(this::revisionInfo).toList();
        } catch (IOException exception) { throw new IllegalStateException("Could not list config revisions.", exception); }
    }

    public FileSnapshot revision(String requested, String revisionId) {
        ConfigFile file = resolve(requested);
        FileSnapshot raw = revisionRaw(file, safeRevisionId(revisionId));
        return new FileSnapshot(raw.path(), raw.name(), sanitizeForPanel(file, raw.content()),
                raw.modifiedAt(), raw.configVersion());
    }

    private FileSnapshot revisionRaw(ConfigFile file, String safeId) {
        // Normalizing and comparing the parent with the revision directory ensures the file lies
        // directly inside it; anything else, or a missing file, is reported as not found.
        Path p = revisionDir(file).resolve(safeId + ".yml").normalize();
        if (!p.getParent().equals(revisionDir(file)) || !Files.isRegularFile(p)) throw new IllegalArgumentException("Revision not found.");
        try { return new FileSnapshot(file.dataPath(), file.fileName(), Files.readString(p, StandardCharsets.UTF_8), modified(p), file.currentVersion()); }
        catch (IOException exception) { throw new IllegalStateException("Could not read revision.", exception); }
    }

    /**
     * Absent keys stay absent, so masking never adds a protected path; the content is
     * re-serialized, so its formatting can differ from the file.
     */
    private String sanitizeForPanel(ConfigFile file, String raw) {
        List<String> protectedPaths = PROTECTED_PATHS.get(file);
        if (protectedPaths == null || protectedPaths.isEmpty()) return raw;
        YamlConfiguration yaml = parseYaml(raw, file);
        for (String path : protectedPaths) {
            if (yaml.contains(path)) yaml.set(path, PROTECTED_VALUE);
        }
        return yaml.saveToString();
    }

    /**
     * Each protected value is taken from the current file regardless of what was submitted; if the
     * current file lacks the path, setting null removes it from the submission.
     */
    private String mergeProtected(ConfigFile file, String submitted) {
        List<String> protectedPaths = PROTECTED_PATHS.get(file);
        if (protectedPaths == null || protectedPaths.isEmpty()) return submitted;

        YamlConfiguration incoming = parseYaml(submitted, file);
        YamlConfiguration current = parseYaml(readRaw(file).content(), file);
        for (String path : protectedPaths) incoming.set(path, current.get(path));
        return incoming.saveToString();
    }

    /**
     * YAML syntax errors become IllegalArgumentException naming the file, which async callers
     * surface as a failed future.
     */
    private static YamlConfiguration parseYaml(String text, ConfigFile file) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(text);
            return yaml;
        } catch (InvalidConfigurationException exception) {
            throw new IllegalArgumentException("Invalid YAML in " + file.fileName() + ".", exception);
        }
    }

    /**
     * Builds a history entry from a revision file and its sidecar; a missing or unparsable sidecar
     * leaves actor "Unknown", an empty reason and kind SAVE.
     */
    private RevisionInfo revisionInfo(Path revision) {
        String id = stripExtension(revision.getFileName().toString());
        Path meta = revision.resolveSibling(id + ".meta.yml");
        String actor = "Unknown"; String reason = ""; String kind = "SAVE";
        if (Files.isRegularFile(meta)) {
            try {
                // ConfigFile.CONFIG only names the file in a parse error message, and that error
                // is swallowed below.
                YamlConfiguration yaml = parseYaml(Files.readString(meta, StandardCharsets.UTF_8), ConfigFile.CONFIG);
                actor = Objects.requireNonNullElse(yaml.getString("actor-name"), "Unknown");
                reason = Objects.requireNonNullElse(yaml.getString("reason"), "");
                kind = Objects.requireNonNullElse(yaml.getString("kind"), "SAVE");
            } catch (IOException | RuntimeException ignored) {
                // Unreadable metadata falls back to the default values.
            }
        }
        return new RevisionInfo(id, modified(revision), size(revision), actor, reason, kind);
    }

    private void createRevision(ConfigFile file, UUID actor, String actorName, String reason, String kind) {
        Path source = configs.dataPathForPanel(file);
        Path dir = revisionDir(file);
        try {
            Files.createDirectories(dir);
            // The id is a 13-digit millisecond count, a hyphen and the first 8 hex characters of a
            // random UUID, which fits the pattern safeRevisionId accepts.
            String id = Instant.now().toEpochMilli() + "-" + UUID.randomUUID().toString().substring(0, 8);
            // COPY_ATTRIBUTES keeps the source's modification time, so history ordering and
            // createdAt reflect when the copied file last changed, not when the backup was made.
            Files.copy(source, dir.resolve(id + ".yml"), StandardCopyOption.COPY_ATTRIBUTES);
            // Free-text fields go through yamlScalar so a quote or line break in them cannot break
            // the sidecar's YAML.
            String meta = "actor-uuid: " + actor + "\nactor-name: " + yamlScalar(actorName) + "\nreason: " + yamlScalar(reason)
                    + "\nkind: " + kind + "\ncreated-at: " + System.currentTimeMillis() + "\n";
            Files.writeString(dir.resolve(id + ".meta.yml"), meta, StandardCharsets.UTF_8);
        } catch (IOException exception) { throw new IllegalStateException("Could not create configuration revision backup.", exception); }
    }

    private Path revisionDir(ConfigFile file) {
        // One directory per file name under backups/config-revisions in the plugin's data folder.
        return plugin.getDataFolder().toPath().resolve("backups/config-revisions").resolve(file.fileName()).normalize();
    }

    /**
     * A null name becomes an empty string before lookup.
     */
    private ConfigFile resolve(String requested) { return ConfigFile.fromFileName(Objects.requireNonNullElse(requested, "")); }

    private static void assertSize(String text) {
        if (text == null) throw new IllegalArgumentException("Configuration content is required.");
        // Counts UTF-8 bytes, not characters, so multi-byte text reaches the limit sooner.
        if (text.getBytes(StandardCharsets.UTF_8).length > MAX_CONFIG_BYTES) throw new IllegalArgumentException("Configuration exceeds 512 KiB panel limit.");
    }

    private static String safeRevisionId(String raw) {
        String s = Objects.requireNonNullElse(raw, "").trim();
        // Accepts 10 to 20 digits, a hyphen and exactly 8 hex digits, the shape createRevision
        // generates.
        if (!s.matches("[0-9]{10,20}-[0-9a-fA-F]{8}")) throw new IllegalArgumentException("Invalid revision id.");
        return s;
    }

    /**
     * Both helpers return 0 on I/O errors so listing continues past unreadable entries.
     */
    private long modified(Path p) { try { return Files.getLastModifiedTime(p).toMillis(); } catch (IOException e) { return 0L; } }
    private long size(Path p) { try { return Files.size(p); } catch (IOException e) { return 0L; } }
    /**
     * Drops the last four characters, the ".yml" suffix that history filters on.
     */
    private static String stripExtension(String n) { return n.substring(0, n.length() - 4); }

    /**
     * Any MESSAGES_ constant is grouped under Languages before the switch; the rest map by
     * constant.
     */
    private static String category(ConfigFile f) {
        if (f.name().startsWith("MESSAGES_")) return "Languages";
        return switch (f) {
            case GUI -> "GUI";
            case MODULES, RANKS, CUSTOM_COMMANDS -> "Modules";
            case STORAGE -> "Storage";
            case BACKUPS -> "Backups";
            default -> "General";
        };
    }

    /**
     * Wraps in single quotes, doubles inner quotes and turns CR and LF into spaces; for example
     * it's becomes 'it''s', and null becomes ''.
     */
    private static String yamlScalar(String s) { String v = Objects.requireNonNullElse(s, ""); return "'" + v.replace("'", "''").replace("\r", " ").replace("\n", " ") + "'"; }
    public record FileInfo(String path, String name, long size, long modifiedAt, int configVersion, String category) {}
    public record FileSnapshot(String path, String name, String content, long modifiedAt, int configVersion) {}
    public record ValidationResult(boolean valid, List<String> errors) {}
    public record RevisionInfo(String id, long createdAt, long size, String actorName, String reason, String kind) {}
}
