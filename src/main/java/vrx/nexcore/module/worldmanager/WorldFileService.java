/*
 * Resolves world folders under the server's world container, keeps a cached list of folders that
 * look like importable worlds, and deletes a world folder off the main thread, optionally zipping
 * it first into the plugin's backups/worlds directory. refreshImportableFolders scans the
 * container on an async task and publishes a sorted immutable list through a volatile field, which
 * importableWorldFolders only reads. A generation counter lets only the most recently requested
 * scan publish its result. deleteWorldFolderAsync runs the backup and then the recursive delete in
 * one async task, and reports the backup path or the failure through a future.
 */
package vrx.nexcore.module.worldmanager;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

final class WorldFileService {
    /**
     * Timestamp appended to backup names at one-second resolution, so two backups of the same
     * world within the same second get the same name; uniqueBackupPath then adds a numbered suffix
     * to the second one.
     */
    private static final DateTimeFormatter BACKUP_STAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private final JavaPlugin plugin;
    private final Path worldContainer;
    private final Path backupDirectory;
    private final Logger logger;
    /**
     * Incremented once for each refresh request; a scan publishes its result only if its own
     * number is still the latest.
     */
    private final AtomicLong scanGeneration = new AtomicLong();
    /**
     * Volatile so that a list written by the async scan is visible to main-thread readers. The
     * field is only ever replaced as a whole with an immutable copy and is never mutated.
     */
    private volatile List<String> importableFolders = List.of();

    WorldFileService(JavaPlugin plugin) {
        this.plugin = plugin;
        this.worldContainer = Bukkit.getWorldContainer().toPath()
                .toAbsolutePath().normalize();
        this.backupDirectory = plugin.getDataFolder().toPath()
                .resolve("backups").resolve("worlds")
                .toAbsolutePath().normalize();
        this.logger = plugin.getLogger();
    }

    Path worldFolder(String name) {
        return worldContainer.resolve(name).normalize();
    }

    boolean folderExists(String name) {
        return Files.isDirectory(worldFolder(name));
    }

    /**
     * A directory counts as a world only when it contains a level.dat file.
     */
    boolean isImportableWorldFolder(String name) {
        Path folder = worldFolder(name);
        return Files.isDirectory(folder)
                && Files.exists(folder.resolve("level.dat"));
    }

    List<String> importableWorldFolders() {
        return importableFolders;
    }

    void refreshImportableFolders(Set<String> unavailableNames) {
        long generation = scanGeneration.incrementAndGet();
        // Copied before the task starts, so later changes to the caller's set cannot affect a scan
        // already running.
        Set<String> unavailable = Set.copyOf(unavailableNames);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            List<String> folders = new ArrayList<>();
            try (Stream<Path> stream = Files.list(worldContainer)) {
                stream.filter(Files::isDirectory)
                        .filter(path -> Files.exists(path.resolve("level.dat")))
                        .map(path -> path.getFileName().toString())
                        .filter(WorldManagerService::isValidWorldName)
                        .filter(name -> !unavailable
                                .contains(name.toLowerCase(Locale.ROOT)))
                        .forEach(folders::add);
            } catch (IOException exception) {
                // A listing failure is only logged at fine level, and the list collected so far,
                // usually empty, is still published.
                logger.fine("World Manager could not refresh importable "
                        + "world folders: " + exception.getMessage());
            }
            // Sorted case-insensitively, so Alpha, beta and Gamma stay in that order even though
            // plain ordering would put lowercase names last.
            folders.sort(String.CASE_INSENSITIVE_ORDER);
            // Ignore stale scans that started before a newer refresh.
            if (scanGeneration.get() == generation)
                importableFolders = List.copyOf(folders);
        });
    }

    /**
     * Performs zip backup and recursive folder deletion away from the Bukkit
     * main thread. The caller must already have unloaded the world.
     */
    CompletableFuture<Path> deleteWorldFolderAsync(
            String name,
            boolean backupEnabled
    ) {
        // The folder path is resolved on the calling thread before the async task is scheduled.
        Path folder = worldFolder(name);
        CompletableFuture<Path> future = new CompletableFuture<>();

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // Any failure during backup or deletion completes the future
                // exceptionally; the backup path is null when backups are off.
                Path backup = backupEnabled
                        ? backupWorldFolder(name, folder)
                        : null;
                // Deletion only starts after a successful backup; a backup failure throws before
                // this point and leaves the folder untouched.
                deleteDirectory(folder);
                future.complete(backup);
            } catch (Throwable throwable) {
                future.completeExceptionally(throwable);
            }
        });
        return future;
    }

    private Path backupWorldFolder(String name, Path folder)
            throws IOException {
        Files.createDirectories(backupDirectory);
        Path requested = backupDirectory.resolve(name + "-"
                + LocalDateTime.now().format(BACKUP_STAMP) + ".zip");
        // If the stamped name is already taken, a numbered variant is chosen instead.
        Path zip = uniqueBackupPath(requested);

        try {
            // CREATE_NEW makes the open fail rather than overwrite when another file appears at
            // this path between the existence check and this open.
            try (OutputStream raw = Files.newOutputStream(zip,
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE)) {
                try (ZipOutputStream out = new ZipOutputStream(raw)) {
                    Files.walkFileTree(folder,
                            new SimpleFileVisitor<>() {
                        @Override
                        public FileVisitResult visitFile(
                                Path file,
                                BasicFileAttributes attrs
                        ) throws IOException {
                            // Entry names are relative to the world folder with forward slashes,
                            // for example region/r.0.0.mca. Only files get entries, so empty
                            // directories are not kept in the zip.
                            String entryName = folder.relativize(file)
                                    .toString().replace('\\', '/');
                            out.putNextEntry(new ZipEntry(entryName));
                            Files.copy(file, out);
                            out.closeEntry();
                            return FileVisitResult.CONTINUE;
                        }
                    });
                }
            }
            return zip;
        } catch (IOException exception) {
            // CREATE_NEW prevents overwriting, but still remove a partial zip.
            Files.deleteIfExists(zip);
            // Rethrown so that deleteWorldFolderAsync completes exceptionally and the world folder
            // is not deleted.
            throw exception;
        }
    }

    /**
     * Keeps the requested path when it is free. Otherwise it strips .zip and tries stem-1.zip,
     * stem-2.zip and so on up to stem-9999.zip, then gives up with an IOException.
     */
    private static Path uniqueBackupPath(Path requested) throws IOException {
        if (!Files.exists(requested)) return requested;
        String fileName = requested.getFileName().toString();
        String stem = fileName.endsWith(".zip")
                ? fileName.substring(0, fileName.length() - 4)
                : fileName;
        Path parent = requested.getParent();

        for (int index = 1; index < 10_000; index++) {
            Path candidate = parent.resolve(stem + "-" + index + ".zip");
            if (!Files.exists(candidate)) return candidate;
        }
        throw new IOException("Could not allocate a unique world backup filename.");
    }

    /**
     * Files are deleted as they are visited, and each directory is deleted in postVisitDirectory
     * after its contents, so it is already empty when removed. deleteIfExists tolerates entries
     * that vanish during the walk.
     */
    private static void deleteDirectory(Path folder) throws IOException {
        Files.walkFileTree(folder, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(
                    Path file,
                    BasicFileAttributes attrs
            ) throws IOException {
                Files.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(
                    Path directory,
                    IOException error
            ) throws IOException {
                // A failure while iterating a directory aborts the walk instead of trying to
                // delete a directory that may not be empty.
                if (error != null) throw error;
                Files.deleteIfExists(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
