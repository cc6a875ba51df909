package vrx.nexcore.module.display;

import java.util.List;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

import vrx.nexcore.service.MessageService;

/** Draws a sidebar on a board of the player's own: one team per line (names "ncsb_<n>", clear of the nametag "ncn_" teams). */
public final class ScoreboardRenderer {
    private static final String OBJECTIVE = "nexcore_sidebar";
    private static final String TEAM_PREFIX = "ncsb_";
    private static final int MAX_LINES = 15;
    private static final int TEXT_LIMIT = 64;

    private final MessageService messages;

    public ScoreboardRenderer(MessageService messages) {
        this.messages = Objects.requireNonNull(messages, "messages");
    }

    /** Gives the player a new board with an empty sidebar; the board the player had is kept for restore. */
    public Rendered create(Player player) {
        Scoreboard previous = player.getScoreboard();
        Scoreboard board = Bukkit.getScoreboardManager().getNewScoreboard();
        Objective objective = board.registerNewObjective(OBJECTIVE, "dummy", " ");
        objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        player.setScoreboard(board);
        return new Rendered(board, objective, previous);
    }

    public void render(Rendered rendered, String title, List<String> lines) {
        rendered.objective.setDisplayName(limit(messages.formatInline(title)));
        int count = Math.min(MAX_LINES, lines.size());
        for (int i = 0; i < count; i++) {
            String entry = entry(i);
            Team team = rendered.board.getTeam(TEAM_PREFIX + i);
            if (team == null) {
                team = rendered.board.registerNewTeam(TEAM_PREFIX + i);
                team.addEntry(entry);
            }
            team.setPrefix(limit(messages.formatInline(lines.get(i))));
            rendered.objective.getScore(entry).setScore(count - i);
        }
        for (int i = count; i < rendered.lines; i++) {
            rendered.board.resetScores(entry(i));
        }
        rendered.lines = count;
    }

    /** Puts the player's earlier board back if the player still sees the rendered one. */
    public void restore(Player player, Rendered rendered) {
        if (player.getScoreboard() == rendered.board) {
            player.setScoreboard(rendered.previous != null ? rendered.previous : Bukkit.getScoreboardManager().getMainScoreboard());
        }
    }

    // An invisible, unique entry per line: a colour code followed by a reset.
    private static String entry(int line) {
        return ChatColor.values()[line].toString() + ChatColor.RESET;
    }

    private static String limit(String text) {
        if (text.length() <= TEXT_LIMIT) return text;
        String cut = text.substring(0, TEXT_LIMIT);
        return cut.endsWith("§") ? cut.substring(0, cut.length() - 1) : cut;
    }

    /** A board shown to one player, its sidebar objective and the board it replaced. */
    public static final class Rendered {
        private final Scoreboard board;
        private final Objective objective;
        private final Scoreboard previous;
        private int lines;

        private Rendered(Scoreboard board, Objective objective, Scoreboard previous) {
            this.board = board;
            this.objective = objective;
            this.previous = previous;
        }

        public Scoreboard board() {
            return board;
        }
    }
}
