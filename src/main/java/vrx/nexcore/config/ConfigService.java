/*
 * Loads, migrates, validates and saves the plugin's YAML configuration files, and publishes them
 * as one unmodifiable per-file snapshot map in a volatile field that readers use without locking.
 * Startup and full reloads stage every file the same way: create missing files from bundled or
 * legacy locations, back up and migrate older versions, fill in missing defaults, and validate all
 * files together; only then is the snapshot swapped and changed files written. Edit methods clone
 * the current snapshot, apply changes, validate, write and publish a new map. Transactional
 * variants also run caller-supplied apply and rollback actions and restore the previous snapshot
 * and files when something fails.
 */
package vrx.nexcore.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.config.migration.ConfigMigration;
import vrx.nexcore.config.migration.Version2Migration;
import vrx.nexcore.config.migration.Version3RanksPermissionsMigration;
import vrx.nexcore.config.migration.Version4PermissionSecurityMigration;
import vrx.nexcore.config.validation.ConfigValidator;

public final class ConfigService {
    /**
     * Timestamps in backup names have one-second resolution, so a second backup of the same
     * migration within that second gets a numeric suffix from uniqueBackupPath.
     */
    private static final DateTimeFormatter BACKUP_TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    private final JavaPlugin plugin;
    private final ConfigValidator validator = new ConfigValidator();
    /**
     * Keyed by each migration's fromVersion; migrate walks this map one step at a time from the
     * file's version upward.
     */
    private final Map<Integer, ConfigMigration> migrations = new HashMap<>();
    /**
     * Never changed in place: each update builds a new unmodifiable map and swaps the reference,
     * so an unsynchronized reader sees either the whole old snapshot or the whole new one. Starts
     * empty, so view throws "not loaded" until loadAll succeeds.
     */
    private volatile Map<ConfigFile, YamlConfiguration> active = Map.of();

    /**
     * Registering two migrations with the same fromVersion throws IllegalStateException, so
     * construction fails instead of silently dropping one.
     */
    public ConfigService(final JavaPlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.registerMigration(new Version2Migration());
        this.registerMigration(new Version3RanksPermissionsMigration());
        this.registerMigration(new Version4PermissionSecurityMigration());
    }

    /**
     * Any staging or save problem surfaces as a ConfigException before the snapshot is assigned,
     * so a failed startup leaves active empty rather than half-loaded. Changed files are written
     * before the snapshot is published.
     */
    public synchronized void loadAll() {
        final PreparedConfiguration prepared = this.prepareAll(true);
        this.persistPrepared(prepared);
        this.active = this.immutableCopy(prepared.configurations());
    }

    /**
     * Full reload with no runtime work attached, so only staging, publishing and saving can fail.
     */
    public synchronized boolean reloadAll() {
        return this.reloadAllTransactional(() -> { }, () -> { });
    }

    /**
     * Order matters: stage everything, publish the new snapshot, run runtimeApply so services can
     * read the new values through view, and only then write changed files. A failure in
     * runtimeApply or in saving restores the previous snapshot and runs runtimeRollback; the
     * method returns false rather than throwing.
     */
    public synchronized boolean reloadAllTransactional(final ConfigReloadAction runtimeApply,
            final ConfigReloadAction runtimeRollback) {
        Objects.requireNonNull(runtimeApply, "runtimeApply");
        Objects.requireNonNull(runtimeRollback, "runtimeRollback");
        final Map<ConfigFile, YamlConfiguration> previous = this.active;
        final PreparedConfiguration prepared;
        try {
            // Staging errors return false before active is touched, although staging may already
            // have created missing files, moved legacy files or written migration backups.
            prepared = this.prepareAll(false);
        } catch (final ConfigException exception) {
            this.plugin.getLogger().severe("Configuration reload rejected during staging; previous configuration is still active.");
            this.logConfigException(exception);
            return false;
        }

        this.active = this.immutableCopy(prepared.configurations());
        try {
            runtimeApply.run();
            this.persistPrepared(prepared);
            this.plugin.getLogger().info("Reloaded all NexCore configuration files and runtime services transactionally.");
            return true;
        } catch (final Exception exception) {
            this.active = previous;
            this.plugin.getLogger().log(Level.SEVERE,
                    "Configuration reload failed during runtime activation; restoring previous configuration and runtime state.",
                    exception);
            // A rollback failure is only logged; the outcome is still false, with the previous
            // snapshot already restored.
            try {
                runtimeRollback.run();
            } catch (final Exception rollbackFailure) {
                this.plugin.getLogger().log(Level.SEVERE,
                        "Runtime rollback after a failed configuration reload was not fully successful. A restart is recommended.",
                        rollbackFailure);
            }
            return false;
        }
    }

    /**
     * Runs the same per-file steps as prepareAll but for one file: validation covers only this
     * file, the legacy rank move is not run, and a modified file is saved before the new snapshot
     * is published. Only ConfigException is turned into false; other runtime exceptions propagate.
     */
    public synchronized boolean reload(final ConfigFile file) {
        Objects.requireNonNull(file, "file");
        final YamlConfiguration previous = this.active.get(file);
        try {
            final Path target = this.dataPath(file);
            this.ensureResourceExists(file, target);
            YamlConfiguration user = YamlConfiguration.loadConfiguration(target.toFile());
            final YamlConfiguration defaults = this.loadBundledDefaults(file);
            final int version = this.readVersion(file, user);
            if (version > file.currentVersion()) {
                throw new ConfigException(file.fileName() + " has config-version " + version
                        + " but this NexCore build only supports up to " + file.currentVersion() + ".");
            }
            boolean modified = false;
            if (version < file.currentVersion()) {
                // The backup copies the on-disk file before migrate mutates the in-memory copy; if
                // the backup cannot be written the ConfigException aborts the reload with nothing
                // migrated.
                this.backupBeforeMigration(file, target, version, file.currentVersion());
                user = this.migrate(file, user, version);
                modified = true;
            }
            if (this.mergeMissingDefaults(user, defaults)) {
                modified = true;
            }
            final List<String> errors = this.validator.validate(file, user);
            if (!errors.isEmpty()) {
                throw new ConfigValidationException(errors);
            }
            if (modified) {
                // Saving happens before the swap, so a save failure leaves the old snapshot in
                // place.
                this.saveAtomically(file, user);
            }
            final EnumMap<ConfigFile, YamlConfiguration> updated = new EnumMap<>(ConfigFile.class);
            updated.putAll(this.active);
            updated.put(file, user);
            this.active = Collections.unmodifiableMap(updated);
            this.plugin.getLogger().info("Reloaded " + file.fileName() + " safely.");
            return true;
        } catch (final ConfigException exception) {
            // Rebuilds the map with the earlier entry for this file; when the file had no earlier
            // entry the map is left as it is.
            if (previous != null) {
                final EnumMap<ConfigFile, YamlConfiguration> restored = new EnumMap<>(ConfigFile.class);
                restored.putAll(this.active);
                restored.put(file, previous);
                this.active = Collections.unmodifiableMap(restored);
            }
            this.plugin.getLogger().severe("Configuration reload rejected for " + file.fileName()
                    + "; previous configuration remains active.");
            this.logConfigException(exception);
            return false;
        }
    }

    /**
     * Reads the volatile snapshot without locking, so it can run alongside a reload and sees
     * whichever snapshot was published last.
     */
    public ConfigView view(final ConfigFile file) {
        final YamlConfiguration configuration = this.active.get(file);
        if (configuration == null) {
            throw new ConfigException("Configuration " + file.fileName() + " is not loaded.");
        }
        return new ConfigView(file, configuration);
    }

    public ConfigView view(final String fileName) {
        return this.view(ConfigFile.fromFileName(fileName));
    }

    /**
     * Builds a fresh settings object from the current storage snapshot on every call, so it
     * reflects the latest reload.
     */
    public DatabaseSettings databaseSettings() {
        return DatabaseSettings.from(this.view(ConfigFile.STORAGE));
    }

    /**
     * The change goes onto a clone so the published snapshot, which readers may still hold, is
     * never mutated. Validation errors throw before anything reaches disk; the file is written
     * before the new map is published, so a failed save leaves memory unchanged. With Bukkit's
     * set, a null value removes the path.
     */
    public synchronized void setAndSave(final ConfigFile file, final String path, final Object value) {
        final YamlConfiguration current = this.active.get(file);
        if (current == null) {
            throw new ConfigException("Configuration " + file.fileName() + " is not loaded.");
        }
        // Deep copy through YAML text, independent of the published object.
        final YamlConfiguration staged = this.cloneConfiguration(current);
        staged.set(path, value);
        final List<String> errors = this.validator.validate(file, staged);
        if (!errors.isEmpty()) {
            throw new ConfigValidationException(errors);
        }
        this.saveAtomically(file, staged);
        final EnumMap<ConfigFile, YamlConfiguration> updated = new EnumMap<>(ConfigFile.class);
        updated.putAll(this.active);
        updated.put(file, staged);
        this.active = Collections.unmodifiableMap(updated);
    }

    /**
     * All values go onto one copy, are validated once and saved once, so either every entry lands
     * or none does. An empty map returns before checking that the file is loaded; a null key
     * throws NullPointerException before any write.
     */
    public synchronized void setAllAndSave(
        final ConfigFile file,
        final Map<String, ?> values
    ) {
        Objects.requireNonNull(values, "values");
        if (values.isEmpty()) {
            return;
        }
        final YamlConfiguration current = this.active.get(file);
        if (current == null) {
            throw new ConfigException("Configuration " + file.fileName() + " is not loaded.");
        }
        final YamlConfiguration staged = this.cloneConfiguration(current);
        // Entries are applied in the map's iteration order, so where paths overlap, such as "a"
        // and "a.b", the later set wins.
        for (final Map.Entry<String, ?> entry : values.entrySet()) {
            final String path = Objects.requireNonNull(entry.getKey(), "configuration path");
            staged.set(path, entry.getValue());
        }
        final List<String> errors = this.validator.validate(file, staged);
        if (!errors.isEmpty()) {
            throw new ConfigValidationException(errors);
        }
        this.saveAtomically(file, staged);
        final EnumMap<ConfigFile, YamlConfiguration> updated = new EnumMap<>(ConfigFile.class);
        updated.putAll(this.active);
        updated.put(file, staged);
        this.active = Collections.unmodifiableMap(updated);
    }

    /**
     * Stages a copy for each listed file, validates every staged file together, publishes, runs
     * runtimeApply, then saves the changed files. On failure it restores the snapshot, rewrites
     * the files already saved and runs runtimeRollback. An empty map returns true without calling
     * runtimeApply; a null per-file value map throws NullPointerException, which is not caught
     * here.
     */
    public synchronized boolean applyChangesTransactional(
        final Map<ConfigFile, Map<String, ?>> changes,
        final ConfigReloadAction runtimeApply,
        final ConfigReloadAction runtimeRollback
    ) {
        Objects.requireNonNull(changes, "changes");
        Objects.requireNonNull(runtimeApply, "runtimeApply");
        Objects.requireNonNull(runtimeRollback, "runtimeRollback");
        if (changes.isEmpty()) {
            return true;
        }
        final Map<ConfigFile, YamlConfiguration> previous = this.active;
        final EnumMap<ConfigFile, YamlConfiguration> staged = new EnumMap<>(ConfigFile.class);
        staged.putAll(previous);
        // Keeps the order of the changes map, so files are saved in the order the caller supplied
        // them.
        final LinkedHashSet<ConfigFile> changedFiles = new LinkedHashSet<>();
        try {
            for (final Map.Entry<ConfigFile, Map<String, ?>> fileEntry : changes.entrySet()) {
                final ConfigFile file = Objects.requireNonNull(fileEntry.getKey(), "config file");
                // Copies from previous, not from staged, so every file starts from the published
                // snapshot.
                final YamlConfiguration current = previous.get(file);
                if (current == null) {
                    throw new ConfigException("Configuration " + file.fileName() + " is not loaded.");
                }
                final YamlConfiguration copy = this.cloneConfiguration(current);
                for (final Map.Entry<String, ?> value : fileEntry.getValue().entrySet()) {
                    copy.set(Objects.requireNonNull(value.getKey(), "configuration path"), value.getValue());
                }
                staged.put(file, copy);
                changedFiles.add(file);
            }
            // Validates every file in the staged map, so an error in an unchanged file also
            // rejects the update.
            final List<String> errors = this.validateAll(staged);
            if (!errors.isEmpty()) {
                throw new ConfigValidationException(errors);
            }
        } catch (final ConfigException exception) {
            this.logConfigException(exception);
            return false;
        }

        this.active = this.immutableCopy(staged);
        // Only files written so far are listed, so the restore loop rewrites just those; if the
        // second of two saves fails, only the first is rewritten from the previous snapshot.
        final List<ConfigFile> savedFiles = new ArrayList<>();
        try {
            runtimeApply.run();
            for (final ConfigFile file : changedFiles) {
                this.saveAtomically(file, staged.get(file));
                savedFiles.add(file);
            }
            return true;
        } catch (final Exception exception) {
            this.active = previous;
            for (final ConfigFile file : savedFiles) {
                try {
                    // The restore serializes the previous in-memory snapshot rather than the
                    // file's earlier bytes.
                    this.saveAtomically(file, previous.get(file));
                } catch (final RuntimeException restoreFileFailure) {
                    // Restore failures ride along as suppressed exceptions, so the single SEVERE
                    // log entry carries all of them.
                    exception.addSuppressed(restoreFileFailure);
                }
            }
            this.plugin.getLogger().log(Level.SEVERE,
                "Transactional configuration update failed; restoring previous state.", exception);
            try {
                runtimeRollback.run();
            } catch (final Exception rollbackFailure) {
                this.plugin.getLogger().log(Level.SEVERE,
                    "Runtime rollback after transactional configuration update failed.", rollbackFailure);
            }
            return false;
        }
    }

    /**
     * Pure check with no state change, so it needs no lock. It returns an empty list when the text
     * is acceptable, and otherwise one message for bad YAML or a bad version, or the validator's
     * messages. The version must equal currentVersion exactly: with current 4, text declaring 3
     * gets the "must be migrated" message. Defaults are not merged, so text missing keys the
     * validator needs fails.
     */
    public List<String> validateText(final ConfigFile file, final String yamlText) {
        Objects.requireNonNull(file, "file");
        Objects.requireNonNull(yamlText, "yamlText");
        final YamlConfiguration staged = new YamlConfiguration();
        try {
            staged.loadFromString(yamlText);
        } catch (final InvalidConfigurationException exception) {
            return List.of(file.fileName() + ": invalid YAML: " + exception.getMessage());
        }
        try {
            final int version = this.readVersion(file, staged);
            if (version > file.currentVersion()) {
                return List.of(file.fileName() + ": config-version "
                    + version + " is newer than supported version "
                    + file.currentVersion() + ".");
            }
            if (version < file.currentVersion()) {
                return List.of(file.fileName() + ": config-version " + version
                    + " must be migrated by NexCore before editing (current "
                    + file.currentVersion() + ").");
            }
        } catch (final ConfigException exception) {
            return List.of(exception.getMessage());
        }
        // Copied so callers receive an unmodifiable list.
        return List.copyOf(this.validator.validate(file, staged));
    }

    /**
     * Unlike the other transactional methods, invalid text throws ConfigValidationException
     * instead of returning false. The raw text is written as given rather than re-serialized.
     */
    public synchronized boolean replaceTextTransactional(
        final ConfigFile file,
        final String yamlText,
        final ConfigReloadAction runtimeApply,
        final ConfigReloadAction runtimeRollback
    ) {
        Objects.requireNonNull(file, "file");
        Objects.requireNonNull(yamlText, "yamlText");
        Objects.requireNonNull(runtimeApply, "runtimeApply");
        Objects.requireNonNull(runtimeRollback, "runtimeRollback");
        final List<String> errors = this.validateText(file, yamlText);
        if (!errors.isEmpty()) {
            throw new ConfigValidationException(errors);
        }
        // Parsed again because validateText discards its own parsed copy; text that has just
        // validated is expected to parse.
        final YamlConfiguration staged = new YamlConfiguration();
        try {
            staged.loadFromString(yamlText);
        } catch (final InvalidConfigurationException impossible) {
            throw new ConfigException("Validated YAML could not be parsed.", impossible);
        }
        final Map<ConfigFile, YamlConfiguration> previous = this.active;
        final YamlConfiguration previousConfig = previous.get(file);
        if (previousConfig == null) {
            throw new ConfigException("Configuration " + file.fileName() + " is not loaded.");
        }
        final Path target = this.dataPath(file);
        final String previousText;
        try {
            // Keeps the exact on-disk text so a failure can put back the previous file byte for
            // byte, even if it differs from the in-memory snapshot.
            previousText = Files.readString(target, StandardCharsets.UTF_8);
        } catch (final IOException exception) {
            throw new ConfigException("Could not read current " + file.fileName() + ".", exception);
        }
        final EnumMap<ConfigFile, YamlConfiguration> updated = new EnumMap<>(ConfigFile.class);
        updated.putAll(previous);
        updated.put(file, staged);
        // Published before runtimeApply so the runtime reads the new configuration through view.
        this.active = Collections.unmodifiableMap(updated);
        try {
            runtimeApply.run();
            this.saveTextAtomically(target, yamlText);
            return true;
        } catch (final Exception exception) {
            // All three restore steps run even when one fails; their failures become suppressed
            // exceptions on the original.
            this.active = previous;
            try {
                this.saveTextAtomically(target, previousText);
            } catch (final RuntimeException restoreFileFailure) {
                exception.addSuppressed(restoreFileFailure);
            }
            try {
                runtimeRollback.run();
            } catch (final Exception rollbackFailure) {
                exception.addSuppressed(rollbackFailure);
            }
            this.plugin.getLogger().log(Level.SEVERE,
                "Raw configuration update failed; previous configuration restored.", exception);
            return false;
        }
    }

    /**
     * Resolves the same path the service itself reads and writes; a null file throws
     * NullPointerException.
     */
    public Path dataPathForPanel(final ConfigFile file) {
        return this.dataPath(Objects.requireNonNull(file, "file"));
    }

    /**
     * Uses a ".panel.tmp" sibling, distinct from saveAtomically's ".tmp", so the two writers never
     * share a temporary name. On an I/O failure the temporary file is deleted and the target is
     * left as the move found it.
     */
    private void saveTextAtomically(final Path target, final String text) {
        final Path temporary = target.resolveSibling(target.getFileName() + ".panel.tmp");
        try {
            Files.createDirectories(target.getParent());
            Files.writeString(temporary, text, StandardCharsets.UTF_8);
            try {
                // Atomic replace where the file system supports it; otherwise a plain replacing
                // move.
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            } catch (final AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (final IOException exception) {
            try {
                Files.deleteIfExists(temporary);
            } catch (final IOException cleanup) {
                exception.addSuppressed(cleanup);
            }
            throw new ConfigException("Could not safely save configuration text.", exception);
        }
    }

    /**
     * Publishes validated text in memory only; the file on disk is unchanged until save or a text
     * write, and the next reload reads the disk copy again.
     */
    public synchronized void activateTextInMemory(final ConfigFile file, final String yamlText) {
        final List<String> errors = this.validateText(file, yamlText);
        if (!errors.isEmpty()) {
            throw new ConfigValidationException(errors);
        }
        final YamlConfiguration staged = new YamlConfiguration();
        try {
            staged.loadFromString(yamlText);
        } catch (final InvalidConfigurationException exception) {
            throw new ConfigException("Invalid YAML.", exception);
        }
        final EnumMap<ConfigFile, YamlConfiguration> updated = new EnumMap<>(ConfigFile.class);
        updated.putAll(this.active);
        updated.put(file, staged);
        this.active = Collections.unmodifiableMap(updated);
    }

    /**
     * Writes validated text to disk without touching the snapshot, so the change takes effect only
     * after a reload. Not synchronized.
     */
    public void writeTextForPanel(final ConfigFile file, final String yamlText) {
        final List<String> errors = this.validateText(file, yamlText);
        if (!errors.isEmpty()) {
            throw new ConfigValidationException(errors);
        }
        this.saveTextAtomically(this.dataPath(file), yamlText);
    }

    /**
     * Writes the current snapshot for the file, for example after activateTextInMemory.
     */
    public synchronized void save(final ConfigFile file) {
        final YamlConfiguration configuration = this.active.get(file);
        if (configuration == null) {
            throw new ConfigException("Configuration " + file.fileName() + " is not loaded.");
        }
        this.saveAtomically(file, configuration);
    }

    /**
     * Visits files in enum order and stops at the first ConfigException, so one bad file rejects
     * the whole set. Creating missing files, moving legacy files and writing migration backups
     * happen here during staging; writing migrated or default-filled content is left to
     * persistPrepared.
     */
    private PreparedConfiguration prepareAll(final boolean startup) {
        this.ensureDataFolder();
        final EnumMap<ConfigFile, YamlConfiguration> staged = new EnumMap<>(ConfigFile.class);
        final List<ConfigFile> changed = new ArrayList<>();
        for (final ConfigFile file : ConfigFile.values()) {
            final Path target = this.dataPath(file);
            this.ensureResourceExists(file, target);
            // Bukkit returns an empty configuration for a file that cannot be parsed, so
            // readVersion then rejects it for lacking an integer config-version.
            YamlConfiguration user = YamlConfiguration.loadConfiguration(target.toFile());
            final YamlConfiguration defaults = this.loadBundledDefaults(file);
            final int version = this.readVersion(file, user);
            if (version > file.currentVersion()) {
                throw new ConfigException(file.fileName() + " has config-version " + version
                        + " but this NexCore build only supports up to " + file.currentVersion()
                        + ". Update NexCore or restore an older configuration backup.");
            }
            boolean modified = false;
            if (version < file.currentVersion()) {
                this.backupBeforeMigration(file, target, version, file.currentVersion());
                user = this.migrate(file, user, version);
                modified = true;
            }
            if (this.mergeMissingDefaults(user, defaults)) {
                modified = true;
            }
            staged.put(file, user);
            if (modified) {
                changed.add(file);
            }
        }
        // Runs after every file is staged because it needs both the modules and the ranks copies;
        // it may add both to changed.
        this.migrateLegacyRankSettings(staged, changed);
        final List<String> errors = this.validateAll(staged);
        if (!errors.isEmpty()) {
            throw new ConfigValidationException(errors);
        }
        // The success line is logged only for an unchanged startup; persistPrepared logs a count
        // when files changed.
        if (startup && changed.isEmpty()) {
            this.plugin.getLogger().info("NexCore configuration validation completed successfully.");
        }
        return new PreparedConfiguration(staged, List.copyOf(changed));
    }

    /**
     * Saves in the order collected; if one save throws, earlier files are already written and
     * later ones are not.
     */
    private void persistPrepared(final PreparedConfiguration prepared) {
        for (final ConfigFile file : prepared.changed()) {
            this.saveAtomically(file, prepared.configurations().get(file));
        }
        if (!prepared.changed().isEmpty()) {
            this.plugin.getLogger().info("Updated " + prepared.changed().size()
                    + " NexCore configuration file(s) with migrations/defaults.");
        }
    }

    // Copies rank settings (except "enabled") from modules.yml into ranks.yml and drops the old sections.
    private void migrateLegacyRankSettings(
            final Map<ConfigFile, YamlConfiguration> staged,
            final List<ConfigFile> changed) {
        // Skipped when either file is absent from the staged map.
        final YamlConfiguration modules = staged.get(ConfigFile.MODULES);
        final YamlConfiguration ranks = staged.get(ConfigFile.RANKS);
        if (modules == null || ranks == null) {
            return;
        }
        final org.bukkit.configuration.ConfigurationSection legacy =
                modules.getConfigurationSection("modules.ranks");
        if (legacy == null) {
            return;
        }
        boolean migrated = false;
        // getKeys(true) yields every nested path and sections are skipped, so only leaf values are
        // copied, each overwriting the same path under ranks; "display.format" would become
        // "ranks.display.format".
        for (final String relative : legacy.getKeys(true)) {
            if (relative.equals("enabled") || relative.startsWith("enabled.")) {
                continue;
            }
            final Object value = legacy.get(relative);
            if (value instanceof org.bukkit.configuration.ConfigurationSection) {
                continue;
            }
            ranks.set("ranks." + relative, value);
            migrated = true;
        }
        // When nothing was copied, neither file is marked changed and modules.yml keeps its
        // section.
        if (!migrated) {
            return;
        }
        // Only these three subsections are removed; "enabled" and any other keys stay under
        // modules.ranks.
        modules.set("modules.ranks.luckperms", null);
        modules.set("modules.ranks.display", null);
        modules.set("modules.ranks.definitions", null);
        // The contains checks keep changed free of duplicates so persistPrepared writes each file
        // once.
        if (!changed.contains(ConfigFile.MODULES)) {
            changed.add(ConfigFile.MODULES);
        }
        if (!changed.contains(ConfigFile.RANKS)) {
            changed.add(ConfigFile.RANKS);
        }
        this.plugin.getLogger().info(
                "Migrated legacy rank/prefix settings from modules.yml to ranks.yml.");
    }

    /**
     * Steps through the chain: look up the migration registered for the current version, apply it
     * in place, and continue from its toVersion. With startVersion 2 and current 4, the step from
     * 2 leads to 3 and the step from 3 leads to 4; then config-version is set to 4. The same
     * object that came in is returned.
     */
    private YamlConfiguration migrate(final ConfigFile file, final YamlConfiguration configuration, final int startVersion) {
        int version = startVersion;
        while (version < file.currentVersion()) {
            final ConfigMigration migration = this.migrations.get(version);
            // Rejecting a migration that does not move the version forward keeps the loop from
            // running forever; a gap in the chain is reported instead of skipped.
            if (migration == null || migration.toVersion() <= version) {
                throw new ConfigException("No configuration migration is available for " + file.fileName()
                        + " from version " + version + " to " + file.currentVersion() + ".");
            }
            migration.migrate(file, configuration);
            version = migration.toVersion();
        }
        // Set to currentVersion even if the last step's toVersion went past it.
        configuration.set("config-version", file.currentVersion());
        return configuration;
    }

    /**
     * Adds only leaf paths the user file lacks and never overwrites an existing value, even one of
     * another type. With defaults a.b=1 and a.c=2 and a user file with a.b=5, a.c=2 is added, a.b
     * stays 5, and the result is true.
     */
    private boolean mergeMissingDefaults(final YamlConfiguration user, final YamlConfiguration defaults) {
        boolean changed = false;
        for (final String path : defaults.getKeys(true)) {
            // Sections are skipped so an existing user section keeps its contents and receives
            // only its missing leaves.
            if (defaults.isConfigurationSection(path) || user.contains(path)) {
                continue;
            }
            user.set(path, defaults.get(path));
            changed = true;
        }
        return changed;
    }

    /**
     * Collects the errors of every file into one list rather than stopping at the first bad file.
     */
    private List<String> validateAll(final Map<ConfigFile, YamlConfiguration> staged) {
        final List<String> errors = new ArrayList<>();
        staged.forEach((file, config) -> errors.addAll(this.validator.validate(file, config)));
        return errors;
    }

    private int readVersion(final ConfigFile file, final YamlConfiguration configuration) {
        // isInt accepts only integer values, so a missing key, a quoted "3" or 3.0 all fail here
        // instead of being converted.
        if (!configuration.isInt("config-version")) {
            throw new ConfigException(file.fileName()
                    + ":config-version must be an integer. NexCore will not guess a version because that could corrupt user settings.");
        }
        final int version = configuration.getInt("config-version");
        if (version < 1) {
            throw new ConfigException(file.fileName() + ":config-version must be at least 1 (got " + version + ").");
        }
        return version;
    }

    /**
     * Copies the on-disk file into backups/config under the data folder, named like
     * "<fileName>.v2-to-v4.<timestamp>.bak". The backup stays even if staging later fails.
     */
    private void backupBeforeMigration(
            final ConfigFile file,
            final Path target,
            final int fromVersion,
            final int toVersion) {
        final Path backupDirectory = this.plugin.getDataFolder().toPath().resolve("backups").resolve("config");
        try {
            Files.createDirectories(backupDirectory);
            final String timestamp = LocalDateTime.now().format(BACKUP_TIMESTAMP);
            final String backupName = file.fileName() + ".v" + fromVersion + "-to-v" + toVersion + "." + timestamp + ".bak";
            // Files.copy without REPLACE_EXISTING fails if the name was taken after the check, so
            // an existing backup is never overwritten.
            final Path backup = this.uniqueBackupPath(backupDirectory.resolve(backupName));
            Files.copy(target, backup, StandardCopyOption.COPY_ATTRIBUTES);
            this.plugin.getLogger().info("Backed up " + file.fileName() + " before migration: " + backup.getFileName());
        } catch (final IOException exception) {
            throw new ConfigException("Could not back up " + file.fileName()
                    + " before migration. Migration was aborted.", exception);
        }
    }

    /**
     * Appends ".1", ".2" and so on, up to ".9999", when the requested name exists; if "x.bak"
     * exists, "x.bak.1" is tried next.
     */
    private Path uniqueBackupPath(final Path requested) throws IOException {
        if (!Files.exists(requested)) {
            return requested;
        }
        final String name = requested.getFileName().toString();
        final Path parent = requested.getParent();
        for (int i = 1; i < 10_000; i++) {
            final Path candidate = parent.resolve(name + "." + i);
            if (!Files.exists(candidate)) {
                return candidate;
            }
        }
        throw new IOException("Could not allocate a unique backup file name.");
    }

    /**
     * Order of preference: keep an existing file, otherwise move a legacy flat file into place,
     * otherwise extract the bundled resource.
     */
    private void ensureResourceExists(final ConfigFile file, final Path target) {
        if (Files.exists(target)) {
            return;
        }
        // Checks again afterwards because the legacy move may already have produced the target.
        this.migrateLegacyFlatFile(file, target);
        if (Files.exists(target)) {
            return;
        }
        try {
            Files.createDirectories(target.getParent());
            // Extracts with replace set to false; Bukkit throws IllegalArgumentException when the
            // resource is not bundled, which becomes a ConfigException here.
            this.plugin.saveResource(file.resourcePath(), false);
        } catch (final IOException | IllegalArgumentException exception) {
            throw new ConfigException("Bundled default resource is missing or could not be created: "
                    + file.resourcePath(), exception);
        }
    }

    /**
     * Moves, rather than copies, a file of the same name sitting directly in the data folder.
     */
    private void migrateLegacyFlatFile(final ConfigFile file, final Path target) {
        final Path legacy = this.plugin.getDataFolder().toPath().resolve(file.fileName());
        // When the data path is the flat path itself there is nothing to move.
        if (!Files.exists(legacy) || legacy.equals(target)) {
            return;
        }
        try {
            Files.createDirectories(target.getParent());
            try {
                Files.move(legacy, target, StandardCopyOption.ATOMIC_MOVE);
            } catch (final AtomicMoveNotSupportedException ignored) {
                Files.move(legacy, target);
            }
            this.plugin.getLogger().info("Moved legacy " + file.fileName() + " to " + file.dataPath() + ".");
        } catch (final IOException exception) {
            throw new ConfigException("Could not migrate legacy " + file.fileName()
                    + " to " + file.dataPath() + ".", exception);
        }
    }

    /**
     * Reads the bundled resource on every call; try-with-resources closes the reader and, through
     * it, the stream.
     */
    private YamlConfiguration loadBundledDefaults(final ConfigFile file) {
        final InputStream stream = this.plugin.getResource(file.resourcePath());
        if (stream == null) {
            throw new ConfigException("Bundled default resource is missing: " + file.resourcePath());
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            return YamlConfiguration.loadConfiguration(reader);
        } catch (final IOException exception) {
            throw new ConfigException("Could not read bundled defaults for " + file.fileName(), exception);
        }
    }

    /**
     * Serializes to a ".tmp" sibling and moves it over the target, so the target holds either its
     * old content or the complete new content when the atomic move is supported. On an I/O failure
     * the temporary file is deleted and a ConfigException is thrown.
     */
    private void saveAtomically(final ConfigFile file, final YamlConfiguration configuration) {
        final Path target = this.dataPath(file);
        final Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            Files.createDirectories(target.getParent());
            configuration.save(temporary.toFile());
            try {
                // Falls back to a plain replacing move where the file system has no atomic move.
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (final AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (final IOException exception) {
            try {
                Files.deleteIfExists(temporary);
            } catch (final IOException cleanupException) {
                exception.addSuppressed(cleanupException);
            }
            throw new ConfigException("Could not safely save " + file.fileName(), exception);
        }
    }

    /**
     * Round-trips through YAML text so the copy shares no sections or values with the source; any
     * failure is wrapped in a ConfigException.
     */
    private YamlConfiguration cloneConfiguration(final YamlConfiguration source) {
        final YamlConfiguration copy = new YamlConfiguration();
        try {
            copy.loadFromString(source.saveToString());
            return copy;
        } catch (final Exception exception) {
            throw new ConfigException("Could not create a safe in-memory configuration copy.", exception);
        }
    }

    /**
     * Like Runnable but allowed to throw checked exceptions; any exception thrown sends the caller
     * down its rollback path.
     */
    @FunctionalInterface
    public interface ConfigReloadAction {
        void run() throws Exception;
    }

    /**
     * Result of staging: every staged configuration plus the files that need writing.
     */
    private record PreparedConfiguration(
            Map<ConfigFile, YamlConfiguration> configurations,
            List<ConfigFile> changed
    ) {
        /**
         * Copies both inputs so later changes to the staging map or list cannot alter a prepared
         * result.
         */
        private PreparedConfiguration {
            configurations = Collections.unmodifiableMap(new EnumMap<>(configurations));
            changed = List.copyOf(changed);
        }
    }

    /**
     * A fresh EnumMap makes later changes to the source map, such as the staged map in
     * applyChangesTransactional, invisible in the published snapshot.
     */
    private Map<ConfigFile, YamlConfiguration> immutableCopy(
            final Map<ConfigFile, YamlConfiguration> source) {
        final EnumMap<ConfigFile, YamlConfiguration> copy = new EnumMap<>(ConfigFile.class);
        copy.putAll(source);
        return Collections.unmodifiableMap(copy);
    }

    /**
     * putIfAbsent keeps the first migration registered for a version and throws for any second
     * one.
     */
    private void registerMigration(final ConfigMigration migration) {
        final ConfigMigration previous = this.migrations.putIfAbsent(migration.fromVersion(), migration);
        if (previous != null) {
            throw new IllegalStateException("Duplicate config migration from version " + migration.fromVersion());
        }
    }

    private void ensureDataFolder() {
        try {
            Files.createDirectories(this.plugin.getDataFolder().toPath());
        } catch (final IOException exception) {
            throw new ConfigException("Could not create NexCore data folder: "
                    + this.plugin.getDataFolder(), exception);
        }
    }

    /**
     * Resolves the file's relative data path against the plugin's data folder.
     */
    private Path dataPath(final ConfigFile file) {
        return this.plugin.getDataFolder().toPath().resolve(file.dataPath());
    }

    /**
     * Validation failures log one SEVERE line per message; other exceptions are logged with their
     * cause rather than themselves, so the stack trace shown is the cause's.
     */
    private void logConfigException(final ConfigException exception) {
        if (exception instanceof final ConfigValidationException validationException) {
            for (final String error : validationException.getErrors()) {
                this.plugin.getLogger().severe("Config: " + error);
            }
            return;
        }
        this.plugin.getLogger().log(Level.SEVERE, exception.getMessage(), exception.getCause());
    }

}
