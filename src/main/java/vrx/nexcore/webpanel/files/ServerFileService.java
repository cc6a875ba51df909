/*
 * Gives a web panel bounded access to the server's files. Every public method first turns the
 * requested string into a path through the policy object, checks the matching read, write or
 * delete permission, and returns records whose paths are relative to the policy root. Reads stop
 * at fixed limits on entry counts, search depth and byte sizes, and text is checked as UTF-8
 * before it reaches the editor. Each change runs in a fixed order: permission and type checks,
 * size limits, an optional check of the last-modified time in milliseconds, YAML validation, a
 * backup copy, the write itself, and a tab-separated line in an audit log under the backup root.
 * One instance per plugin is shared through a weakly keyed map, and each instance keeps only the
 * logger and the policy.
 */
package vrx.nexcore.webpanel.files;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.main;

/**
 * Web panel file service. Every path goes through {@link ServerFilePolicy}; deletions are moved
 * to a trash folder and overwritten files get a revision copy below the policy's backup root.
 */
public final class ServerFileService {
    /**
     * Maps each plugin instance to its service; keys are held weakly under WeakHashMap rules, and
     * the synchronized wrapper guards each single call.
     */
    private static final Map<main, ServerFileService> INSTANCES =
            Collections.synchronizedMap(new WeakHashMap<>());

    public static ServerFileService shared(main plugin) {
        synchronized (INSTANCES) {
            // Holding the map's lock across computeIfAbsent makes lookup and construction one
            // step, so two threads asking for the same plugin get the same instance and the
            // constructor runs at most once while that entry stays in the map.
            return INSTANCES.computeIfAbsent(plugin, ServerFileService::new);
        }
    }

    /**
     * 1 MiB: the cap for text in the browser editor, checked against the file size on read and
     * against the UTF-8 encoded length on save and create.
     */
    public static final int MAX_EDITOR_BYTES = 1_048_576;
    /**
     * 16 MiB: the cap for downloads, uploads after Base64 decoding, and revision backups; a full
     * 16 MiB download becomes about 21.3 MiB of Base64 text, four characters per three bytes.
     */
    public static final int MAX_TRANSFER_BYTES = 16 * 1_048_576;
    /**
     * Applied after sorting, so a larger directory shows its first 1000 entries in folder-first,
     * name order and leaves out the rest.
     */
    private static final int MAX_DIRECTORY_ENTRIES = 1000;
    /**
     * Counted before each hit's readability check, so a search can return fewer than 250 entries
     * even when more names match.
     */
    private static final int MAX_SEARCH_RESULTS = 250;
    /**
     * Depth passed to Files.walk, where the root is depth 0, so entries up to twelve levels below
     * the root are visited.
     */
    private static final int MAX_SEARCH_DEPTH = 12;
    /**
     * Millisecond timestamp in the server's default time zone, used in trash folder names and
     * revision file names, so names made a second apart still differ.
     */
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS").withZone(ZoneId.systemDefault());

    private final Logger logger;
    /**
     * All path resolution and permission rules come from this object; every public method calls
     * its resolve first.
     */
    private final ServerFilePolicy policy;

    public ServerFileService(main plugin) {
        // Fails with a NullPointerException naming "plugin" before the policy is built from the
        // same plugin.
        this.logger = Objects.requireNonNull(plugin, "plugin").getLogger();
        this.policy = new ServerFilePolicy(plugin);
    }

    /**
     * Lists one directory. Entries that entry() rejects with a security or argument error are left
     * out silently, while an I/O failure while listing becomes an IllegalStateException. The
     * parent field is null at the policy root and the relative parent path elsewhere.
     */
    public DirectorySnapshot list(String requested) {
        Path directory = policy.resolve(requested, true);
        policy.assertReadable(directory);
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
            throw new IllegalArgumentException("Path is not a directory.");
        }
        List<Entry> entries = new ArrayList<>();
        try (Stream<Path> stream = Files.list(directory)) {
            // Sorting on the negated directory flag puts folders first, because false orders
            // before true; ties use the lower-cased name, so "b.yml" precedes "C.yml" although 'C'
            // sorts before 'b' by raw character value. Links are not followed, so a link to a
            // folder sorts among the files.
            stream.sorted(Comparator.comparing((Path p) -> !Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS))
                            .thenComparing(p -> p.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .limit(MAX_DIRECTORY_ENTRIES)
                    .forEach(path -> {
                        // entry() repeats the read check for each child, so a child that fails the
                        // policy is dropped here instead of failing the whole listing.
                        try { entries.add(entry(path)); }
                        catch (SecurityException | IllegalArgumentException ignored) { }
                    });
        } catch (IOException exception) {
            throw new IllegalStateException("Could not list server directory.", exception);
        }
        return new DirectorySnapshot(policy.relative(directory), parent(directory), entries);
    }

    /**
     * Case-insensitive substring search on file and folder names, not contents, below the given
     * root.
     */
    public SearchSnapshot search(String requestedRoot, String rawQuery) {
        // A null query becomes empty; trimming and lower-casing here means " Config " matches
        // "server-config.yml".
        String query = Objects.requireNonNullElse(rawQuery, "").trim().toLowerCase(Locale.ROOT);
        // A blank query returns an empty result without walking the tree or running the read check
        // on the root.
        if (query.isBlank()) {
            return new SearchSnapshot(policy.relative(policy.resolve(requestedRoot, true)), query, List.of());
        }
        Path base = policy.resolve(requestedRoot, true);
        policy.assertReadable(base);
        if (!Files.isDirectory(base, LinkOption.NOFOLLOW_LINKS)) {
            throw new IllegalArgumentException("Search root is not a directory.");
        }
        List<Entry> results = new ArrayList<>();
        try (Stream<Path> stream = Files.walk(base, MAX_SEARCH_DEPTH)) {
            // The root itself is excluded, symbolic links are skipped, and only the lower-cased
            // last name element is matched, so a query containing "/" never matches anything.
            stream.filter(path -> !path.equals(base))
                    .filter(path -> !Files.isSymbolicLink(path))
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).contains(query))
                    .limit(MAX_SEARCH_RESULTS)
                    .forEach(path -> {
                        // Each hit must still pass the policy read check; any runtime failure,
                        // including an I/O error wrapped by entry(), drops just that hit.
                        try { policy.assertReadable(path); results.add(entry(path)); }
                        catch (RuntimeException ignored) { }
                    });
        } catch (IOException exception) {
            throw new IllegalStateException("Could not search server files.", exception);
        }
        return new SearchSnapshot(policy.relative(base), query, results);
    }

    /**
     * Builds the editor view. Text is returned only when the file is not flagged binary, fits in 1
     * MiB, is not protected and decodes as strict UTF-8; otherwise content stays null and message
     * names the first failing reason, except that a file flagged binary by isBinary gets no
     * message.
     */
    public FileSnapshot read(String requested) {
        Path file = policy.resolve(requested, true);
        policy.assertReadable(file);
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            throw new IllegalArgumentException("Path is not a regular file.");
        }
        // size() yields 0 for a directory or when the size cannot be read.
        long size = size(file);
        boolean binary = isBinary(file);
        // Example: a 2 MiB log file that passes the binary check is not editable, gets the 1 MiB
        // message below, and is still downloadable because 2 MiB is within the 16 MiB transfer
        // cap.
        boolean editable = !binary && size <= MAX_EDITOR_BYTES && !policy.isProtected(file);
        String content = null;
        String error = null;
        if (editable) {
            try {
                content = decodeUtf8(Files.readAllBytes(file));
            } catch (CharacterCodingException exception) {
                // isBinary samples only the first 8 KiB, so invalid UTF-8 later in the file is
                // caught here; the file is then reported as binary with a message instead of
                // failing the request.
                binary = true;
                editable = false;
                error = "File is not valid UTF-8 text.";
            } catch (IOException exception) {
                throw new IllegalStateException("Could not read server file.", exception);
            }
        } else if (!binary && size > MAX_EDITOR_BYTES) {
            error = "File exceeds the 1 MiB browser editor limit.";
        } else if (policy.isProtected(file)) {
            error = "This file is protected while the server is running.";
        }
        return new FileSnapshot(entry(file), content, editable, binary, size <= MAX_TRANSFER_BYTES,
                error, language(file));
    }

    /**
     * Returns the whole file as one Base64 string with its relative path, bare file name and byte
     * count.
     */
    public TransferSnapshot download(String requested) {
        Path file = policy.resolve(requested, true);
        policy.assertReadable(file);
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            throw new IllegalArgumentException("Path is not a regular file.");
        }
        long size = size(file);
        // The size is checked before reading so an oversized file is never loaded; the reported
        // size is the length actually read, which can differ if the file changed in between.
        if (size > MAX_TRANSFER_BYTES) {
            throw new IllegalArgumentException("File exceeds the 16 MiB panel transfer limit.");
        }
        try {
            byte[] bytes = Files.readAllBytes(file);
            return new TransferSnapshot(policy.relative(file), file.getFileName().toString(), bytes.length,
                    Base64.getEncoder().encodeToString(bytes));
        } catch (IOException exception) {
            throw new IllegalStateException("Could not download server file.", exception);
        }
    }

    /**
     * Replaces a text file's contents from the editor. expectedModifiedAt is a last-modified time
     * in milliseconds; a positive value that differs from the current one aborts with a message
     * starting "CONFLICT:" plus the current revision, while zero or a negative value skips the
     * check.
     */
    public MutationResult save(String requested, String content, long expectedModifiedAt, String actor, String reason) {
        Path file = policy.resolve(requested, true);
        policy.assertWritable(file);
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            throw new IllegalArgumentException("Path is not a regular file.");
        }
        // Null content saves an empty file; the limit counts encoded UTF-8 bytes, so 400,000
        // three-byte characters, 1,200,000 bytes, are refused though under a million characters.
        byte[] bytes = Objects.requireNonNullElse(content, "").getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_EDITOR_BYTES) {
            throw new IllegalArgumentException("File exceeds the 1 MiB browser editor limit.");
        }
        // The existing file is tested, not the new content, so a file flagged binary by extension
        // or sample cannot be overwritten through the editor.
        if (isBinary(file)) {
            throw new IllegalArgumentException("Binary files cannot be edited as text.");
        }
        long current = modified(file);
        if (expectedModifiedAt > 0 && current != expectedModifiedAt) {
            throw new IllegalStateException("CONFLICT: Server file changed since it was opened. Current revision " + current + ".");
        }
        // YAML is validated before the backup and the write, so a rejected save leaves neither a
        // revision copy nor any change on disk.
        validateText(file, content);
        // The old contents are copied before the write, and the audit line for a save is written
        // inside revision(), not here; if the copy fails its exception stops the save before
        // anything is written.
        revision(file, actor, reason, "SAVE");
        atomicWrite(file, bytes);
        return result("SAVED", file);
    }

    /**
     * Creates a new text file under an existing directory; the name goes through child(), and the
     * same 1 MiB limit and YAML rule as a save apply.
     */
    public MutationResult createFile(String parentRequested, String name, String content, String actor, String reason) {
        Path parent = policy.resolve(parentRequested, true);
        policy.assertWritable(parent);
        if (!Files.isDirectory(parent, LinkOption.NOFOLLOW_LINKS)) {
            throw new IllegalArgumentException("Parent is not a directory.");
        }
        Path target = child(parent, name);
        policy.assertWritable(target);
        // This check gives a readable message; CREATE_NEW below still fails if the name appears in
        // between, surfacing as an IllegalStateException.
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            throw new IllegalArgumentException("A file or folder with this name already exists.");
        }
        byte[] bytes = Objects.requireNonNullElse(content, "").getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_EDITOR_BYTES) {
            throw new IllegalArgumentException("New text file exceeds the 1 MiB editor limit.");
        }
        validateText(target, content);
        try {
            Files.write(target, bytes, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            // The audit line is written only after the file exists, and an audit I/O failure is
            // only logged, so the creation still succeeds.
            appendAudit(actor, reason, "CREATE", target);
            return result("CREATED", target);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not create server file.", exception);
        }
    }

    /**
     * Same checks as createFile, but makes an empty folder, so no content limit or validation
     * applies.
     */
    public MutationResult createDirectory(String parentRequested, String name, String actor, String reason) {
        Path parent = policy.resolve(parentRequested, true);
        policy.assertWritable(parent);
        if (!Files.isDirectory(parent, LinkOption.NOFOLLOW_LINKS)) {
            throw new IllegalArgumentException("Parent is not a directory.");
        }
        Path target = child(parent, name);
        policy.assertWritable(target);
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            throw new IllegalArgumentException("A file or folder with this name already exists.");
        }
        try {
            // createDirectory makes just one level and fails if the name now exists or the parent
            // is gone, which becomes an IllegalStateException.
            Files.createDirectory(target);
            appendAudit(actor, reason, "MKDIR", target);
            return result("DIRECTORY_CREATED", target);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not create server directory.", exception);
        }
    }

    /**
     * Moves or renames within the policy area: the source needs delete rights because it leaves
     * its old place, and the destination needs write rights.
     */
    public MutationResult rename(String sourceRequested, String destinationRequested, String actor, String reason) {
        Path source = policy.resolve(sourceRequested, true);
        Path destination = policy.resolve(destinationRequested, false);
        policy.assertDeletable(source);
        policy.assertWritable(destination);
        if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
            throw new IllegalArgumentException("Destination already exists.");
        }
        // The destination's folder must already exist; a move creates no folders.
        if (destination.getParent() == null || !Files.isDirectory(destination.getParent(), LinkOption.NOFOLLOW_LINKS)) {
            throw new IllegalArgumentException("Destination directory does not exist.");
        }
        try {
            // Without REPLACE_EXISTING the move fails rather than overwrite a destination created
            // after the check above; the audit line records the new location.
            Files.move(source, destination);
            appendAudit(actor, reason, "MOVE", destination);
            return result("MOVED", destination);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not move server file.", exception);
        }
    }

    /**
     * Moves the target, a file or a whole folder, into a fresh trash folder instead of removing
     * it, and returns the trash location in safetyPath.
     */
    public MutationResult delete(String requested, String actor, String reason) {
        Path target = policy.resolve(requested, true);
        policy.assertDeletable(target);
        // Layout: trash/<stamp>-<first 8 UUID characters>/<relative path>, so deleting
        // plugins/x/config.yml keeps that folder chain below its own folder; the UUID part keeps
        // deletes in the same millisecond apart.
        Path trash = policy.backupRoot().resolve("trash")
                .resolve(STAMP.format(Instant.now()) + '-' + UUID.randomUUID().toString().substring(0, 8))
                .resolve(policy.relative(target)).normalize();
        // The normalized trash path must still lie below the backup root, otherwise the delete is
        // refused before anything moves.
        if (!trash.startsWith(policy.backupRoot())) {
            throw new SecurityException("Unsafe trash path.");
        }
        try {
            // Only the parent chain is created, because Files.move without REPLACE_EXISTING needs
            // the destination itself to be absent.
            Files.createDirectories(trash.getParent());
            try {
                // A single move is tried first; any IOException from it, such as a non-empty
                // folder that cannot simply be renamed, falls back to moving entry by entry.
                Files.move(target, trash);
            } catch (AtomicMoveNotSupportedException | DirectoryNotEmptyException ignored) {
                moveRecursively(target, trash);
            } catch (IOException first) {
                // Any other move failure falls back to moving the tree entry by entry.
                moveRecursively(target, trash);
            }
            appendAudit(actor, reason, "DELETE_TO_TRASH", trash);
            // The result reports the original relative path, plus the modified time and size read
            // at the trash location; size is 0 for a folder.
            return new MutationResult("TRASHED", policy.relative(target), modified(trash), size(trash), policy.relative(trash));
        } catch (IOException exception) {
            throw new IllegalStateException("Could not move server file to safety trash.", exception);
        }
    }

    /**
     * Writes decoded bytes to a new or existing file; unlike save, no binary or YAML check runs,
     * and the parent folder must already exist.
     */
    public MutationResult upload(String requested, String base64, long expectedModifiedAt, String actor, String reason) {
        Path target = policy.resolve(requested, false);
        policy.assertWritable(target);
        if (target.getParent() == null || !Files.isDirectory(target.getParent(), LinkOption.NOFOLLOW_LINKS)) {
            throw new IllegalArgumentException("Upload directory does not exist.");
        }
        byte[] bytes;
        try {
            // Decoding errors from the standard Base64 decoder become a short argument error; a
            // null payload decodes to an empty file.
            bytes = Base64.getDecoder().decode(Objects.requireNonNullElse(base64, ""));
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Invalid upload payload.");
        }
        // The limit is checked after decoding, so it counts real bytes: 16 MiB of data arrives as
        // about 21.3 MiB of Base64.
        if (bytes.length > MAX_TRANSFER_BYTES) {
            throw new IllegalArgumentException("Upload exceeds the 16 MiB panel transfer limit.");
        }
        // Only a replacement gets the conflict check and a revision copy; a brand-new file skips
        // both.
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            if (!Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) {
                throw new IllegalArgumentException("Upload target is not a regular file.");
            }
            long current = modified(target);
            if (expectedModifiedAt > 0 && current != expectedModifiedAt) {
                throw new IllegalStateException("CONFLICT: Server file changed since it was selected. Current revision " + current + ".");
            }
            // The revision writes its own UPLOAD_REPLACE line, and the UPLOAD line below is
            // written for new and replaced files alike, so a replacement can log two lines.
            revision(target, actor, reason, "UPLOAD_REPLACE");
        }
        // atomicWrite creates parent folders itself, but the check above has already required the
        // parent to exist.
        atomicWrite(target, bytes);
        appendAudit(actor, reason, "UPLOAD", target);
        return result("UPLOADED", target);
    }

    /**
     * Asks the policy's admin rule about a path without any read or write check.
     */
    public boolean requiresAdmin(String requested) {
        Path path = policy.resolve(requested, false);
        return policy.requiresAdmin(path);
    }

    /**
     * Builds one listing row. Folders and links are never sampled and never flagged binary,
     * editable or downloadable. An I/O error while reading attributes becomes an
     * IllegalStateException.
     */
    private Entry entry(Path path) {
        policy.assertReadable(path);
        BasicFileAttributes attrs;
        try { attrs = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS); }
        catch (IOException exception) { throw new IllegalStateException("Could not inspect server file.", exception); }
        boolean directory = attrs.isDirectory();
        boolean symlink = attrs.isSymbolicLink();
        // isBinary opens the file and reads up to 8 KiB, so each listed or found file costs one
        // read unless its extension already decides.
        boolean binary = !directory && !symlink && isBinary(path);
        boolean editable = !directory && !symlink && !binary && attrs.size() <= MAX_EDITOR_BYTES && !policy.isProtected(path);
        // The name falls back to "." when the path has no file name element.
        return new Entry(policy.relative(path), path.getFileName() == null ? "." : path.getFileName().toString(),
                directory, symlink, attrs.size(), attrs.lastModifiedTime().toMillis(), binary, editable,
                !directory && !symlink && attrs.size() <= MAX_TRANSFER_BYTES, policy.isProtected(path),
                policy.requiresAdmin(path));
    }

    /**
     * Returns null at the policy root and, elsewhere, the parent's path relative to that root.
     */
    private String parent(Path directory) {
        if (directory.equals(policy.root())) return null;
        Path parent = directory.getParent();
        return parent == null ? null : policy.relative(parent);
    }

    /**
     * Turns a user-supplied name into a direct child of parent; the check after normalize refuses
     * any name that would land anywhere else.
     */
    private Path child(Path parent, String rawName) {
        // Example: "  notes.txt " is trimmed to "notes.txt" and accepted, while "a/b", "..", ""
        // and names over 180 characters are refused.
        String name = safeName(rawName);
        Path target = parent.resolve(name).normalize();
        if (!target.getParent().equals(parent)) {
            throw new IllegalArgumentException("Invalid file name.");
        }
        return target;
    }

    /**
     * Trims first, then rejects blank names, "." and "..", both separator characters and the NUL
     * character, and finally anything longer than 180 characters after trimming.
     */
    private static String safeName(String raw) {
        String name = Objects.requireNonNullElse(raw, "").trim();
        if (name.isBlank() || name.equals(".") || name.equals("..") || name.contains("/") || name.contains("\\") || name.indexOf(0) >= 0) {
            throw new IllegalArgumentException("Invalid file or folder name.");
        }
        if (name.length() > 180) throw new IllegalArgumentException("File name is too long.");
        return name;
    }

    /**
     * Only .yml and .yaml names, in any letter case, are parsed with Bukkit's YamlConfiguration;
     * every other extension passes unchecked, and the parser message is included in the error
     * text.
     */
    private void validateText(Path file, String text) {
        String lower = file.getFileName().toString().toLowerCase(Locale.ROOT);
        if (lower.endsWith(".yml") || lower.endsWith(".yaml")) {
            YamlConfiguration yaml = new YamlConfiguration();
            try { yaml.loadFromString(Objects.requireNonNullElse(text, "")); }
            catch (InvalidConfigurationException exception) {
                throw new IllegalArgumentException("Invalid YAML: " + exception.getMessage(), exception);
            }
        }
    }

    /**
     * Copies the current file into the revisions tree before it is overwritten. Folders, links,
     * missing files and anything already inside the backup area are skipped without an audit line;
     * files over 16 MiB are not copied, but the audit line notes the skip.
     */
    private void revision(Path source, String actor, String reason, String kind) {
        if (!Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS) || policy.isBackupArea(source)) return;
        long size = size(source);
        if (size > MAX_TRANSFER_BYTES) {
            appendAudit(actor, reason + " (content backup skipped: file exceeds 16 MiB)", kind, source);
            return;
        }
        // resolveSibling swaps the last name, so plugins/a/config.yml becomes
        // revisions/plugins/a/config.yml.<stamp>.bak under the backup root, beside older revisions
        // of the same file.
        Path destination = policy.backupRoot().resolve("revisions").resolve(policy.relative(source))
                .resolveSibling(source.getFileName() + "." + STAMP.format(Instant.now()) + ".bak").normalize();
        if (!destination.startsWith(policy.backupRoot())) throw new SecurityException("Unsafe revision path.");
        try {
            Files.createDirectories(destination.getParent());
            // COPY_ATTRIBUTES keeps the old modified time on the copy; without REPLACE_EXISTING,
            // an existing revision of the same name makes the copy fail and aborts the caller's
            // write.
            Files.copy(source, destination, StandardCopyOption.COPY_ATTRIBUTES);
            appendAudit(actor, reason, kind, destination);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not create server-file safety revision.", exception);
        }
    }

    /**
     * Appends one line per event: epoch milliseconds, kind, actor, relative path and reason,
     * separated by tabs. The log is created on first use, and an I/O failure only logs a warning
     * and does not undo or block the change.
     */
    private void appendAudit(String actor, String reason, String kind, Path target) {
        try {
            Path log = policy.backupRoot().resolve("audit.log");
            Files.createDirectories(log.getParent());
            String line = System.currentTimeMillis() + "\t" + clean(kind) + "\t" + clean(actor) + "\t"
                    + clean(policy.relative(target)) + "\t" + clean(reason) + System.lineSeparator();
            Files.writeString(log, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException exception) {
            logger.warning("Could not append Server Files safety audit: " + exception.getMessage());
        }
    }

    /**
     * Null becomes empty, and tabs and line breaks become spaces, so a reason like "fix\nport"
     * cannot split a record or shift its columns.
     */
    private static String clean(String value) {
        return Objects.requireNonNullElse(value, "").replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
    }

    /**
     * Writes into a temporary file in the same folder, then renames it over the target, so readers
     * see either the old or the new contents whenever the atomic move is supported.
     */
    private void atomicWrite(Path target, byte[] bytes) {
        Path parent = target.getParent();
        try {
            Files.createDirectories(parent);
            // The temp file sits in the target's folder because an atomic rename works only within
            // one file system; its name starts with ".nexcore-panel-".
            Path temp = Files.createTempFile(parent, ".nexcore-panel-", ".tmp");
            // The finally block removes the temp file when the write or move fails; after a
            // successful move it is already gone and deleteIfExists does nothing.
            try {
                Files.write(temp, bytes, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
                // If the file system cannot move atomically, a plain replacing move is used
                // instead.
                try { Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
                catch (AtomicMoveNotSupportedException ignored) { Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING); }
            } finally { Files.deleteIfExists(temp); }
        } catch (IOException exception) {
            throw new IllegalStateException("Could not write server file.", exception);
        }
    }

    /**
     * Moves a tree one entry at a time: folders are recreated at the destination, their children
     * moved depth first, and the emptied source folder deleted last, because Files.delete refuses
     * a non-empty folder. Links are not followed, so a link to a folder is moved as a link.
     */
    private static void moveRecursively(Path source, Path destination) throws IOException {
        if (Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS)) {
            Files.createDirectories(destination);
            try (Stream<Path> stream = Files.list(source)) {
                // The listing is collected in full before any child moves, so entries are not
                // removed from a directory while it is still being read.
                for (Path child : stream.toList()) moveRecursively(child, destination.resolve(child.getFileName()));
            }
            Files.delete(source);
        } else {
            Files.createDirectories(destination.getParent());
            Files.move(source, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Decides by extension first, then by sampling at most the first 8 KiB: an empty file counts
     * as text, while any NUL byte or invalid UTF-8 in the sample, or an I/O error, counts as
     * binary.
     */
    private boolean isBinary(Path file) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".jar") || name.endsWith(".zip") || name.endsWith(".gz") || name.endsWith(".7z")
                || name.endsWith(".rar") || name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")
                || name.endsWith(".gif") || name.endsWith(".webp") || name.endsWith(".class") || name.endsWith(".db")
                || name.endsWith(".sqlite") || name.endsWith(".sqlite3") || name.endsWith(".mca") || name.endsWith(".mcc")
                || name.endsWith(".dat") || name.endsWith(".dat_old")) return true;
        try {
            long size = size(file);
            // Example: a 20,000-byte file gives an 8192-byte sample decoded with end of input
            // false, so a character cut at the sample's end is not an error; a 500-byte file is
            // sampled whole and must end on a complete character.
            int length = (int) Math.min(8192, size);
            if (length <= 0) return false;
            byte[] sample = new byte[length];
            try (InputStream in = Files.newInputStream(file)) {
                int read = in.read(sample);
                // Only the bytes actually read are scanned for NUL.
                for (int i = 0; i < read; i++) if (sample[i] == 0) return true;
            }
            // The sample may end inside a multi-byte character; only a whole file must end on a complete one.
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(sample), CharBuffer.allocate(length), length == size).isError();
        } catch (IOException ignored) { return true; }
    }

    /**
     * Strict decoding of the whole file: any malformed or unmappable sequence throws instead of
     * turning into replacement characters.
     */
    private static String decodeUtf8(byte[] bytes) throws CharacterCodingException {
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString();
    }

    /**
     * Maps the extension to an editor language label; checks run in order, and anything unmatched,
     * including no extension, is "text".
     */
    private static String language(Path file) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".yml") || name.endsWith(".yaml")) return "yaml";
        if (name.endsWith(".json")) return "json";
        if (name.endsWith(".properties")) return "properties";
        if (name.endsWith(".toml")) return "toml";
        if (name.endsWith(".conf") || name.endsWith(".cfg")) return "config";
        if (name.endsWith(".log")) return "log";
        if (name.endsWith(".md")) return "markdown";
        return "text";
    }

    /**
     * Folders and paths whose size cannot be read both report 0.
     */
    private static long size(Path path) { try { return Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) ? 0L : Files.size(path); } catch (IOException ignored) { return 0L; } }
    /**
     * Returns 0 when the time cannot be read, the same value save and upload treat as skipping the
     * conflict check.
     */
    private static long modified(Path path) { try { return Files.getLastModifiedTime(path, LinkOption.NOFOLLOW_LINKS).toMillis(); } catch (IOException ignored) { return 0L; } }
    /**
     * Reads size and time after the change; safetyPath stays null here and is set only by delete.
     */
    private MutationResult result(String action, Path path) { return new MutationResult(action, policy.relative(path), modified(path), size(path), null); }

    /**
     * One listing row; editable and downloadable apply the 1 MiB and 16 MiB limits, and modifiedAt
     * is in epoch milliseconds, the unit save and upload compare against.
     */
    public record Entry(String path, String name, boolean directory, boolean symlink, long size, long modifiedAt,
                        boolean binary, boolean editable, boolean downloadable, boolean protectedFile, boolean adminRequired) { }
    public record DirectorySnapshot(String path, String parent, List<Entry> entries) { }
    public record SearchSnapshot(String path, String query, List<Entry> entries) { }
    /**
     * message carries the reason content is null, and downloadable compares the size with 16 MiB.
     */
    public record FileSnapshot(Entry file, String content, boolean editable, boolean binary,
                               boolean downloadable, String message, String language) { }
    public record TransferSnapshot(String path, String name, long size, String base64) { }
    /**
     * safetyPath is the trash location relative to the policy root for deletes and null for every
     * other action.
     */
    public record MutationResult(String action, String path, long modifiedAt, long size, String safetyPath) { }
}
