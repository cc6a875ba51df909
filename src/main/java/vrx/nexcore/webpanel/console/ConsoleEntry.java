package vrx.nexcore.webpanel.console;

/** One captured console line; sequence grows by one per line, stackTrace may be null. */
public record ConsoleEntry(long sequence, long timestamp, ConsoleLevel level, String category, String logger, String message,
                           String stackTrace, int stackFrames) {
}
