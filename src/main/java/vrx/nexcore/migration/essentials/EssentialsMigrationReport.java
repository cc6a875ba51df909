/*
 * Summarises one migration run: per-category counts, skipped entries, dry-run flag, backup path,
 * and start and finish times.
 */
package vrx.nexcore.migration.essentials;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record EssentialsMigrationReport(
        boolean dryRun,
        Path backup,
        Map<String, Counts> categories,
        List<String> skipped,
        long startedAt,
        long finishedAt
) {
    public EssentialsMigrationReport {
        // Copying into a LinkedHashMap keeps the caller's category order, and the wrapper blocks
        // changes afterwards.
        categories = Collections.unmodifiableMap(new LinkedHashMap<>(categories));
        skipped = List.copyOf(skipped);
    }

    public record Counts(int found, int imported, int duplicates, int invalid) {}

    /**
     * Each total adds one field across all categories; with no categories it is 0.
     */
    public int totalImported() { return categories.values().stream().mapToInt(Counts::imported).sum(); }
    public int totalDuplicates() { return categories.values().stream().mapToInt(Counts::duplicates).sum(); }
    public int totalInvalid() { return categories.values().stream().mapToInt(Counts::invalid).sum(); }
}
