package vrx.nexcore.webpanel.console;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/** Thread-safe ring of the newest console lines, each numbered by a sequence that keeps growing across clear(). */
public final class ConsoleLogBuffer {
    private final int capacity;
    private final ArrayDeque<ConsoleEntry> entries = new ArrayDeque<>();
    private long lastSequence;

    public ConsoleLogBuffer(int capacity) {
        if (capacity < 1) {
            throw new IllegalArgumentException("capacity must be positive");
        }
        this.capacity = capacity;
    }

    public synchronized void append(long timestamp, ConsoleLevel level, String category, String logger, String message,
                                    String stackTrace, int stackFrames) {
        if (entries.size() == capacity) {
            entries.removeFirst();
        }
        entries.addLast(new ConsoleEntry(++lastSequence, timestamp, level, category, logger, message, stackTrace, stackFrames));
    }

    /**
     * Returns the newest lines after afterSequence, at most limit of them. reset is true when the caller cannot
     * continue its view seamlessly: lines after its cursor were dropped or left out, or the cursor is unknown here.
     */
    public synchronized Snapshot tail(long afterSequence, int limit) {
        int max = Math.max(0, limit);
        boolean reset = afterSequence > lastSequence;
        long after = reset ? 0L : afterSequence;
        List<ConsoleEntry> newer = new ArrayList<>();
        for (ConsoleEntry entry : entries) {
            if (entry.sequence() > after) newer.add(entry);
        }
        long firstWanted = after + 1;
        if (newer.size() > max) {
            newer = newer.subList(newer.size() - max, newer.size());
        }
        if (!newer.isEmpty() && newer.get(0).sequence() > firstWanted) {
            reset = true;
        }
        return new Snapshot(List.copyOf(newer), newer.isEmpty() ? lastSequence : newer.get(newer.size() - 1).sequence(), reset);
    }

    public synchronized int size() {
        return entries.size();
    }

    public synchronized void clear() {
        entries.clear();
    }

    /** Lines of one tail call, the sequence to continue after, and whether the caller should replace its view. */
    public record Snapshot(List<ConsoleEntry> entries, long latestSequence, boolean reset) {
    }
}
