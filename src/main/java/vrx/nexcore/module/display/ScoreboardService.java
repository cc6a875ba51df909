/*
 * Keeps a per-player scoreboard in step with the configured layouts. load reads the player's saved
 * on/off choice from the database, tick redraws each enabled player whose refresh time has passed,
 * and update picks a layout, fills its animation and placeholder tokens, and hands the text to the
 * renderer. All per-player data lives in one PlayerState held in a map keyed by UUID, which
 * toggle, setLayoutOverride and preview change before forcing a redraw. reload can swap settings
 * while players stay loaded, and unload and shutdown put back each player's previous board.
 */
package vrx.nexcore.module.display;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.PlayerSettingDto;
import vrx.nexcore.module.economy.EconomyService;
import vrx.nexcore.placeholder.PlaceholderManager;
import vrx.nexcore.service.MessageService;

public final class ScoreboardService {

    /**
     * Settings key under which the on/off choice is saved and read back in the player-settings
     * store.
     */
    private static final String TOGGLE_KEY = "display.scoreboard.enabled";

    private final Plugin plugin;
    private final DatabaseManager database;
    private final PlaceholderManager placeholders;
    private final MessageService messages;
    private final GroupResolver groups;
    private final ScoreboardRenderer renderer;
    private final PlayerPresentationService presentation;
    /**
     * An entry exists from load until unload, but toggle, preview, setLayoutOverride and update
     * also create one on demand with the configured default.
     */
    private final Map<UUID, PlayerState> states = new ConcurrentHashMap<>();
    /**
     * Volatile so that a reload swaps in the whole settings record at once for reads made by other
     * code paths.
     */
    private volatile ScoreboardSettings settings;
    private volatile PlaceholderBridge bridge;

    public ScoreboardService(
        final Plugin plugin,
        final DatabaseManager database,
        final PlaceholderManager placeholders,
        final MessageService messages,
        final ScoreboardSettings settings,
        final PlayerPresentationService presentation
    ) {
        this.plugin = plugin;
        this.database = database;
        this.placeholders = placeholders;
        this.messages = messages;
        this.settings = settings;
        // The bridge is given the placeholder cache duration from the settings.
        this.bridge = new PlaceholderBridge(plugin, placeholders, settings.placeholderCache());
        this.groups = new GroupResolver(plugin);
        this.renderer = new ScoreboardRenderer(messages);
        this.presentation = presentation;
    }

    /**
     * Clears each player's refresh time and layout id so the next tick redraws every enabled
     * player against the new layouts.
     */
    public void reload(final ScoreboardSettings next) {
        this.settings = next;
        this.bridge.reload(next.placeholderCache());
        for (final PlayerState state : this.states.values()) {
            state.nextUpdate = 0L;
            state.layoutId = null;
        }
    }

    public void load(final Player player) {
        final UUID uuid = player.getUniqueId();
        // The lookup result is handed to the main thread before any player or scoreboard work is
        // done.
        this.database.playerSettings().findAll(uuid).whenComplete((map, error) -> this.database.onMainThread(() -> {
            final Player online = Bukkit.getPlayer(uuid);
            // The player may have left while the lookup ran; then no state is created.
            if (online == null) {
                return;
            }
            // On a failed lookup, or when nothing was saved, the configured default decides; a
            // saved value other than true (ignoring case) reads as false.
            boolean enabled = this.settings.defaultEnabled();
            if (error == null) {
                enabled = Boolean.parseBoolean(map.getOrDefault(TOGGLE_KEY, Boolean.toString(enabled)));
            }
            this.states.put(uuid, new PlayerState(enabled));
            this.update(online, true);
        }));
    }

    public void unload(final Player player) {
        // Removing the entry first stops tick from reaching this player again; the earlier board
        // is then put back if one was drawn.
        final PlayerState state = this.states.remove(player.getUniqueId());
        if (state != null && state.rendered != null) {
            this.renderer.restore(player, state.rendered);
        }
        this.bridge.invalidate(player.getUniqueId());
        this.presentation.invalidate(player);
    }

    /**
     * Flips the player's flag, tears down or redraws the board to match, saves the new value with
     * the current time, and returns it.
     */
    public boolean toggle(final Player player) {
        final PlayerState state = this.states.computeIfAbsent(player.getUniqueId(), ignored -> new PlayerState(this.settings.defaultEnabled()));
        state.enabled = !state.enabled;
        if (!state.enabled && state.rendered != null) {
            this.renderer.restore(player, state.rendered);
            state.rendered = null;
            state.layoutId = null;
        } else {
            // Zeroing the refresh time makes the state due at once; when the flag is now false
            // with no board drawn, update returns without drawing.
            state.nextUpdate = 0L;
            this.update(player, true);
        }
        this.database.playerSettings().upsert(new PlayerSettingDto(
            player.getUniqueId(),
            TOGGLE_KEY,
            Boolean.toString(state.enabled),
            System.currentTimeMillis()
        ));
        return state.enabled;
    }

    public boolean isEnabled(final Player player) {
        // Players without an entry report the configured default; the fallback is not stored in
        // the map.
        return this.states.getOrDefault(player.getUniqueId(), new PlayerState(this.settings.defaultEnabled())).enabled;
    }

    /**
     * Returns false only for an id that names no layout; null or auto clears the override so
     * automatic selection resumes.
     */
    public boolean setLayoutOverride(final Player player, final String layout) {
        final PlayerState state = this.states.computeIfAbsent(player.getUniqueId(), ignored -> new PlayerState(this.settings.defaultEnabled()));
        if (layout == null || layout.equalsIgnoreCase("auto")) {
            state.override = null;
            state.nextUpdate = 0L;
            this.update(player, true);
            return true;
        }
        final boolean exists = this.settings.layouts().stream().anyMatch(candidate -> candidate.id().equalsIgnoreCase(layout));
        if (!exists) {
            return false;
        }
        // Stored as typed; findLayout compares ids ignoring case, so the stored case does not
        // matter.
        state.override = layout;
        state.nextUpdate = 0L;
        this.update(player, true);
        return true;
    }

    /**
     * Temporarily forces the given layout on, even when the player's scoreboard is off; returns
     * false without changes when no layout has that id.
     */
    public boolean preview(final Player player, final String layoutId) {
        final Optional<ScoreboardLayout> layout = this.findLayout(layoutId);
        if (layout.isEmpty()) {
            return false;
        }
        final PlayerState state = this.states.computeIfAbsent(player.getUniqueId(), ignored -> new PlayerState(this.settings.defaultEnabled()));
        // Values to put back when the preview ends.
        final String previous = state.override;
        final boolean previousEnabled = state.enabled;
        state.enabled = true;
        state.override = layout.get().id();
        this.update(player, true);
        // Restore the previous override and enabled state after 200 ticks.
        Bukkit.getScheduler().runTaskLater(this.plugin, () -> {
            final Player online = Bukkit.getPlayer(player.getUniqueId());
            final PlayerState current = this.states.get(player.getUniqueId());
            if (online == null || current == null) {
                return;
            }
            // The override is put back only if nothing replaced the previewed one meanwhile, so a
            // setLayoutOverride made during the preview survives; the enabled flag is always
            // restored.
            if (Objects.equals(current.override, layout.get().id())) {
                current.override = previous;
            }
            current.enabled = previousEnabled;
            current.nextUpdate = 0L;
            if (!current.enabled && current.rendered != null) {
                this.renderer.restore(online, current.rendered);
                current.rendered = null;
                current.layoutId = null;
            } else {
                this.update(online, true);
            }
        }, 200L);
        return true;
    }

    public List<String> layoutIds() {
        // Ids come in the settings' order, which is by descending priority.
        return this.settings.layouts().stream().map(ScoreboardLayout::id).toList();
    }

    public List<String> animationIds() {
        // Animation keys are the lowercased ids, returned in alphabetical order.
        return this.settings.animations().keySet().stream().sorted().toList();
    }

    public void forceUpdate(final Player player) {
        this.update(player, true);
    }

    /**
     * layout shows the last drawn layout id, and override shows auto when none is set.
     */
    public String debugState(final Player player) {
        final PlayerState state = this.states.get(player.getUniqueId());
        if (state == null) {
            return "not-loaded";
        }
        return "enabled=" + state.enabled + ", layout=" + (state.layoutId == null ? "none" : state.layoutId)
            + ", override=" + (state.override == null ? "auto" : state.override);
    }

    /**
     * Skips players who are disabled, whose nextUpdate is still in the future, or who are offline.
     * Example: a layout with a 2 s interval drawn at t=10 000 ms is skipped by every tick until
     * t=12 000.
     */
    public void tick() {
        final long now = System.currentTimeMillis();
        for (final Map.Entry<UUID, PlayerState> entry : this.states.entrySet()) {
            final PlayerState state = entry.getValue();
            if (!state.enabled || now < state.nextUpdate) {
                continue;
            }
            final Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null) {
                this.update(player, false);
            }
        }
    }

    public void shutdown() {
        // Iterates over a copy because unload removes entries from the map; entries for offline
        // players are dropped by the clear that follows.
        for (final UUID uuid : new ArrayList<>(this.states.keySet())) {
            final Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                this.unload(player);
            }
        }
        this.states.clear();
        this.bridge.clear();
    }

    /**
     * Picks a layout, makes sure a rendered board is attached, and redraws. A forced call ignores
     * the interval; an unforced call still redraws when the chosen layout differs from the last
     * one drawn.
     */
    private void update(final Player player, final boolean force) {
        final PlayerState state = this.states.computeIfAbsent(player.getUniqueId(), ignored -> new PlayerState(this.settings.defaultEnabled()));
        if (!state.enabled) {
            return;
        }
        final ScoreboardLayout layout = this.selectLayout(player, state.override);
        // No layout applies: the previous board is put back and selection is retried about a
        // second later.
        if (layout == null) {
            if (state.rendered != null) {
                this.renderer.restore(player, state.rendered);
            }
            state.rendered = null;
            state.layoutId = null;
            state.nextUpdate = System.currentTimeMillis() + 1_000L;
            return;
        }
        // A new board is created when none exists or when the player's current scoreboard is no
        // longer the one rendered here, for example after something else set a different
        // scoreboard.
        if (state.rendered == null || player.getScoreboard() != state.rendered.board()) {
            state.rendered = this.renderer.create(player);
        }
        final long now = System.currentTimeMillis();
        // Skip only when not forced, the layout is unchanged and the interval has not yet elapsed.
        if (!force && Objects.equals(state.layoutId, layout.id()) && now < state.nextUpdate) {
            return;
        }
        // One snapshot is shared by the title and every line so they all show the same values.
        final PlayerPresentationSnapshot snapshot = this.presentation.snapshot(player);
        // Animation tokens are replaced before placeholders, so a frame may itself contain
        // placeholders.
        final String title = this.resolve(player, snapshot, this.animate(layout.title(), now));
        final List<String> lines = layout.lines().stream()
            .map(line -> this.resolve(player, snapshot, this.animate(line, now)))
            .toList();
        this.renderer.render(state.rendered, title, lines);
        state.layoutId = layout.id();
        // The interval is floored at 50 ms: a 0 s setting refreshes every 50 ms, a 2 s setting
        // after 2 000 ms.
        state.nextUpdate = now + Math.max(50L, layout.updateInterval().toMillis());
    }

    /**
     * An override wins outright and yields null if its id no longer names a layout; otherwise the
     * first layout whose condition matches is used, the list being sorted by descending priority.
     */
    private ScoreboardLayout selectLayout(final Player player, final String override) {
        if (override != null) {
            return this.findLayout(override).orElse(null);
        }
        for (final ScoreboardLayout layout : this.settings.layouts()) {
            if (this.matches(player, layout.condition())) {
                return layout;
            }
        }
        return null;
    }

    private Optional<ScoreboardLayout> findLayout(final String id) {
        return this.settings.layouts().stream().filter(layout -> layout.id().equalsIgnoreCase(id)).findFirst();
    }

    /**
     * All checks must pass. Empty worlds, servers, groups or game-mode lists accept anything, as
     * does * in the worlds or servers list; every listed permission is required, while any one
     * listed group suffices. The afk and staff states pass when ANY, and otherwise must equal the
     * snapshot's flag.
     */
    private boolean matches(final Player player, final ScoreboardCondition c) {
        final PlayerPresentationSnapshot snapshot = this.presentation.snapshot(player);
        // World and server names are lowercased here because the settings lowercase the configured
        // lists.
        if (!c.worlds().isEmpty() && !c.worlds().contains("*") && !c.worlds().contains(snapshot.world().toLowerCase(Locale.ROOT))) {
            return false;
        }
        if (!c.servers().isEmpty() && !c.servers().contains("*") && !c.servers().contains(this.settings.serverId().toLowerCase(Locale.ROOT))) {
            return false;
        }
        for (final String permission : c.permissions()) {
            if (!player.hasPermission(permission)) {
                return false;
            }
        }
        if (!c.groups().isEmpty() && c.groups().stream().noneMatch(group -> this.groups.matches(player, group))) {
            return false;
        }
        if (!c.gameModes().isEmpty() && !c.gameModes().contains(snapshot.gameMode())) {
            return false;
        }

        if (c.afk() == ScoreboardCondition.State.TRUE && !snapshot.afk()) {
            return false;
        }
        if (c.afk() == ScoreboardCondition.State.FALSE && snapshot.afk()) {
            return false;
        }

        if (c.staff() == ScoreboardCondition.State.TRUE && !snapshot.staffMode()) {
            return false;
        }
        return c.staff() != ScoreboardCondition.State.FALSE || !snapshot.staffMode();
    }

    /**
     * Each {anim:id} token gets that animation's frame for the current time; keys are lowercased
     * ids, so {anim:pulse} is replaced while {anim:Pulse} is left as is.
     */
    private String animate(final String input, final long now) {
        String result = input;
        for (final Map.Entry<String, ScoreboardAnimation> entry : this.settings.animations().entrySet()) {
            result = result.replace("{anim:" + entry.getKey() + "}", entry.getValue().frame(now));
        }
        return result;
    }

    /**
     * Fills the built-in tokens from the snapshot and the server first, then passes the result to
     * the placeholder bridge for any remaining placeholders.
     */
    private String resolve(final Player player, final PlayerPresentationSnapshot snapshot, final String input) {
        final int online = Bukkit.getOnlinePlayers().size();
        final int maxPlayers = Bukkit.getMaxPlayers();
        final String basic = input
            .replace("{player}", snapshot.name())
            .replace("{world}", snapshot.world())
            .replace("{server}", this.settings.serverId())
            .replace("{online}", Integer.toString(online))
            .replace("{max_players}", Integer.toString(maxPlayers))
            .replace("{ping}", Integer.toString(snapshot.ping()))
            .replace("{balance}", this.cachedBalance(player));

        return this.bridge.apply(player, basic);
    }

    /**
     * Looks the economy service up on each call; without one the balance shows a dash with a
     * colour code.
     */
    private String cachedBalance(final Player player) {
        final EconomyService economy = Bukkit.getServicesManager().load(EconomyService.class);
        if (economy == null) {
            return "&8—";
        }
        return economy.format(economy.cachedBalance(player.getUniqueId()));
    }

    /**
     * nextUpdate is in epoch milliseconds, layoutId is the layout last drawn, override is a forced
     * layout id or null, and rendered is the board built by the renderer or null.
     */
    private static final class PlayerState {
        private boolean enabled;
        private String override;
        private String layoutId;
        private long nextUpdate;
        private ScoreboardRenderer.Rendered rendered;

        private PlayerState(final boolean enabled) {
            this.enabled = enabled;
        }
    }
}
