// Stand-in server: a BossBar; a player added to it is told "[name] [bossbar] title".
package standin;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

/** Title, colour, style, progress, visibility and the players who see it. */
final class StandInBossBar implements BossBar {
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private volatile String title;
    private volatile BarColor color;
    private volatile BarStyle style;
    private volatile double progress = 1.0;
    private volatile boolean visible = true;

    /**
     * The flags are ignored, unlike Bukkit's boss bar, which keeps them so that hasFlag reports
     * them.
     */
    StandInBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        this.title = title == null ? "" : title;
        this.color = color;
        this.style = style;
    }

    String describe() {
        return String.format(Locale.ROOT, "%s (%s, %s, %.0f%%)", StandInOutput.strip(title), color, style, progress * 100);
    }

    List<Player> getPlayers() {
        return List.copyOf(players);
    }

    boolean isVisible() {
        return visible;
    }

    @Override
    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    @Override
    public void setProgress(double progress) {
        if (progress < 0 || progress > 1) {
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        }
        this.progress = progress;
    }

    @Override
    public void addPlayer(Player player) {
        if (!players.contains(player)) {
            players.add(player);
            // Where a server would show the bar on the player's screen, this stub only sends the
            // player one chat line.
            if (visible) {
                ((StandInPlayer) player).tell("[bossbar] " + StandInOutput.strip(title));
            }
        }
    }

    void removePlayer(Player player) {
        players.remove(player);
    }

    @Override
    public void removeAll() {
        players.clear();
    }
}
