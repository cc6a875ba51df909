// Stand-in server: the output log (console, server log, what players receive), printed and kept for tests; logs/latest.log.
package standin;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.regex.Pattern;

/** Every printed line, in order; optionally echoed to a stream. The console's lines also go to the log file, as a server writes it. */
public final class StandInOutput {
    private static final Pattern COLOR = Pattern.compile("(?i)\u00A7[0-9A-FK-ORX]");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final List<String> lines = new ArrayList<>();
    private final PrintStream echo;
    private final BufferedWriter log;

    /** Starts the log file anew (logs/latest.log under the server folder). */
    StandInOutput(PrintStream echo, Path logFile) {
        this.echo = echo;
        try {
            Files.createDirectories(logFile.getParent());
            this.log = Files.newBufferedWriter(logFile);
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot write " + logFile, exception);
        }
    }

    /** Removes § colour codes (hex colours are §x followed by six §-codes). */
    static String strip(String text) {
        return text == null ? "" : COLOR.matcher(text).replaceAll("");
    }

    void print(String text) {
        for (String line : String.valueOf(text).split("\n", -1)) {
            synchronized (this) {
                lines.add(line);
                notifyAll();
            }
            if (echo != null) {
                echo.println(line);
                echo.flush();
            }
        }
    }

    /** A console line: printed, and logged at INFO. */
    void console(String text) {
        print(text);
        log("INFO", text);
    }

    /** Appends "[HH:mm:ss LEVEL]: text" (a stack trace's lines as they are) to the log file; nothing once it is closed. */
    private synchronized void log(String level, String text) {
        try {
            // Lines take the form "[HH:mm:ss LEVEL]: text" here; a real server's latest.log writes
            // "[HH:mm:ss] [thread/LEVEL]: text".
            log.write("[" + LocalTime.now().format(TIME) + " " + level + "]: " + text);
            log.newLine();
            log.flush();
        } catch (IOException ignored) {
            // Closed at stop.
        }
    }

    synchronized void close() {
        try {
            log.close();
        } catch (IOException ignored) {
            // Nothing more to write.
        }
    }

    /** The server log's handler: "[LEVEL] message", colour codes stripped, then any stack trace; also to the log file. */
    Handler logHandler() {
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (isLoggable(record)) {
                    String text = getFormatter().format(record);
                    print("[" + record.getLevel().getName() + "] " + text);
                    log(record.getLevel().getName(), text);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                String text = strip(formatMessage(record));
                if (record.getThrown() == null) {
                    return text;
                }
                StringWriter trace = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(trace));
                return text + "\n" + trace.toString().stripTrailing();
            }
        });
        return handler;
    }

    public synchronized int size() {
        return lines.size();
    }

    public synchronized List<String> lines() {
        return List.copyOf(lines);
    }

    public synchronized List<String> linesFrom(int index) {
        return List.copyOf(lines.subList(Math.min(index, lines.size()), lines.size()));
    }

    /** Waits for a line at or after index that contains the text; returns it, or null on timeout. */
    public synchronized String await(int from, String text, Duration timeout) throws InterruptedException {
        long deadline = System.nanoTime() + timeout.toNanos();
        int index = from;
        while (true) {
            for (; index < lines.size(); index++) {
                if (lines.get(index).contains(text)) {
                    return lines.get(index);
                }
            }
            long left = deadline - System.nanoTime();
            if (left <= 0) {
                return null;
            }
            wait(Math.max(1, left / 1_000_000));
        }
    }
}
