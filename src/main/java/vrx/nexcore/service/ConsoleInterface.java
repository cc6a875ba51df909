/*
 * Renders framed text panels through the plugin's logger for startup, readiness, startup failure
 * and shutdown. Public print methods compose a panel from private line builders: `line`,
 * `separator`, `centered` and `row`. Each builder emits one logger line, 60 characters wide. The
 * constructor records a start time that `printReady` later uses to report elapsed startup time, so
 * the object is meant to be created when startup begins.
 */
package vrx.nexcore.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.hook.HookAdapter;
import vrx.nexcore.hook.HookManager;
import vrx.nexcore.module.ModuleManager;
import vrx.nexcore.platform.PlatformService;

/** Startup and shutdown screens rendered through the server logger. */
public final class ConsoleInterface {
    /**
     * Interior width between the two border characters; every line helper pads or truncates
     * content to exactly this many characters.
     */
    private static final int WIDTH = 58;

    private final JavaPlugin plugin;
    private final Logger logger;
    private final long startedAtNanos;

    public ConsoleInterface(JavaPlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.startedAtNanos = System.nanoTime();
    }

    public void printStartup(PlatformService platform) {
        line("+");
        centered("N E X C O R E");
        centered("Professional server core");
        separator();
        row("Version", plugin.getDescription().getVersion());
        row("Platform", platform.getName() + (platform.isPaper() ? " (optional enhancements)" : ""));
        row("Server", plugin.getServer().getName() + " " + plugin.getServer().getBukkitVersion());
        separator();
        centered("Initializing services...");
        line("+");
    }

    public void printReady(DatabaseManager databaseManager, ModuleManager moduleManager, HookManager hookManager) {
        // The nanosecond difference is converted to whole milliseconds and clamped at zero.
        long elapsedMillis = Math.max(0L, (System.nanoTime() - startedAtNanos) / 1_000_000L);
        // Hooks are counted as available only when their adapter reports it; the total counts
        // every registered adapter.
        long availableHooks = hookManager.adapters().stream().filter(HookAdapter::isAvailable).count();
        int totalHooks = hookManager.adapters().size();
        line("+");
        centered("NexCore is ready");
        separator();
        // `Locale.ROOT` keeps upper-casing independent of the server's default locale.
        row("Storage", databaseManager.getConfiguredStorageType().toUpperCase(java.util.Locale.ROOT));
        row("Modules", moduleManager.getEnabledModuleCount() + " enabled / " + moduleManager.getModules().size() + " registered");
        row("Integrations", availableHooks + " active / " + totalHooks + " detected");
        row("Startup", formatDuration(elapsedMillis));
        separator();
        centered("Spigot first  |  Paper compatible");
        line("+");
    }

    public void printStartupFailure(String reason) {
        line("!");
        centered("NexCore failed to start");
        separator();
        // A null or blank reason is replaced with a fixed message. The text is wrapped to 52
        // characters so each centered line keeps at least three spaces of margin per side.
        for (String part : wrap(reason == null || reason.isBlank() ? "Unknown startup error" : reason, WIDTH - 6)) {
            centered(part);
        }
        line("!");
    }

    public void printShutdownComplete() {
        line("-");
        centered("NexCore stopped cleanly");
        separator();
        centered("Modules, storage and integrations shut down");
        line("-");
    }

    private void line(String edge) {
        logger.info(edge + "-".repeat(WIDTH) + edge);
    }

    private void separator() {
        logger.info("|" + "-".repeat(WIDTH) + "|");
    }

    private void centered(String text) {
        // Text is cut to 56 characters before centering. With odd leftover space, the extra column
        // goes right: 15 characters give 21 spaces left and 22 right.
        String safe = truncate(text, WIDTH - 2);
        int left = Math.max(0, (WIDTH - safe.length()) / 2);
        int right = Math.max(0, WIDTH - safe.length() - left);
        logger.info("|" + " ".repeat(left) + safe + " ".repeat(right) + "|");
    }

    private void row(String label, String value) {
        String prefix = "  " + label + ": ";
        // For "Version" the prefix "  Version: " is 11 characters, so the value is cut to 46.
        // Padding then fills to 58. `max(1, …)` keeps the limit positive for very long labels.
        String safeValue = truncate(value, Math.max(1, WIDTH - prefix.length() - 1));
        String content = prefix + safeValue;
        logger.info("|" + content + " ".repeat(Math.max(0, WIDTH - content.length())) + "|");
    }

    /**
     * A null value prints as "-". Overlong values end in "..." within the limit, but limits of 3
     * or less are hard-cut with no ellipsis.
     */
    private static String truncate(String value, int maxLength) {
        String safe = value == null ? "-" : value;
        if (safe.length() <= maxLength) {
            return safe;
        }
        if (maxLength <= 3) {
            return safe.substring(0, Math.max(0, maxLength));
        }
        return safe.substring(0, maxLength - 3) + "...";
    }

    /**
     * Splits at the last space at or before `width`. When there is none, or it is at index 0, the
     * line is cut at `width` exactly. Pieces are trimmed, so runs of spaces do not start new
     * lines.
     */
    private static List<String> wrap(String text, int width) {
        if (text.length() <= width) {
            return List.of(text);
        }
        ArrayList<String> lines = new ArrayList<>();
        String remaining = text.trim();
        while (remaining.length() > width) {
            int split = remaining.lastIndexOf(' ', width);
            if (split <= 0) {
                split = width;
            }
            lines.add(remaining.substring(0, split).trim());
            remaining = remaining.substring(split).trim();
        }
        if (!remaining.isEmpty()) {
            lines.add(remaining);
        }
        return lines;
    }

    /**
     * Below one second the result prints as "850 ms". Otherwise it has two decimals with a dot
     * separator, for example 1234 ms gives "1.23 s".
     */
    private static String formatDuration(long millis) {
        if (millis < 1_000L) {
            return millis + " ms";
        }
        return String.format(Locale.ROOT, "%.2f s", millis / 1_000.0D);
    }
}
