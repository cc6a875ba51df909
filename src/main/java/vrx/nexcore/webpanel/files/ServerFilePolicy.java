package vrx.nexcore.webpanel.files;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import vrx.nexcore.main;

/**
 * Normalizes and protects browser-controlled server-file paths.
 *
 * <p>
 * Every user-supplied path is a relative slash-separated string resolved
 * against the Minecraft server root. Absolute
 * paths, drive roots, NUL bytes and {@code ..} traversal out of the root are rejected.
 * </p>
 */
public final class ServerFilePolicy {

    /**
     * Matched against the lower-cased file name, so the entries must stay lower case.
     */
    private static final Set<String> LIVE_WORLD_BINARY_NAMES = Set.of(
            "session.lock", "level.dat", "level.dat_old", "uid.dat");

    private static final Set<String> LIVE_WORLD_BINARY_EXTENSIONS = Set.of(
            ".mca", ".mcc");

    /**
     * root is lexical and absolute and is used for startsWith checks on normalized paths. rootReal
     * is used only for real-path checks.
     */
    private final Path root;
    private final Path rootReal;
    private final Path pluginData;
    private final Path protectedIdentity;
    private final Path serverFileBackupRoot;
    private final Set<Path> worldRoots;

    /**
     * @param plugin
     *                   owning plugin; not {@code null}
     * @throws IllegalStateException
     *                                   if the server root cannot be resolved
     */
    public ServerFilePolicy(main plugin) {
        Objects.requireNonNull(plugin, "plugin");
        this.pluginData = plugin.getDataFolder().toPath().toAbsolutePath().normalize();
        Path pluginsDirectory = pluginData.getParent();
        Path derivedServerRoot = pluginsDirectory == null ? null : pluginsDirectory.getParent();
        try {
            // Falls back to the working directory when the data folder has no grandparent.
            this.root = (derivedServerRoot == null ? Path.of(".").toAbsolutePath() : derivedServerRoot).normalize();
            // toRealPath requires the root to exist, so a missing root fails construction.
            this.rootReal = root.toRealPath();
        } catch (IOException exception) {
            throw new IllegalStateException("Could not resolve the Minecraft server root.", exception);
        }
        this.protectedIdentity = pluginData.resolve("data/webpanel-identity.yml").normalize();
        this.serverFileBackupRoot = pluginData.resolve("backups/server-files").normalize();
        Set<Path> worlds = new HashSet<>();
        plugin.getServer().getWorlds()
                .forEach(world -> worlds.add(world.getWorldFolder().toPath().toAbsolutePath().normalize()));
        // Default world folders stay protected even when those worlds are not loaded.
        worlds.add(root.resolve("world").normalize());
        worlds.add(root.resolve("world_nether").normalize());
        worlds.add(root.resolve("world_the_end").normalize());
        // The copy is immutable, so world roots are fixed at construction.
        this.worldRoots = Set.copyOf(worlds);
    }

    /** Resolved Minecraft server root. */
    public Path root() {
        return root;
    }

    /**
     * Resolves a browser-controlled relative path.
     *
     * @param relative
     *                       slash-separated path below root
     * @param mustExist
     *                       whether the target is required to exist
     * @throws IllegalArgumentException
     *                                      if the path is malformed, absolute,
     *                                          outside root or missing when required
     */
    public Path resolve(String relative, boolean mustExist) {
        String raw = Objects.requireNonNullElse(relative, "").trim().replace('\\', '/');
        // Backslashes are already turned into slashes, so "\x" and "C:\x" are both caught here. An
        // absolute string would make root.resolve discard the root.
        if (raw.indexOf('\0') >= 0 || raw.startsWith("/") || raw.matches("^[A-Za-z]:.*")) {
            throw new IllegalArgumentException("Invalid server file path.");
        }
        // normalize folds away "..", so "../x" becomes a sibling of root and fails the startsWith
        // check below.
        Path requested = raw.isBlank() || raw.equals(".") ? root : root.resolve(raw).normalize();
        if (!requested.startsWith(root))
            throw new IllegalArgumentException("Path outside the Minecraft server root.");
        rejectSymlinkTraversal(requested);
        // NOFOLLOW_LINKS makes a dangling link count as existing.
        if (mustExist && !Files.exists(requested, LinkOption.NOFOLLOW_LINKS)) {
            throw new IllegalArgumentException("Server file does not exist.");
        }
        return requested;
    }

    /**
     * Returns a slash-separated path relative to root. The root itself is {@code .}.
     */
    public String relative(Path path) {
        Path normalized = path.toAbsolutePath().normalize();
        if (!normalized.startsWith(root))
            throw new IllegalArgumentException("Path outside the Minecraft server root.");
        // Separators are unified for Windows. relativize of root itself yields an empty path,
        // which is reported as ".".
        String value = root.relativize(normalized).toString().replace('\\', '/');
        return value.isBlank() ? "." : value;
    }

    /** Verifies that a path may be exposed to the browser. */
    public void assertReadable(Path path) {
        assertInside(path);
        if (isProtectedIdentity(path)) {
            throw new SecurityException("The NexCore web-panel identity is not exposed through Server Files.");
        }
        if (Files.isSymbolicLink(path)) {
            throw new SecurityException("Symbolic links cannot be opened through Server Files.");
        }
    }

    /** Verifies that a path may be mutated through the web panel. */
    public void assertWritable(Path path) {
        assertReadable(path);
        Path normalized = path.toAbsolutePath().normalize();
        // Root passes assertReadable, so it must be excluded explicitly from writes.
        if (normalized.equals(root)) {
            throw new SecurityException("The server root itself cannot be modified.");
        }
        if (normalized.startsWith(serverFileBackupRoot)) {
            throw new SecurityException("NexCore Server Files safety history is read-only from the panel.");
        }
        if (isLiveWorldBinary(normalized)) {
            throw new SecurityException("Live world binary files are read-only while the Minecraft server is running.");
        }
    }

    /** Verifies that a path may be removed or used as a move source. */
    public void assertDeletable(Path path) {
        assertWritable(path);
        Path normalized = path.toAbsolutePath().normalize();
        if (normalized.equals(pluginData) || normalized.equals(root.resolve("plugins"))) {
            throw new SecurityException("This live server directory cannot be removed from the panel.");
        }
        // The check is reversed on purpose: it rejects every ancestor of the identity file, such
        // as the plugin data directory's parents.
        if (protectedIdentity.startsWith(normalized)) {
            throw new SecurityException("A directory containing the NexCore web-panel identity cannot be removed or moved.");
        }
        if (serverFileBackupRoot.startsWith(normalized)) {
            throw new SecurityException("A directory containing NexCore Server Files safety history cannot be removed or moved.");
        }
        for (Path worldRoot : worldRoots) {
            if (normalized.equals(worldRoot))
                throw new SecurityException("A loaded world root cannot be deleted while the server is running.");
            // Only directories inside a world are walked, and each file is tested with
            // isLiveWorldBinary. Files.walk does not follow links by default.
            if (normalized.startsWith(worldRoot) && Files.isDirectory(normalized, LinkOption.NOFOLLOW_LINKS)
                    && containsLiveWorldBinary(normalized))
                throw new SecurityException("A directory containing live world binaries cannot be removed or moved while the server is running.");
        }
    }

    /** True for the internal identity file and live world binaries. */
    public boolean isProtected(Path path) {
        return isProtectedIdentity(path) || isLiveWorldBinary(path);
    }

    /**
     * Executables, binary world payloads and the whole live-world surface
     * require admin rights.
     */
    public boolean requiresAdmin(Path path) {
        String name = lowerName(path);
        if (name.endsWith(".jar") || name.endsWith(".mca") || name.endsWith(".mcc") || name.equals("server.jar"))
            return true;
        for (Path worldRoot : worldRoots) {
            if (path.startsWith(worldRoot))
                return true;
        }
        return path.startsWith(root.resolve("plugins").normalize()) && name.endsWith(".jar");
    }

    /** True for NexCore's private server-file safety history area. */
    public boolean isBackupArea(Path path) {
        return path.toAbsolutePath().normalize().startsWith(serverFileBackupRoot);
    }

    /** Private plugin-data directory holding the server-file safety history. */
    public Path backupRoot() {
        return serverFileBackupRoot;
    }

    /**
     * Identifies binary artifacts inside a world folder that are managed by the
     * running Minecraft server.
     */
    public boolean isLiveWorldBinary(Path path) {
        Path normalized = path.toAbsolutePath().normalize();
        // Path.startsWith compares whole components, so root/world_nether is not treated as inside
        // root/world.
        boolean inWorld = worldRoots.stream().anyMatch(normalized::startsWith);
        if (!inWorld)
            return false;
        String name = lowerName(normalized);
        if (LIVE_WORLD_BINARY_NAMES.contains(name))
            return true;
        return LIVE_WORLD_BINARY_EXTENSIONS.stream().anyMatch(name::endsWith);
    }

    private boolean isProtectedIdentity(Path path) {
        return path.toAbsolutePath().normalize().equals(protectedIdentity);
    }

    private boolean containsLiveWorldBinary(Path directory) {
        try (Stream<Path> paths = Files.walk(directory)) {
            return paths.anyMatch(this::isLiveWorldBinary);
        } catch (IOException exception) {
            // An unreadable tree throws instead of returning false, so deletion is refused rather
            // than allowed.
            throw new IllegalStateException("Could not inspect world directory.", exception);
        }
    }

    private void assertInside(Path path) {
        Path normalized = path.toAbsolutePath().normalize();
        if (!normalized.startsWith(root))
            throw new SecurityException("Path outside the Minecraft server root.");
    }

    /**
     * Rejects symbolic links anywhere in an existing path chain. {@code toRealPath}
     * also catches a
     * linked parent directory even when the final leaf does not exist yet, while
     * missing leaves remain valid create targets.
     */
    private void rejectSymlinkTraversal(Path target) {
        // Walks each component from root down to the target, so a link at any existing level is
        // rejected. The root itself is not checked here because relativize starts below it.
        Path current = root;
        Path relative = root.relativize(target);
        for (Path part : relative) {
            current = current.resolve(part);
            if (Files.isSymbolicLink(current))
                throw new SecurityException("Symbolic links are not available through Server Files.");
        }
        // Climbs to the nearest existing ancestor so a not-yet-created target can still be checked
        // through its real parent.
        Path existing = target;
        while (existing != null && !Files.exists(existing, LinkOption.NOFOLLOW_LINKS)) {
            existing = existing.getParent();
        }
        // Reached only if no ancestor exists at all, for example when the server root was removed
        // after construction.
        if (existing == null)
            throw new SecurityException("Could not resolve server file path.");
        try {
            // Compares against rootReal, not root, so a root reached through a link still matches.
            // For example, root /srv/mc with real path /data/mc needs real paths under /data/mc.
            Path real = existing.toRealPath();
            if (!real.startsWith(rootReal))
                throw new SecurityException("Path escapes the Minecraft server root.");
        } catch (IOException exception) {
            throw new IllegalStateException("Could not verify server file path.", exception);
        }
    }

    private static String lowerName(Path path) {
        // getFileName is null for a filesystem root, which yields "".
        Path name = path.getFileName();
        return (name == null ? "" : name.toString()).toLowerCase(Locale.ROOT);
    }
}
