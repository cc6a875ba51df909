/*
 * Each render derives the title and progress from the active presentation, and disables the bar
 * when there is no presentation, the boss bar is off or the text is empty. State is keyed by
 * player UUID, and every entry that is dropped has its bar detached from its viewers with
 * removeAll.
 */
package vrx.nexcore.module.presentation;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

/**
 * Maintains at most one boss bar per player. The bar is only recreated when its
 * color or style changes, and progress is only pushed when it moved noticeably.
 */
final class BossBarManager {
    private final Map<UUID, State> states = new HashMap<>();

    void render(Player player, ActivePresentation active, String text, long now) {
        UUID id = player.getUniqueId();
        if (active == null || !active.definition().bossBar().enabled() || text.isEmpty()) {
            clear(player);
            return;
        }
        PresentationDefinition.BossBarSpec spec = active.definition().bossBar();
        State state = states.get(id);
        // A color or style change cannot be applied to the existing bar here, so the old bar is
        // detached and a new one is created for the player.
        if (state == null || state.color != spec.color() || state.style != spec.style()) {
            if (state != null) {
                state.bar.removeAll();
            }
            BossBar bar = Bukkit.createBossBar(text, spec.color(), spec.style());
            bar.addPlayer(player);
            // The empty title and a progress of -1 make the checks below push the first title and
            // progress, because the text is never empty here and real progress lies between 0 and
            // 1.
            state = new State(bar, spec.color(), spec.style(), "", -1D);
            states.put(id, state);
        }
        if (!state.title.equals(text)) {
            state.bar.setTitle(text);
            state.title = text;
        }
        // Progress is remaining time over total span, clamped to 0..1, and the span is at least 1
        // ms so a zero-length presentation cannot divide by zero; started at 1,000 and ending at
        // 6,000 with 2,500 remaining gives 2,500 / 5,000 = 0.5.
        long total = Math.max(1L, active.endsAt() - active.startedAt());
        double progress = Math.max(0D, Math.min(1D, (double) active.remaining(now) / total));
        // Moves under half a percent are not sent: 0.500 to 0.503 keeps the bar as is, while 0.500
        // to 0.505 updates it.
        if (Math.abs(progress - state.progress) >= 0.005D) {
            state.bar.setProgress(progress);
            state.progress = progress;
        }
    }

    void clear(Player player) {
        State state = states.remove(player.getUniqueId());
        if (state != null) {
            state.bar.removeAll();
        }
    }

    void clearAll() {
        for (State state : states.values()) {
            state.bar.removeAll();
        }
        states.clear();
    }

    private static final class State {
        private final BossBar bar;
        private final BarColor color;
        private final BarStyle style;
        private String title;
        private double progress;

        private State(BossBar bar, BarColor color, BarStyle style,
                String title, double progress) {
            this.bar = bar;
            this.color = color;
            this.style = style;
            this.title = title;
            this.progress = progress;
        }
    }
}
