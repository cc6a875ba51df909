/*
 * Draws each player's tablist header and footer and formats their own list name. load() reads the
 * stored on/off toggle asynchronously and creates the viewer's state on the main thread. Each
 * tick() then redraws the header and footer of enabled viewers whose nextUpdate has passed, and
 * recomputes every online player's list name. A layout is the first one in settings order whose
 * condition matches. Text is resolved through built-in placeholders, then network counts, then the
 * PlaceholderBridge, then & colour codes. NameState remembers the name and order seen before the
 * first change so restorePlayer can put them back.
 */
package vrx.nexcore.module.display.tablist;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.PlayerSettingDto;
import vrx.nexcore.module.display.GroupResolver;
import vrx.nexcore.module.display.PlaceholderBridge;
import vrx.nexcore.module.display.PlayerPresentationService;
import vrx.nexcore.module.display.PlayerPresentationSnapshot;
import vrx.nexcore.placeholder.PlaceholderManager;
import vrx.nexcore.platform.PlayerListOrderCompat;
import vrx.nexcore.service.MessageService;

public final class TablistService {
    /**
     * The per-player flag is stored under this key as the string "true" or "false".
     */
    private static final String TOGGLE_KEY = "display.tablist.enabled";

    private final Plugin plugin;
    private final DatabaseManager database;
    private final PlaceholderManager placeholders;
    private final MessageService messages;
    private final GroupResolver groups;
    private final PlayerPresentationService presentation;
    private final NexCoreBridgeCountProvider networkCounts;
    /**
     * Entries are also created on demand, with the default enabled value, by toggle, preview and
     * updateViewer, so they can exist before load() finishes.
     */
    private final Map<UUID, ViewerState> viewers = new ConcurrentHashMap<>();
    /**
     * Holds an entry only for players whose list name this service has already computed.
     */
    private final Map<UUID, NameState> names = new ConcurrentHashMap<>();
    private volatile TablistSettings settings;
    private volatile PlaceholderBridge bridge;

    public TablistService(
        Plugin plugin,
        DatabaseManager database,
        PlaceholderManager placeholders,
        MessageService messages,
        TablistSettings settings,
        PlayerPresentationService presentation
    ) {
        this.plugin = plugin;
        this.database = database;
        this.placeholders = placeholders;
        this.messages = messages;
        this.settings = settings;
        this.bridge = new PlaceholderBridge(plugin, placeholders, settings.placeholderCache());
        this.groups = new GroupResolver(plugin);
        this.presentation = presentation;
        this.networkCounts = new NexCoreBridgeCountProvider(plugin);
    }

    /**
     * Each viewer's nextUpdate and layoutId are reset so the forced tick redraws everything under
     * the new settings. Clearing names makes every NameState be recreated by the next updateName.
     */
    public void reload(TablistSettings next) {
        this.settings = next;
        bridge.reload(next.placeholderCache());
        viewers.values().forEach(state -> { state.nextUpdate = 0L; state.layoutId = null; });
        names.clear();
        tick(true);
    }

    public void load(Player player) {
        UUID uuid = player.getUniqueId();
        // The database result is handed to database.onMainThread before any player is touched, and
        // the player is fetched again by UUID and skipped if they have quit meanwhile.
        database.playerSettings().findAll(uuid).whenComplete((values, error) -> database.onMainThread(() -> {
            Player online = Bukkit.getPlayer(uuid);
            if (online == null) return;
            boolean enabled = settings.defaultEnabled();
            // On an error, or when the key is absent, the configured default is kept; parseBoolean
            // treats any stored text other than "true" (in any case) as false.
            if (error == null) {
                enabled = Boolean.parseBoolean(values.getOrDefault(TOGGLE_KEY, Boolean.toString(enabled)));
            }
            // Replaces any state created earlier by computeIfAbsent, for example from a toggle
            // before the lookup completed.
            viewers.put(uuid, new ViewerState(enabled));
            updateViewer(online, true);
            updateName(online, true);
        }));
    }

    public void unload(Player player) {
        viewers.remove(player.getUniqueId());
        names.remove(player.getUniqueId());
        bridge.invalidate(player.getUniqueId());
        presentation.invalidate(player);
        restorePlayer(player);
    }

    /**
     * Disabling clears the header and footer at once, while enabling forces an immediate redraw.
     * The new value is persisted with the current time, without waiting for the write to finish.
     */
    public boolean toggle(Player player) {
        ViewerState state = viewers.computeIfAbsent(player.getUniqueId(), ignored -> new ViewerState(settings.defaultEnabled()));
        state.enabled = !state.enabled;
        if (!state.enabled) player.setPlayerListHeaderFooter("", "");
        else { state.nextUpdate = 0L; updateViewer(player, true); }
        database.playerSettings().upsert(new PlayerSettingDto(player.getUniqueId(), TOGGLE_KEY, Boolean.toString(state.enabled), System.currentTimeMillis()));
        return state.enabled;
    }

    public boolean isEnabled(Player player) {
        ViewerState state = viewers.get(player.getUniqueId());
        // Before load() has completed, the configured default is reported.
        return state == null ? settings.defaultEnabled() : state.enabled;
    }

    /**
     * Shows the named layout for ten seconds, whatever its condition, and returns false when no
     * layout has that id (compared case-insensitively).
     */
    public boolean preview(Player player, String layoutId) {
        Optional<TablistLayout> layout = findLayout(layoutId);
        if (layout.isEmpty()) return false;
        ViewerState state = viewers.computeIfAbsent(player.getUniqueId(), ignored -> new ViewerState(settings.defaultEnabled()));
        state.previewLayout = layout.get().id();
        state.previewUntil = System.currentTimeMillis() + 10_000L;
        state.nextUpdate = 0L;
        updateViewer(player, true);
        // 200 ticks is ten seconds at Bukkit's normal 20 ticks per second. The task clears the
        // preview only if previewUntil has passed, so a newer preview that extended the window is
        // not cut short.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            ViewerState current = viewers.get(player.getUniqueId());
            Player online = Bukkit.getPlayer(player.getUniqueId());
            if (current == null || online == null) return;
            if (current.previewUntil <= System.currentTimeMillis()) { current.previewLayout = null; current.nextUpdate = 0L; updateViewer(online, true); }
        }, 200L);
        return true;
    }

    public List<String> layoutIds() {
        return settings.layouts().stream().map(TablistLayout::id).toList();
    }

    public void forceUpdate(Player player) {
        updateViewer(player, true);
        updateName(player, true);
    }

    public String debugState(Player player) {
        ViewerState state = viewers.get(player.getUniqueId());
        if (state == null) return "not-loaded";
        return "enabled=" + state.enabled + ", layout=" + (state.layoutId == null ? "none" : state.layoutId);
    }

    public void tick() { tick(false); }

    /**
     * The online list is copied once and shared by every viewer's visible count. Names are updated
     * for every online player, even those without viewer state, and updateName itself skips
     * unchanged values unless forced.
     */
    private void tick(boolean force) {
        long now = System.currentTimeMillis();
        List<Player> onlinePlayers = new ArrayList<>(Bukkit.getOnlinePlayers());
        for (Player player : onlinePlayers) {
            ViewerState state = viewers.get(player.getUniqueId());
            if (state != null && state.enabled && (force || now >= state.nextUpdate)) updateViewer(player, force, onlinePlayers);
            updateName(player, force);
        }
    }

    public void shutdown() {
        for (Player player : Bukkit.getOnlinePlayers()) restorePlayer(player);
        viewers.clear(); names.clear(); bridge.clear();
    }

    /**
     * The list name is reverted only if it still equals the name this service applied, which
     * leaves another plugin's later change in place. The order is reset only when
     * PlayerListOrderCompat.get, given appliedOrder as its fallback, returns appliedOrder.
     */
    private void restorePlayer(Player player) {
        player.setPlayerListHeaderFooter("", "");
        NameState state = names.remove(player.getUniqueId());
        if (state != null && Objects.equals(player.getPlayerListName(), state.appliedName)) {
            player.setPlayerListName(state.originalName);
        }
        if (state != null && PlayerListOrderCompat.get(player, state.appliedOrder) == state.appliedOrder) {
            PlayerListOrderCompat.set(player, state.originalOrder);
        }
    }

    private void updateViewer(Player viewer, boolean force) { updateViewer(viewer, force, new ArrayList<>(Bukkit.getOnlinePlayers())); }

    /**
     * The header and footer are sent only when their text changed or the call is forced, which
     * avoids a packet on every tick.
     */
    private void updateViewer(Player viewer, boolean force, List<Player> onlinePlayers) {
        ViewerState state = viewers.computeIfAbsent(viewer.getUniqueId(), ignored -> new ViewerState(settings.defaultEnabled()));
        if (!state.enabled) return;
        long now = System.currentTimeMillis();
        // An expired preview is dropped here too, so it ends even if the scheduled task never
        // runs; an unknown preview id falls back to normal selection.
        if (state.previewLayout != null && state.previewUntil <= now) state.previewLayout = null;
        TablistLayout layout = state.previewLayout == null ? selectLayout(viewer) : findLayout(state.previewLayout).orElse(selectLayout(viewer));
        // With no matching layout, the header and footer are cleared only if something was shown,
        // and selection is retried in one second.
        if (layout == null) {
            if (!state.header.isEmpty() || !state.footer.isEmpty()) viewer.setPlayerListHeaderFooter("", "");
            state.header = ""; state.footer = ""; state.layoutId = null; state.nextUpdate = now + 1000L; return;
        }
        int visibleOnline = visibleOnline(viewer, onlinePlayers);
        String header = resolveMultiline(viewer, layout.header(), visibleOnline);
        String footer = resolveMultiline(viewer, layout.footer(), visibleOnline);
        if (force || !Objects.equals(header, state.header) || !Objects.equals(footer, state.footer)) {
            viewer.setPlayerListHeaderFooter(header, footer);
            state.header = header; state.footer = footer;
        }
        state.layoutId = layout.id();
        // The interval has a floor of 100 ms; a configured 50 ms becomes 100 ms after the last
        // update.
        state.nextUpdate = now + Math.max(100L, layout.updateInterval().toMillis());
    }

    /**
     * Builds the list name from playerNameFormat. {prefix} is replaced by prefixFormat with its
     * own {prefix} filled, so prefixFormat "&7[{prefix}]" with prefix "Admin" becomes "&7[Admin]".
     * The ping and server fragments are appended after all substitutions, then placeholders and
     * colours are applied.
     */
    private void updateName(Player target, boolean force) {
        TablistLayout layout = selectLayout(target);
        if (layout == null) return;
        PlayerPresentationSnapshot snapshot = presentation.snapshot(target);
        LuckPermsTabResolver.Meta meta = settings.luckPermsEnabled() ? presentation.luckPermsMeta(target) : LuckPermsTabResolver.Meta.EMPTY;
        // The group comes from LuckPerms when that is enabled and returns a non-blank group;
        // otherwise resolveGroupFallback picks it.
        String group = !meta.group().isBlank() ? meta.group() : resolveGroupFallback(target);
        String prefix = meta.prefix();
        String suffix = meta.suffix();
        String afkPrefix = snapshot.afk() ? layout.afkFormat() : "";
        String rawName = layout.playerNameFormat()
            .replace("{player}", snapshot.displayName())
            .replace("{real_player}", snapshot.name())
            .replace("{display_name}", snapshot.displayName())
            .replace("{group}", group)
            .replace("{prefix}", layout.prefixFormat().replace("{prefix}", prefix))
            .replace("{suffix}", layout.suffixFormat().replace("{suffix}", suffix))
            .replace("{afk}", afkPrefix)
            .replace("{ping}", Integer.toString(snapshot.ping()))
            .replace("{server}", settings.serverId());
        if (layout.showPing()) rawName += layout.pingFormat().replace("{ping}", Integer.toString(snapshot.ping()));
        if (layout.showServer()) rawName += layout.serverFormat().replace("{server}", settings.serverId());
        String formatted = color(bridge.apply(target, rawName));
        int order = settings.groupSorting() ? playerListOrder(group, snapshot.name()) : 0;
        NameState previous = names.get(target.getUniqueId());
        // The first time a player is seen, their current name and order are captured as the
        // originals. appliedOrder starts at -1, which playerListOrder never returns, so the first
        // sorting pass always sets the order.
        if (previous == null) {
            previous = new NameState(target.getPlayerListName(), safeOrder(target), null, -1);
            names.put(target.getUniqueId(), previous);
        }
        if (force || !Objects.equals(previous.appliedName, formatted)) {
            target.setPlayerListName(formatted);
            previous.appliedName = formatted;
        }
        if (settings.groupSorting() && (force || previous.appliedOrder != order)) {
            // appliedOrder is recorded only when the set call reports success, so a failed attempt
            // is retried on the next tick.
            if (PlayerListOrderCompat.set(target, order)) previous.appliedOrder = order;
        }
    }

    private int safeOrder(Player player) {
        return PlayerListOrderCompat.get(player, 0);
    }

    // Higher group priority yields a lower order value; a hash of the name breaks ties.
    private int playerListOrder(String group, String name) {
        // The group is lowercased for the lookup, and groups absent from groupPriorities count as
        // priority 0.
        int priority = settings.groupPriorities().getOrDefault(group.toLowerCase(Locale.ROOT), 0);
        // Priorities above 100000 are capped, giving inverted 0. Priority 50 gives 99950, so the
        // order is 99,950,000 plus a tie value from 0 to 999; priority 0 gives 100,000,000 plus
        // the tie and sorts after every positive priority.
        int inverted = Math.max(0, 100_000 - Math.min(100_000, priority));
        int tie = Math.floorMod(name.toLowerCase(Locale.ROOT).hashCode(), 1_000);
        return inverted * 1_000 + tie;
    }

    /**
     * Returns the first key of groupPriorities, in that map's iteration order, that groups.matches
     * accepts, and "default" when none does.
     */
    private String resolveGroupFallback(Player player) {
        for (String group : settings.groupPriorities().keySet()) {
            if (groups.matches(player, group)) return group;
        }
        return "default";
    }

    /**
     * Counts only the players this viewer can see, so {online} differs between viewers when some
     * players are hidden.
     */
    private int visibleOnline(Player viewer, List<Player> onlinePlayers) {
        int visible = 0;
        for (Player online : onlinePlayers) {
            if (viewer.canSee(online)) visible++;
        }
        return visible;
    }

    /**
     * Each line is resolved and coloured separately, then joined with newlines; an empty list
     * yields an empty string.
     */
    private String resolveMultiline(Player viewer, List<String> lines, int visibleOnline) {
        return String.join("\n", lines.stream().map(line -> color(resolve(viewer, line, visibleOnline))).toList());
    }

    /**
     * Built-in tokens are replaced before the PlaceholderBridge runs, so the bridge sees text that
     * is already substituted. With network counts disabled, {network_online} shows the visible
     * local count and every {network_server:...} shows 0.
     */
    private String resolve(Player viewer, String input, int visibleOnline) {
        PlayerPresentationSnapshot snapshot = presentation.snapshot(viewer);
        String result = input
            .replace("{player}", snapshot.displayName())
            .replace("{real_player}", snapshot.name())
            .replace("{display_name}", snapshot.displayName())
            .replace("{world}", snapshot.world())
            .replace("{server}", settings.serverId())
            .replace("{online}", Integer.toString(visibleOnline))
            .replace("{max_players}", Integer.toString(Bukkit.getMaxPlayers()))
            .replace("{ping}", Integer.toString(snapshot.ping()));
        if (settings.networkCountsEnabled()) {
            result = result.replace("{network_online}", Integer.toString(networkCounts.networkOnline()));
            result = replaceNetworkServerCounts(result);
        } else {
            result = result.replace("{network_online}", Integer.toString(visibleOnline));
            result = replaceDisabledNetworkCounts(result);
        }
        return bridge.apply(viewer, result);
    }

    /**
     * Each pass removes one token, so the loop ends; for example, "{network_server:lobby}" with a
     * count of 12 becomes "12", and a -1 from a missing provider becomes "0". A token without a
     * closing brace stops the loop and is left as it is.
     */
    private String replaceNetworkServerCounts(String input) {
        String result = input; int start;
        while ((start = result.indexOf("{network_server:")) >= 0) {
            int end = result.indexOf('}', start);
            if (end < 0) break;
            String server = result.substring(start + "{network_server:".length(), end);
            int count = networkCounts.serverOnline(server);
            result = result.substring(0, start) + (count < 0 ? "0" : Integer.toString(count)) + result.substring(end + 1);
        }
        return result;
    }

    private String replaceDisabledNetworkCounts(String input) {
        String result = input; int start;
        while ((start = result.indexOf("{network_server:")) >= 0) {
            int end = result.indexOf('}', start);
            if (end < 0) break;
            result = result.substring(0, start) + "0" + result.substring(end + 1);
        }
        return result;
    }

    /**
     * Layouts are tried in list order and the first match wins; null means none applies.
     */
    private TablistLayout selectLayout(Player player) {
        for (TablistLayout layout : settings.layouts()) if (matches(player, layout.condition())) return layout;
        return null;
    }

    private Optional<TablistLayout> findLayout(String id) {
        return settings.layouts().stream().filter(layout -> layout.id().equalsIgnoreCase(id)).findFirst();
    }

    /**
     * Worlds and servers are compared against lowercased names, and "*" accepts any value. Every
     * listed permission is required, but one matching group is enough. The afk and staff states
     * each either require or exclude their flag.
     */
    private boolean matches(Player player, TablistCondition c) {
        PlayerPresentationSnapshot snapshot = presentation.snapshot(player);
        if (!c.worlds().isEmpty() && !c.worlds().contains("*") && !c.worlds().contains(snapshot.world().toLowerCase(Locale.ROOT))) return false;
        if (!c.servers().isEmpty() && !c.servers().contains("*") && !c.servers().contains(settings.serverId().toLowerCase(Locale.ROOT))) return false;
        for (String permission : c.permissions()) if (!player.hasPermission(permission)) return false;
        if (!c.groups().isEmpty() && c.groups().stream().noneMatch(group -> groupMatches(player, group))) return false;
        if (!c.gameModes().isEmpty() && !c.gameModes().contains(snapshot.gameMode())) return false;
        if (c.afk() == TablistCondition.State.TRUE && !snapshot.afk()) return false;
        if (c.afk() == TablistCondition.State.FALSE && snapshot.afk()) return false;
        if (c.staff() == TablistCondition.State.TRUE && !snapshot.staffMode()) return false;
        return c.staff() != TablistCondition.State.FALSE || !snapshot.staffMode();
    }

    /**
     * When LuckPerms is enabled, a case-insensitive match on its primary group succeeds first;
     * otherwise, or on a mismatch, the check falls back to groups.matches.
     */
    private boolean groupMatches(Player player, String group) {
        if (settings.luckPermsEnabled()) {
            String primary = presentation.luckPermsMeta(player).group();
            if (!primary.isBlank() && primary.equalsIgnoreCase(group)) return true;
        }
        return groups.matches(player, group);
    }

    private String color(String input) {
        // Null input becomes an empty string before the & codes are translated.
        return ChatColor.translateAlternateColorCodes('&', input == null ? "" : input);
    }

    /**
     * A nextUpdate of 0 means the viewer is due on the next tick; header and footer hold the last
     * text sent, so unchanged text is not resent.
     */
    private static final class ViewerState {
        private boolean enabled;
        private String layoutId;
        private String previewLayout;
        private long previewUntil;
        private long nextUpdate;
        private String header = "";
        private String footer = "";
        private ViewerState(boolean enabled) { this.enabled = enabled; }
    }

    /**
     * The original name and order are captured once and never change; appliedName starts null and
     * appliedOrder starts at -1 until the first update.
     */
    private static final class NameState {
        private final String originalName;
        private final int originalOrder;
        private String appliedName;
        private int appliedOrder;
        private NameState(String originalName, int originalOrder, String appliedName, int appliedOrder) {
            this.originalName = originalName;
            this.originalOrder = originalOrder;
            this.appliedName = appliedName;
            this.appliedOrder = appliedOrder;
        }
    }
}
