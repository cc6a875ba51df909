/*
 * Puts online players into scoreboard teams whose prefix, suffix and color form their nametag,
 * using the first layout in NametagSettings whose conditions they meet. tick runs at most once per
 * updateInterval unless forced. It groups online players by the scoreboard they view and drops
 * state for boards nobody views. For each board, it resolves every target visible to one of that
 * board's viewers into a Format, cached per player for cacheTtl. It then moves the target into the
 * team for that Format's signature. Teams get hashed names, are tracked per board in BoardState,
 * and are unregistered once empty, when their board is dropped, or on reload, disable and
 * shutdown.
 */
package vrx.nexcore.module.display.nametag;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

import vrx.nexcore.module.display.GroupResolver;
import vrx.nexcore.module.display.PlayerPresentationService;
import vrx.nexcore.module.display.PlayerPresentationSnapshot;
import vrx.nexcore.module.display.tablist.LuckPermsTabResolver;
import vrx.nexcore.placeholder.PlaceholderManager;

public final class NametagService {

    /**
     * Prefix and suffix are cut to this many characters after & codes are translated, so the count
     * includes each two-character § code.
     */
    private static final int TEAM_TEXT_LIMIT = 64;

    private final Plugin plugin;
    private final PlaceholderManager placeholders;
    private final GroupResolver groups;
    private final PlayerPresentationService presentation;
    /**
     * Resolved format per player with its expiry time; a null format records that no layout
     * matched, so selectLayout is not rerun until expiry.
     */
    private final Map<UUID, CachedFormat> cache = new HashMap<>();
    /**
     * Keyed by object identity, so each Scoreboard instance gets its own state regardless of
     * equals.
     */
    private final Map<Scoreboard, BoardState> boards = new IdentityHashMap<>();

    private NametagSettings settings;
    /**
     * Wall-clock milliseconds before which an unforced tick does nothing; zero lets the next tick
     * run at once.
     */
    private long nextUpdate;

    public NametagService(Plugin plugin,
                          PlaceholderManager placeholders,
                          NametagSettings settings,
                          PlayerPresentationService presentation) {
        this.plugin = plugin;
        this.placeholders = placeholders;
        this.settings = settings;
        this.groups = new GroupResolver(plugin);
        this.presentation = presentation;
    }

    /**
     * Teams built under the old settings are unregistered before the new settings are swapped in,
     * then everything is rebuilt by a forced tick that ignores both the interval and cached
     * formats.
     */
    public void reload(NametagSettings next) {
        cleanupAll();
        this.settings = next;
        cache.clear();
        nextUpdate = 0L;
        tick(true);
    }

    public void tick() {
        tick(false);
    }

    public void tick(boolean force) {
        // When disabled, teams left from an earlier enabled run are removed; the interval check
        // comes later, so this runs on every call.
        if (!settings.enabled()) {
            if (!boards.isEmpty()) {
                cleanupAll();
            }
            return;
        }
        long now = System.currentTimeMillis();
        if (!force && now < nextUpdate) {
            return;
        }
        // The interval has a 100 ms floor, so an update-interval of zero still schedules the next
        // run 100 ms ahead.
        nextUpdate = now + Math.max(100L, settings.updateInterval().toMillis());

        List<Player> onlinePlayers = new ArrayList<>(Bukkit.getOnlinePlayers());
        // Viewers grouped by the scoreboard they currently see; all players on the same board
        // share one list.
        Map<Scoreboard, List<Player>> viewersByBoard = new IdentityHashMap<>();
        for (Player viewer : onlinePlayers) {
            viewersByBoard.computeIfAbsent(viewer.getScoreboard(), ignored -> new ArrayList<>()).add(viewer);
        }

        // Boards that no online player views anymore have their managed teams unregistered and
        // their state dropped.
        Iterator<Map.Entry<Scoreboard, BoardState>> iterator = boards.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Scoreboard, BoardState> entry = iterator.next();
            if (!viewersByBoard.containsKey(entry.getKey())) {
                cleanup(entry.getKey(), entry.getValue());
                iterator.remove();
            }
        }

        Set<UUID> online = new HashSet<>();
        for (Player target : onlinePlayers) {
            online.add(target.getUniqueId());
        }
        // Cached formats of players who went offline are discarded.
        cache.keySet().removeIf(uuid -> !online.contains(uuid));

        for (Map.Entry<Scoreboard, List<Player>> boardEntry : viewersByBoard.entrySet()) {
            Scoreboard board = boardEntry.getKey();
            BoardState state = boards.computeIfAbsent(board, ignored -> new BoardState());
            Set<UUID> desired = new HashSet<>();
            for (Player target : onlinePlayers) {
                // A target counts for this board if any of its viewers is the target or can see
                // the target; hidden targets are skipped.
                boolean visibleToSomeone = boardEntry.getValue().stream().anyMatch(viewer -> viewer.equals(target) || viewer.canSee(target));
                if (!visibleToSomeone) {
                    continue;
                }
                // With force, the cache is bypassed, so the format is rebuilt once per board.
                Format format = resolve(target, now, force);
                if (format == null) {
                    continue;
                }
                desired.add(target.getUniqueId());
                apply(board, state, target, format);
            }
            // Anyone assigned on this board but not placed this pass leaves their team: hidden
            // from all its viewers, offline, or without a layout. The key set is copied because
            // removeAssignment mutates the map.
            for (UUID targetId : new ArrayList<>(state.assignments.keySet())) {
                if (!desired.contains(targetId)) {
                    removeAssignment(board, state, targetId);
                }
            }
        }
    }

    /**
     * Drops the player's cached format and presentation data. It also zeroes nextUpdate so the
     * next tick() runs regardless of the interval; a null player only forces that early run.
     */
    public void invalidate(Player player) {
        if (player != null) {
            cache.remove(player.getUniqueId());
            presentation.invalidate(player);
        }
        nextUpdate = 0L;
    }

    /**
     * Clears the player's cached data and takes them out of their team on every tracked board,
     * unregistering teams left empty; nextUpdate is left as it is.
     */
    public void remove(Player player) {
        if (player == null) {
            return;
        }
        UUID uuid = player.getUniqueId();
        cache.remove(uuid);
        presentation.invalidate(uuid);
        for (Map.Entry<Scoreboard, BoardState> entry : boards.entrySet()) {
            removeAssignment(entry.getKey(), entry.getValue(), uuid);
        }
    }

    /**
     * Unregisters every managed team and empties the cache; a later tick would start tracking
     * boards again from scratch.
     */
    public void shutdown() {
        cleanupAll();
        cache.clear();
    }

    /**
     * Returns the cached format while it is unexpired, unless forced. Otherwise it selects a
     * layout, fills its templates and caches the result for cacheTtl, floored at 100 ms. Returns
     * null when no layout matches.
     */
    private Format resolve(Player target, long now, boolean force) {
        CachedFormat cached = cache.get(target.getUniqueId());
        if (!force && cached != null && cached.expiresAt > now) {
            return cached.format;
        }

        NametagLayout layout = selectLayout(target);
        // No layout: null is cached for the same TTL, so the target is skipped, and loses any
        // team, until the entry expires.
        if (layout == null) {
            cache.put(target.getUniqueId(), new CachedFormat(null, now + Math.max(100L, settings.cacheTtl().toMillis())));
            return null;
        }

        PlayerPresentationSnapshot snapshot = presentation.snapshot(target);
        LuckPermsTabResolver.Meta meta = settings.luckPermsEnabled()
                ? presentation.luckPermsMeta(target)
                : LuckPermsTabResolver.Meta.EMPTY;
        // The group comes from LuckPerms meta when that group is non-blank, lowercased to match
        // the lowercased group-colors keys; otherwise the fallback search runs.
        String group = meta.group().isBlank()
                ? resolveGroupFallback(target)
                : meta.group().toLowerCase(Locale.ROOT);
        boolean afk = snapshot.afk();
        boolean staff = target.hasPermission(settings.staffPermission());
        // Tokens are replaced one after another by plain string replacement. {prefix} and
        // {lp_prefix} exist only in the prefix template, and {suffix} and {lp_suffix} only in the
        // suffix template.
        String prefix = layout.prefixFormat()
                .replace("{player}", snapshot.displayName())
                .replace("{real_player}", snapshot.name())
                .replace("{display_name}", snapshot.displayName())
                .replace("{group}", group)
                .replace("{lp_prefix}", meta.prefix())
                .replace("{prefix}", meta.prefix())
                .replace("{afk}", afk ? settings.afkMarker() : "")
                .replace("{staff}", staff ? settings.staffMarker() : "")
                .replace("{server}", settings.serverId())
                .replace("{world}", snapshot.world());
        String suffix = layout.suffixFormat()
                .replace("{player}", snapshot.displayName())
                .replace("{real_player}", snapshot.name())
                .replace("{display_name}", snapshot.displayName())
                .replace("{group}", group)
                .replace("{lp_suffix}", meta.suffix())
                .replace("{suffix}", meta.suffix())
                .replace("{afk}", afk ? settings.afkMarker() : "")
                .replace("{staff}", staff ? settings.staffMarker() : "")
                .replace("{server}", settings.serverId())
                .replace("{world}", snapshot.world());
                // When the display name, with colors stripped, differs from the account name
                // ignoring case, the tag shows the display name followed by the real name in
                // dark-gray parentheses. For display name Knight and name alex, the prefix ends in
                // "Knight &8(", the entry alex follows, and the suffix starts with "&8)".
                String displayName = snapshot.displayName();
        String plainDisplay = ChatColor.stripColor(displayName == null ? "" : displayName);
        if (plainDisplay != null && !plainDisplay.equalsIgnoreCase(snapshot.name())) {
            prefix = prefix + displayName + " &8(";
            suffix = "&8)" + suffix;
        }
        // External placeholders are applied first, then & codes are translated, and the
        // 64-character cut applies last to the final colored text.
        prefix = limit(color(placeholders.apply(target, prefix)), TEAM_TEXT_LIMIT);
        suffix = limit(color(placeholders.apply(target, suffix)), TEAM_TEXT_LIMIT);
        // The team color is the configured color for the group when the layout asks for group
        // color and the group has one; otherwise it is the layout's fallback color.
        ChatColor teamColor = layout.useGroupColor()
                ? settings.groupColors().getOrDefault(group, layout.fallbackColor())
                : layout.fallbackColor();
        Format format = new Format(layout.id(), prefix, suffix, teamColor);
        cache.put(target.getUniqueId(), new CachedFormat(format, now + Math.max(100L, settings.cacheTtl().toMillis())));
        return format;
    }

    /**
     * Returns the first layout whose world list, server list and every required permission the
     * target passes, or null. Settings keep layouts sorted by descending priority then id, so this
     * is the highest-priority match.
     */
    private NametagLayout selectLayout(Player target) {
        String world = presentation.snapshot(target).world().toLowerCase(Locale.ROOT);
        String server = settings.serverId().toLowerCase(Locale.ROOT);
        for (NametagLayout layout : settings.layouts()) {
            NametagCondition c = layout.condition();
            if (!matches(c.worlds(), world)) {
                continue;
            }
            if (!matches(c.servers(), server)) {
                continue;
            }
            boolean permissions = true;
            for (String permission : c.permissions()) {
                if (!target.hasPermission(permission)) {
                    permissions = false;
                    break;
                }
            }
            if (permissions) {
                return layout;
            }
        }
        return null;
    }

    /**
     * An empty list or one containing "*" matches anything; otherwise the lowercased current value
     * must appear exactly.
     */
    private boolean matches(List<String> values, String current) {
        return values.isEmpty() || values.contains("*") || values.contains(current);
    }

    /**
     * Returns the first group-colors key, in that map's iteration order, that the GroupResolver
     * matches for the player, or "default" when none does.
     */
    private String resolveGroupFallback(Player player) {
        for (String group : settings.groupColors().keySet()) {
            if (groups.matches(player, group)) {
                return group;
            }
        }
        return "default";
    }

    /**
     * Players with identical layout, prefix, suffix and color share one team per board, found
     * through the signature. A team is registered only when the signature has no team yet or its
     * team no longer exists on the board.
     */
    private void apply(Scoreboard board, BoardState state, Player target, Format format) {
        // NUL separators keep the fields from running together: prefix "a" with suffix "bc" and
        // prefix "ab" with suffix "c" give different signatures.
        String signature = format.layoutId + "\0" + format.prefix + "\0" + format.suffix + "\0" + format.color.name();
        String teamName = state.signatureTeams.get(signature);
        Team team = teamName == null ? null : board.getTeam(teamName);
        if (team == null) {
            teamName = allocateTeamName(board, state, signature);
            team = board.registerNewTeam(teamName);
            team.setPrefix(format.prefix);
            team.setSuffix(format.suffix);
            team.setColor(format.color);
            state.signatureTeams.put(signature, teamName);
            state.managedTeams.add(teamName);
        }

        Assignment previousAssignment = state.assignments.get(target.getUniqueId());
        String previousName = previousAssignment == null ? null : previousAssignment.teamName;
        // Already assigned to this team: the entry is re-added only if the team no longer holds
        // it.
        if (Objects.equals(previousName, teamName)) {
            if (!team.hasEntry(target.getName())) {
                team.addEntry(target.getName());
            }
            return;
        }

        // The player leaves the old team before joining the new one, and the old team is
        // unregistered if that left it empty.
        if (previousName != null) {
            Team previous = board.getTeam(previousName);
            if (previous != null) {
                previous.removeEntry(target.getName());
            }
            cleanupIfEmpty(board, state, previousName);
        }

        team.addEntry(target.getName());
        // The entry name is stored so a later removal uses the name the player was added under.
        state.assignments.put(target.getUniqueId(), new Assignment(teamName, target.getName()));
    }

    /**
     * Takes a player out of their team on this board and unregisters the team once empty; does
     * nothing if the player has no assignment there.
     */
    private void removeAssignment(Scoreboard board, BoardState state, UUID targetId) {
        Assignment assignment = state.assignments.remove(targetId);
        if (assignment == null) {
            return;
        }
        Team team = board.getTeam(assignment.teamName);
        if (team != null) {
            team.removeEntry(assignment.entryName);
        }
        cleanupIfEmpty(board, state, assignment.teamName);
    }

    /**
     * An empty team is removed from both lookup structures before it is unregistered, so the next
     * apply with its signature registers a fresh team.
     */
    private void cleanupIfEmpty(Scoreboard board, BoardState state, String teamName) {
        Team team = board.getTeam(teamName);
        if (team == null) {
            return;
        }
        if (team.getEntries().isEmpty()) {
            state.managedTeams.remove(teamName);
            state.signatureTeams.values().removeIf(teamName::equals);
            team.unregister();
        }
    }

    /**
     * Names start as "ncn_" plus the first 12 hex digits of the signature hash, 16 characters in
     * all. If a team with that name exists on the board but was not created here, a base-36
     * counter replaces trailing hash digits. Counter 1 gives ncn_ plus 10 hex plus _1, and counter
     * 36 gives ncn_ plus 9 hex plus _10, both 16 characters.
     */
    private String allocateTeamName(Scoreboard board, BoardState state, String signature) {
        String hash = shortHash(signature);
        String base = "ncn_" + hash.substring(0, Math.min(12, hash.length()));
        String candidate = base;
        int counter = 0;
        while (board.getTeam(candidate) != null && !state.managedTeams.contains(candidate)) {
            counter++;
            String suffix = Integer.toString(counter, 36);
            int keep = Math.max(1, 11 - suffix.length());
            candidate = "ncn_" + hash.substring(0, Math.min(keep, hash.length())) + "_" + suffix;
        }
        return candidate;
    }

    /**
     * Hex of the first 8 bytes of a SHA-256 digest, giving 16 characters; SHA-256 is required on
     * every Java platform, so the hashCode fallback is not expected to run.
     */
    private String shortHash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                out.append(String.format("%02x", digest[i]));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException impossible) {
            return Integer.toHexString(value.hashCode()) + "000000000000";
        }
    }

    /**
     * Unregisters every team this service made on every tracked board, then forgets all boards.
     */
    private void cleanupAll() {
        for (Map.Entry<Scoreboard, BoardState> entry : new ArrayList<>(boards.entrySet())) {
            cleanup(entry.getKey(), entry.getValue());
        }
        boards.clear();
    }

    /**
     * Only names in managedTeams are unregistered, so other teams on the same board are left
     * alone.
     */
    private void cleanup(Scoreboard board, BoardState state) {
        for (String teamName : new HashSet<>(state.managedTeams)) {
            Team team = board.getTeam(teamName);
            if (team != null) {
                team.unregister();
            }
        }
        state.assignments.clear();
        state.signatureTeams.clear();
        state.managedTeams.clear();
    }

    private String color(String value) {
        return ChatColor.translateAlternateColorCodes('&', value == null ? "" : value);
    }

    /**
     * Truncates to max characters and drops a trailing § so a color code split by the cut leaves
     * no dangling marker: a string whose 64th character is § is cut to 63.
     */
    private String limit(String value, int max) {
        if (value.length() <= max) {
            return value;
        }
        String cut = value.substring(0, max);
        if (cut.endsWith("§")) {
            cut = cut.substring(0, cut.length() - 1);
        }
        return cut;
    }

    /**
     * Per-board bookkeeping: player UUID to assigned team and entry name, signature to team name,
     * and the set of team names this service registered.
     */
    private static final class BoardState {

        private final Map<UUID, Assignment> assignments = new HashMap<>();
        private final Map<String, String> signatureTeams = new HashMap<>();
        private final Set<String> managedTeams = new HashSet<>();
    }

    private record Assignment(String teamName, String entryName) {
    }

    private record Format(String layoutId, String prefix, String suffix, ChatColor color) {
    }

    private record CachedFormat(Format format, long expiresAt) {
    }
}
