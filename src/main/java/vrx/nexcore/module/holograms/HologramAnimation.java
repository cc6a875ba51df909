/*
 * Picks an animation frame by dividing the clock time by the interval (at least 1 ms) and wrapping
 * around the frame count.
 */
package vrx.nexcore.module.holograms;

import java.time.Duration;
import java.util.List;

public record HologramAnimation(String id, Duration interval, List<String> frames) {
    public String frame(long now) {
        if (frames.isEmpty()) {
            return "";
        }

        long step = Math.max(1L, interval.toMillis());
        int index = (int) ((now / step) % frames.size());
        return frames.get(index);
    }
}
