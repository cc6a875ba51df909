package vrx.nexcore.module.display;

import java.time.Duration;
import java.util.List;

/** Frames shown in turn for {anim:<id>} in a scoreboard title or line. */
public record ScoreboardAnimation(String id, Duration interval, List<String> frames) {
    public String frame(long now) {
        if (frames.isEmpty()) {
            return "";
        }

        long step = Math.max(1L, interval.toMillis());
        int index = (int) ((now / step) % frames.size());
        return frames.get(index);
    }
}
