package vrx.nexcore.module.presentation;

import java.time.Duration;
import java.util.List;

/**
 * A compiled animation that selects one frame per elapsed interval.
 */
record PresentationAnimation(String id, Duration interval, List<String> frames) {

    String frame(long now) {
        if (frames.isEmpty()) {
            return "";
        }
        long step = Math.max(1L, interval.toMillis());
        return frames.get((int) ((now / step) % frames.size()));
    }
}
