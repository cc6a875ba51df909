package vrx.nexcore.webpanel.console;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.event.HandlerList;
import org.bukkit.scheduler.BukkitTask;

import vrx.nexcore.main;

/**
 * Owns one in-memory console buffer and its Bukkit capture objects.
 */
public final class ConsoleService {

    /** Small bounded list of stored lines. */
    public static final int DEFAULT_BUFFER_LINES = 5000;

    private static final int MAX_MESSAGE_CHARS = 16 * 1024;
    private static final int MAX_STACKTRACE_CHARS = 64 * 1024;

    private static final Pattern ANSI = Pattern.compile(
            "\\u001B(?:\\[[0-?]*[ -/]*[@-~]|\\][^\\u0007]*(?:\\u0007|\\u001B\\\\))");

    private static final Pattern LOG_LINE = Pattern.compile(
            "^\\[(\\d{2}:\\d{2}:\\d{2})\\s+(INFO|WARN|WARNING|ERROR|SEVERE|FATAL)\\]:\\s?(.*)$",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern PREFIX = Pattern.compile("^\\[([^]\\r\\n]{1,100})]\\s*(.*)$");

    private static final Pattern CHAT = Pattern.compile("(?:^|\\s)<[^>]{1,64}>\\s");

    /**
     * Login/password/2FA/PIN-like command roots. Their arguments are redacted
     * when a player enters them.
     */
    private static final Set<String> SENSITIVE_COMMANDS = Set.of(
            "login", "l", "log", "register", "reg", "changepassword", "changepass", "password",
            "passwd", "2fa", "totp", "auth", "pin");

    private static final DateTimeFormatter LOG_TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final ConsoleLogBuffer buffer = new ConsoleLogBuffer(DEFAULT_BUFFER_LINES);
    private final ConsoleActivityListener activityListener;
    private final ConsoleLogTailer logTailer;
    private final BukkitTask tailTask;
    private volatile boolean closed;

    /**
     * Creates and starts capture.
     *
     * @param plugin owning plugin; not {@code null}
     */
    public ConsoleService(main plugin) {
        Objects.requireNonNull(plugin, "plugin");
        Path pluginDirectory = plugin.getDataFolder().toPath().toAbsolutePath().normalize();
        Path pluginsDirectory = pluginDirectory.getParent();
        Path serverRoot = pluginsDirectory == null || pluginsDirectory.getParent() == null
                ? Path.of(".").toAbsolutePath().normalize()
                : pluginsDirectory.getParent();
        activityListener = new ConsoleActivityListener(this);
        Bukkit.getPluginManager().registerEvents(activityListener, plugin);
        logTailer = new ConsoleLogTailer(serverRoot.resolve("logs").resolve("latest.log"), this::recordRawLogLine);
        tailTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, logTailer::poll, 1L, 20L);
        recordSystem("NexCore WebPanel live console connected.");
    }

    /** Returns the newest bounded snapshot after the requested sequence. */
    public ConsoleLogBuffer.Snapshot tail(long afterSequence, int limit) {
        return buffer.tail(afterSequence, limit);
    }

    /** Current retained log lines. */
    public int size() {
        return buffer.size();
    }

    /** Clears the in-memory buffer. */
    public void clear() {
        buffer.clear();
        recordSystem("WebPanel console buffer cleared.");
    }

    /** Records a console command executed from the web panel. */
    public void recordCommand(String actorName, String command, boolean success) {
        String actor = safe(Objects.requireNonNullElse(actorName, "Web Panel"), 80);
        String state = success ? "executed" : "failed";
        buffer.append(System.currentTimeMillis(), success ? ConsoleLevel.INFO : ConsoleLevel.WARN,
                "COMMANDS", "WebPanel", actor + " " + state + ": /" + safe(command, 512), null, 0);
    }

    void recordPlayerCommand(String playerName, String rawCommand, boolean cancelled) {
        String player = safe(Objects.requireNonNullElse(playerName, "Player"), 80);
        String command = redactSensitiveCommand(rawCommand);
        String state = cancelled ? "entered (cancelled): " : "entered: ";
        buffer.append(System.currentTimeMillis(), cancelled ? ConsoleLevel.WARN : ConsoleLevel.INFO,
                "COMMANDS", player, state + command, null, 0);
    }

    /** Stops tasks/listeners and marks the service closed. Idempotent. */
    public void shutdown() {
        if (closed)
            return;
        closed = true;
        tailTask.cancel();
        HandlerList.unregisterAll(activityListener);
    }

    private void recordSystem(String message) {
        buffer.append(System.currentTimeMillis(), ConsoleLevel.INFO, "NEXCORE", "NexCore", message, null, 0);
    }
    
    private void recordRawLogLine(String rawLine) {
        if (closed)
            return;
        String line = safe(stripAnsi(Objects.requireNonNullElse(rawLine, "")), MAX_MESSAGE_CHARS);
        
        if (line.isBlank())
            return;
        
        // Player commands are recorded (redacted) by the activity listener instead.
        String lower = line.toLowerCase(Locale.ROOT);
        if (lower.contains("issued server command:") || lower.contains("issued command:"))
            return;
        
        Matcher lineMatcher = LOG_LINE.matcher(line);
        long timestamp = System.currentTimeMillis();
        ConsoleLevel level = ConsoleLevel.INFO;
        String message = line;
        
        if (lineMatcher.matches()) {
            timestamp = timestampFor(lineMatcher.group(1));
            level = toLevel(lineMatcher.group(2));
            message = lineMatcher.group(3);
        }
        
        String logger = "Server";
        Matcher prefixMatcher = PREFIX.matcher(message);
        
        if (prefixMatcher.matches()) {
            logger = safe(prefixMatcher.group(1), 120);
            message = prefixMatcher.group(2);
        }
        
        String category = classify(logger, message, level);
        buffer.append(timestamp, level, category, logger, safe(message, MAX_MESSAGE_CHARS), null, 0);
    }

    private static ConsoleLevel toLevel(String raw) {
        String level = Objects.requireNonNullElse(raw, "INFO").toUpperCase(Locale.ROOT);
        if (level.equals("ERROR") || level.equals("SEVERE") || level.equals("FATAL"))
            return ConsoleLevel.ERROR;
        
        if (level.equals("WARN") || level.equals("WARNING"))
            return ConsoleLevel.WARN;
        
        return ConsoleLevel.INFO;
    }

    private static String classify(String logger, String message, ConsoleLevel level) {
        String log = logger.toLowerCase(Locale.ROOT);
        String text = message.toLowerCase(Locale.ROOT);
        
        if (log.contains("nexcore") || text.contains("[nexcore]"))
            return "NEXCORE";
        
        if (CHAT.matcher(message).find() || text.contains("[not secure] <"))
            return "CHAT";
        
        if (text.contains("issued server command:") || text.contains("executed command:") || text.contains("executed: /") || text.startsWith("command:"))
            return "COMMANDS";
        
        if (level == ConsoleLevel.ERROR)
            return "ERROR";
        
        if (level == ConsoleLevel.WARN)
            return "WARN";
        
        return "INFO";
    }

    private static String redactSensitiveCommand(String raw) {
        String command = Objects.requireNonNullElse(raw, "").trim();
        
        if (!command.startsWith("/"))
            command = "/" + command;
        
        String withoutSlash = command.substring(1).trim();
        int space = withoutSlash.indexOf(' ');
        String root = space < 0 ? withoutSlash : withoutSlash.substring(0, space);
        int namespace = root.indexOf(':');
        String simpleRoot = namespace >= 0 && namespace + 1 < root.length() ? root.substring(namespace + 1) : root;
        
        if (SENSITIVE_COMMANDS.contains(simpleRoot.toLowerCase(Locale.ROOT)))
            return "/" + root + " <redacted>";
        
        return safe(command, 512);
    }

    private static long timestampFor(String hhmmss) {
        try {
            LocalTime time = LocalTime.parse(hhmmss, LOG_TIME);
            LocalDateTime value = LocalDateTime.of(LocalDate.now(), time);
            
            return value.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (DateTimeParseException ignored) {
            return System.currentTimeMillis();
        }
    }

    private static String stackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return safe(stripAnsi(writer.toString()), MAX_STACKTRACE_CHARS);
    }

    private static String stripAnsi(String value) {
        return ANSI.matcher(Objects.requireNonNullElse(value, "")).replaceAll("");
    }

    private static String safe(String value, int max) {
        String clean = Objects.requireNonNullElse(value, "").replace("\0", "");
        
        if (clean.length() <= max)
            return clean;
        
        return clean.substring(0, max) + "…";
    }
}
