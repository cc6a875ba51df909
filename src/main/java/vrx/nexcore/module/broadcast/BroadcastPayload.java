/*
 * Immutable description of one broadcast whose compact constructor rejects a null output, turns
 * null text fields into empty strings and replaces a null or blank world with "*".
 */
package vrx.nexcore.module.broadcast;

public record BroadcastPayload(
        BroadcastOutput output,
        String message,
        String subtitle,
        String world,
        String sound,
        long durationMillis,
        boolean network
) {
    public BroadcastPayload {
        if (output == null) {
            throw new IllegalArgumentException("output");
        }
        if (message == null) {
            message = "";
        }
        if (subtitle == null) {
            subtitle = "";
        }
        if (world == null || world.isBlank()) {
            world = "*";
        }
        if (sound == null) {
            sound = "";
        }
        // Durations are floored at 250 ms, so 100 becomes 250 while 5000 stays as is.
        durationMillis = Math.max(250, durationMillis);
    }
}
