/*
 * Prepares a NexCore data folder whose backups.yml turns automatic backups on with a one-hour
 * interval and keep: 2, and seeds two zip files dated one and two days back. It then starts a
 * StandInServer, moves it past the interval, and polls the automatic folder until the oldest seed
 * has gone and two files remain. Finally it opens the new backup and checks its entries.
 */
package vrx.nexcore.webpanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** With automatic.enabled, a backup zip appears in backups/automatic after the interval and old ones are pruned to keep. */
class AutomaticBackupJobTest {
    @TempDir
    Path folder;

    @Test
    void aBackupAppearsAfterTheIntervalAndOnlyTheNewestKeepRemain() throws Exception {
        Path configs = Files.createDirectories(folder.resolve("plugins/NexCore/configs"));
        try (InputStream in = getClass().getResourceAsStream("/configs/backups.yml")) {
            // The bundled backups.yml is copied with three text replacements; each one must match
            // the exact default text, or that setting keeps its default.
            Files.writeString(configs.resolve("backups.yml"), new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("enabled: false", "enabled: true").replace("interval-hours: 24", "interval-hours: 1").replace("keep: 7", "keep: 2"));
        }
        Path automatic = Files.createDirectories(folder.resolve("plugins/NexCore/backups/automatic"));
        byte[] emptyZip = new byte[22];
        System.arraycopy(new byte[] {'P', 'K', 5, 6}, 0, emptyZip, 0, 4);
        for (int daysAgo = 1; daysAgo <= 2; daysAgo++) {
            // Each seed is written from the emptyZip bytes and named by its age, so sorting puts
            // the 1-days-ago file before the 2-days-ago one.
            Path old = Files.write(automatic.resolve("automatic-backup-" + daysAgo + "-days-ago.zip"), emptyZip);
            // Modification times are set one and two days back, so both seeds are older than any
            // backup the job writes.
            Files.setLastModifiedTime(old, FileTime.from(Instant.now().minus(Duration.ofDays(daysAgo))));
        }
        StandInServer server = StandInServer.start(folder);
        try {
            server.awaitOutput("NexCore is ready", Duration.ofSeconds(10));
            server.callSync(() -> null);
            // Right after startup both seeds must still be present, so startup alone neither
            // prunes nor adds a file.
            assertEquals(List.of("automatic-backup-1-days-ago.zip", "automatic-backup-2-days-ago.zip"), names(automatic));
            // The skip command must carry the server past the one-hour interval set above so that
            // the job runs.
            server.run("skip 72000");
            List<String> names = null;
            // Polls every 100 ms for up to 20 seconds; names stays null if the expected set never
            // appears, and the next assertion then reports the current folder listing.
            for (long end = System.nanoTime() + Duration.ofSeconds(20).toNanos(); System.nanoTime() < end; Thread.sleep(100)) {
                List<String> now = names(automatic);
                // Two files without the 2-days-ago seed means a new backup was written and the
                // oldest file was pruned down to keep: 2.
                if (now.size() == 2 && !now.contains("automatic-backup-2-days-ago.zip")) {
                    names = now;
                    break;
                }
            }
            assertNotNull(names, "no pruned backup set in " + names(automatic));
            // With the names sorted, the kept seed comes first and the new backup second.
            assertEquals("automatic-backup-1-days-ago.zip", names.getFirst());
            try (ZipFile zip = new ZipFile(automatic.resolve(names.get(1)).toFile())) {
                // The new zip must carry the backup metadata entry and the edited backups.yml
                // under data/configs.
                assertNotNull(zip.getEntry(".nexcore-backup.meta"));
                assertNotNull(zip.getEntry("data/configs/backups.yml"));
            }
        } finally {
            server.stop();
        }
    }

    private static List<String> names(Path folder) throws Exception {
        try (Stream<Path> files = Files.list(folder)) {
            // Returns the file names in the folder in sorted order, with the directory stream
            // closed by try-with-resources.
            return files.map(file -> file.getFileName().toString()).sorted().toList();
        }
    }
}
