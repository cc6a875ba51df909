package vrx.nexcore.module.display;

import java.time.Duration;
import java.util.List;

/** A sidebar layout: the first one (by priority) whose condition matches a player is shown to that player. */
public record ScoreboardLayout(
    String id,
    int priority,
    Duration updateInterval,
    String title,
    List<String> lines,
    ScoreboardCondition condition
) {
}
