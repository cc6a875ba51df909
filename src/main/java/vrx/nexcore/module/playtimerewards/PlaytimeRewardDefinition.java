/*
 * Immutable description of one playtime milestone: the active playtime it needs, an optional
 * repeat period, and what claiming it grants (money, experience, items, console commands and a
 * sound).
 */
package vrx.nexcore.module.playtimerewards;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.List;

import org.bukkit.Material;

public record PlaytimeRewardDefinition(
    String id,
    Duration requiredPlaytime,
    Duration repeatEvery,
    Material icon,
    String name,
    List<String> lore,
    BigDecimal money,
    int xp,
    List<ItemReward> items,
    List<String> commands,
    String sound,
    float soundVolume,
    float soundPitch
) {
    public boolean repeating() { return !repeatEvery.isZero() && !repeatEvery.isNegative(); }

    /**
     * Occurrence n of a repeating reward needs base plus n times the period. For example, a 1h
     * base with a 30m period needs 2h for occurrence 2. Overflow throws ArithmeticException.
     */
    public long requiredMillisForOccurrence(int occurrence) {
        if (occurrence <= 0 || !repeating()) return requiredPlaytime.toMillis();
        return Math.addExact(requiredPlaytime.toMillis(), Math.multiplyExact(repeatEvery.toMillis(), occurrence));
    }

    public record ItemReward(Material material, int amount, String name, List<String> lore) {}
}
