package vrx.nexcore.placeholder.papi;

/** Server-wide counts behind the %nexcore_server_…% placeholders, with when they were loaded. */
public record GlobalPlaceholderSnapshot(int uniquePlayers, int warpCount, int openReports, int openTickets, long loadedAt) {
    /** Zero counts loaded at 0, so the first refresh happens at once. */
    public static GlobalPlaceholderSnapshot empty() {
        return new GlobalPlaceholderSnapshot(0, 0, 0, 0, 0L);
    }
}
