// Stand-in server: Scoreboard with teams, objectives (one per display slot) and scores.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/** Teams and objectives by name; registering a taken name fails like Bukkit. */
final class StandInScoreboard implements Scoreboard {
    private final Map<String, TeamImpl> teams = new LinkedHashMap<>();
    private final Map<String, ObjectiveImpl> objectives = new LinkedHashMap<>();
    private final Map<DisplaySlot, ObjectiveImpl> slots = new LinkedHashMap<>();

    @Override
    public synchronized Team getTeam(String teamName) {
        return teams.get(teamName);
    }

    @Override
    public synchronized Team registerNewTeam(String name) {
        if (teams.containsKey(name)) {
            throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        }
        TeamImpl team = new TeamImpl(name);
        teams.put(name, team);
        return team;
    }

    @Override
    public synchronized Team getEntryTeam(String entry) {
        return teams.values().stream().filter(team -> team.entries.contains(entry)).findFirst().orElse(null);
    }

    @Override
    public synchronized Objective registerNewObjective(String name, String criteria, String displayName) {
        if (objectives.containsKey(name)) {
            throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        }
        // The criteria argument is ignored in this stub, while Bukkit builds the objective's
        // criteria from it.
        ObjectiveImpl objective = new ObjectiveImpl(name, displayName);
        objectives.put(name, objective);
        return objective;
    }

    @Override
    public synchronized void resetScores(String entry) {
        objectives.values().forEach(objective -> objective.scores.remove(entry));
    }

    /** Lines for "show": the sidebar objective's title and its scores, highest first. */
    synchronized List<String> sidebar() {
        ObjectiveImpl objective = slots.get(DisplaySlot.SIDEBAR);
        List<String> out = new ArrayList<>();
        if (objective == null) {
            out.add("  sidebar: none");
            return out;
        }
        out.add("  sidebar: " + StandInOutput.strip(objective.displayName));
        objective.scores.entrySet().stream()
                .filter(entry -> entry.getValue().set)
                .sorted(Map.Entry.<String, ScoreImpl>comparingByValue(Comparator.comparingInt(ScoreImpl::getScore)).reversed())
                .forEach(entry -> out.add("    " + tag(entry.getKey()) + " = " + entry.getValue().getScore()));
        return out;
    }

    /** The entry as shown (a sidebar line, a name tag): with its team's prefix and suffix, colour codes stripped. */
    synchronized String tag(String entry) {
        TeamImpl team = (TeamImpl) getEntryTeam(entry);
        return StandInOutput.strip(team == null ? entry : team.prefix + entry + team.suffix);
    }

    private final class TeamImpl implements Team {
        private final String name;
        private final Set<String> entries = new LinkedHashSet<>();
        private String prefix = "";
        private String suffix = "";

        private TeamImpl(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getPrefix() {
            return prefix;
        }

        @Override
        public void setPrefix(String prefix) {
            // A null prefix becomes an empty one in this stub, unlike Bukkit, which rejects a null
            // prefix with IllegalArgumentException.
            this.prefix = prefix == null ? "" : prefix;
        }

        @Override
        public void setSuffix(String suffix) {
            // A null suffix becomes an empty one in this stub, unlike Bukkit, which rejects a null
            // suffix with IllegalArgumentException.
            this.suffix = suffix == null ? "" : suffix;
        }

        /**
         * The colour is dropped in this stub, unlike Bukkit, where setColor sets the team colour
         * that getColor later returns.
         */
        @Override
        public void setColor(ChatColor color) {
        }

        @Override
        public Set<String> getEntries() {
            synchronized (StandInScoreboard.this) {
                return Set.copyOf(entries);
            }
        }

        @Override
        public void addEntry(String entry) {
            synchronized (StandInScoreboard.this) {
                teams.values().forEach(team -> team.entries.remove(entry));
                entries.add(entry);
            }
        }

        @Override
        public boolean removeEntry(String entry) {
            synchronized (StandInScoreboard.this) {
                return entries.remove(entry);
            }
        }

        @Override
        public boolean hasEntry(String entry) {
            synchronized (StandInScoreboard.this) {
                return entries.contains(entry);
            }
        }

        /**
         * After unregister this stub's team still answers every call and keeps its entries, unlike
         * Bukkit, where later calls on an unregistered team throw IllegalStateException.
         */
        @Override
        public void unregister() {
            synchronized (StandInScoreboard.this) {
                teams.remove(name);
            }
        }
    }

    private final class ObjectiveImpl implements Objective {
        private final Map<String, ScoreImpl> scores = new LinkedHashMap<>();
        private String displayName;

        private ObjectiveImpl(String name, String displayName) {
            this.displayName = displayName == null ? name : displayName;
        }

        @Override
        public void setDisplayName(String displayName) {
            this.displayName = displayName == null ? "" : displayName;
        }

        @Override
        public void setDisplaySlot(DisplaySlot slot) {
            synchronized (StandInScoreboard.this) {
                slots.values().remove(this);
                if (slot != null) {
                    slots.put(slot, this);
                }
            }
        }

        @Override
        public Score getScore(String entry) {
            synchronized (StandInScoreboard.this) {
                return scores.computeIfAbsent(entry, ignored -> new ScoreImpl());
            }
        }
    }

    private static final class ScoreImpl implements Score {
        private volatile int score;
        private volatile boolean set;

        @Override
        public int getScore() {
            return score;
        }

        @Override
        public void setScore(int score) {
            this.score = score;
            this.set = true;
        }
    }
}
