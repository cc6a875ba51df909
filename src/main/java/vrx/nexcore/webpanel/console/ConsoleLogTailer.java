package vrx.nexcore.webpanel.console;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;
import java.util.function.Consumer;

/** Follows a growing log file: each poll hands over the complete lines written since the previous poll. */
final class ConsoleLogTailer {
    /** The first poll starts this far before the end of the file, so a long-running log is not read whole. */
    private static final long MAX_BACKLOG_BYTES = 1024 * 1024;

    private final Path file;
    private final Consumer<String> lines;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private long position = -1L;
    private Object fileKey;
    private boolean skipPartialLine;

    ConsoleLogTailer(Path file, Consumer<String> lines) {
        this.file = Objects.requireNonNull(file, "file");
        this.lines = Objects.requireNonNull(lines, "lines");
    }

    synchronized void poll() {
        if (!Files.isRegularFile(file)) {
            return;
        }
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
            long size = channel.size();
            Object key = Files.readAttributes(file, BasicFileAttributes.class).fileKey();
            if (position < 0L) {
                position = Math.max(0L, size - MAX_BACKLOG_BYTES);
                skipPartialLine = position > 0L;
            } else if (size < position || (key != null && !key.equals(fileKey))) {
                // The log was rotated or truncated: start over at the beginning of the new file.
                position = 0L;
                pending.reset();
                skipPartialLine = false;
            }
            fileKey = key;
            ByteBuffer buffer = ByteBuffer.allocate(8192);
            channel.position(position);
            int read;
            while ((read = channel.read(buffer)) > 0) {
                position += read;
                for (int i = 0; i < read; i++) {
                    byte b = buffer.get(i);
                    if (b != '\n') {
                        pending.write(b);
                        continue;
                    }
                    String line = pending.toString(StandardCharsets.UTF_8);
                    pending.reset();
                    if (skipPartialLine) {
                        skipPartialLine = false;
                        continue;
                    }
                    lines.accept(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
                }
                buffer.clear();
            }
        } catch (IOException ignored) {
            // The log may be locked or rotating; the next poll tries again.
        }
    }
}
