/*
 * Keeps per-player hologram entities in step with the hologram settings and saves admin edits to
 * the modules config. tick() is throttled by the scan interval: for each online player and
 * hologram it checks visibility, creates entities for new pairs, refreshes the ones that are due,
 * and removes any render not seen in that scan. Each render belongs to one viewer, and every other
 * online player is told to hide its entities, so lines can carry per-player placeholders. Each
 * edit writes the full entry, reloads settings from config and calls reload(), which tears down
 * all renders before rebuilding them.
 */
package vrx.nexcore.module.holograms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.DurationParser;
import vrx.nexcore.module.display.PlaceholderBridge;
import vrx.nexcore.placeholder.PlaceholderManager;

public final class HologramService {
    /**
     * Matches {anim:name} tokens; the name allows letters, digits, underscore, dot and hyphen, and
     * is lowercased before lookup.
     */
    private static final Pattern ANIMATION = Pattern.compile("\\{anim:([A-Za-z0-9_.-]+)}");

    private final JavaPlugin plugin;
    private final ConfigService configs;
    private final PlaceholderBridge placeholders;
    private final HologramRendererFactory renderers;
    /**
     * Holds one entry per viewer and lowercased hologram id; an entry exists exactly while
     * entities exist for that pair.
     */
    private final Map<RenderKey, ViewerRender> active = new HashMap<>();

    private HologramSettings settings;
    /**
     * Epoch millisecond before which tick() does nothing; setting it to 0 forces the next tick to
     * scan.
     */
    private long nextScan;

    public HologramService(JavaPlugin plugin, ConfigService configs, PlaceholderManager placeholderManager,
                           HologramSettings settings) {
        this.plugin = plugin;
        this.configs = configs;
        this.settings = settings;
        this.placeholders = new PlaceholderBridge(plugin, placeholderManager,
                settings.placeholderCache());
        this.renderers = new HologramRendererFactory(plugin);
    }

    public void tick() {
        long now = System.currentTimeMillis();
        if (now < nextScan) {
            return;
        }

        // The scan interval is floored at 50 ms, so a 20 ms setting still waits 50 ms between
        // scans.
        nextScan = now + Math.max(50L, settings.scanInterval().toMillis());
        // Collects the keys that are still visible in this scan; any active key not added here
        // belongs to a player who is out of range, lacks permission or is in another world, or to
        // a deleted hologram, and is removed below.
        Set<RenderKey> wanted = new HashSet<>();
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            for (HologramDefinition hologram : settings.holograms().values()) {
                if (!visibleTo(viewer, hologram)) {
                    continue;
                }

                RenderKey key = new RenderKey(viewer.getUniqueId(),
                        hologram.id().toLowerCase(Locale.ROOT));
                wanted.add(key);
                ViewerRender render = active.get(key);
                if (render == null) {
                    create(viewer, hologram, now, key);
                    continue;
                }
                if (now >= render.nextUpdate) {
                    update(viewer, hologram, render, now);
                }
            }
        }

        // Iterates over a copy because remove() changes the active map.
        for (RenderKey key : List.copyOf(active.keySet())) {
            if (!wanted.contains(key)) {
                remove(key);
            }
        }
    }

    public void reload(HologramSettings updated) {
        // Removing every entity first means no render built from the old settings survives;
        // resetting nextScan and ticking then rebuilds the renders at once.
        shutdown();
        settings = updated;
        placeholders.reload(updated.placeholderCache());
        nextScan = 0L;
        tick();
    }

    public void shutdown() {
        for (RenderKey key : List.copyOf(active.keySet())) {
            remove(key);
        }
        active.clear();
        placeholders.clear();
    }

    public Set<String> names() {
        // Returns a sorted copy, so callers can't change the settings map through it.
        return new TreeSet<>(settings.holograms().keySet());
    }

    public Optional<HologramDefinition> get(String id) {
        return Optional.ofNullable(settings.holograms().get(id.toLowerCase(Locale.ROOT)));
    }

    public void create(String id, Location location, List<String> lines) {
        validateId(id);
        // Lookup uses the lowercased id, like entryPath, so "Spawn" collides with an existing
        // "spawn".
        if (settings.holograms().containsKey(id.toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException("A hologram with that name already exists.");
        }
        if (location.getWorld() == null) {
            throw new IllegalArgumentException("Location has no world.");
        }

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("world", location.getWorld().getName());
        data.put("x", location.getX());
        data.put("y", location.getY());
        data.put("z", location.getZ());
        // An empty line list gets one default line built from the id, so a new hologram starts
        // with at least one line.
        data.put("lines", lines.isEmpty() ? List.of("&b" + id) : List.copyOf(lines));
        data.put("permission", "");
        data.put("worlds", List.of("*"));
        data.put("update-interval", "1s");
        data.put("renderer", settings.defaultRenderer());
        // Saves first, then rebuilds settings through HologramSettings.load, so the new entry is
        // read the same way as every other entry.
        configs.setAndSave(ConfigFile.MODULES, entryPath(id), data);
        reload(HologramSettings.load(configs));
    }

    public void delete(String id) {
        require(id);
        configs.setAndSave(ConfigFile.MODULES, entryPath(id), null);
        reload(HologramSettings.load(configs));
    }

    public void move(String id, Location location) {
        HologramDefinition current = require(id);
        // The interval is written back in milliseconds, e.g. an interval of 1s is saved as
        // "1000ms".
        write(current, location, current.lines(), current.permission(), current.worlds(),
                current.updateInterval().toMillis() + "ms", current.renderer());
    }

    public void setLine(String id, int oneBasedLine, String text) {
        HologramDefinition current = require(id);
        // Bounds are one-based: with 3 lines, only 1 through 3 are accepted.
        if (oneBasedLine < 1 || oneBasedLine > current.lines().size()) {
            throw new IllegalArgumentException("Line must be between 1 and "
                    + current.lines().size() + ".");
        }

        List<String> lines = new ArrayList<>(current.lines());
        lines.set(oneBasedLine - 1, text);
        write(current, current.location(), lines, current.permission(), current.worlds(),
                current.updateInterval().toMillis() + "ms", current.renderer());
    }

    public void addLine(String id, String text) {
        HologramDefinition current = require(id);
        List<String> lines = new ArrayList<>(current.lines());
        lines.add(text);
        write(current, current.location(), lines, current.permission(), current.worlds(),
                current.updateInterval().toMillis() + "ms", current.renderer());
    }

    public void removeLine(String id, int oneBasedLine) {
        HologramDefinition current = require(id);
        // The size check runs before the index check, so a one-line hologram reports the
        // keep-one-line error for any index.
        if (current.lines().size() <= 1) {
            throw new IllegalArgumentException("A hologram must keep at least one line.");
        }
        if (oneBasedLine < 1 || oneBasedLine > current.lines().size()) {
            throw new IllegalArgumentException("Invalid line number.");
        }

        List<String> lines = new ArrayList<>(current.lines());
        lines.remove(oneBasedLine - 1);
        write(current, current.location(), lines, current.permission(), current.worlds(),
                current.updateInterval().toMillis() + "ms", current.renderer());
    }

    public void setPermission(String id, String permission) {
        HologramDefinition current = require(id);
        // "none" in any case, or "-", clears the permission and stores an empty string, which
        // visibleTo treats as no requirement.
        String value = permission.equalsIgnoreCase("none") || permission.equals("-") ? "" : permission;
        write(current, current.location(), current.lines(), value, current.worlds(),
                current.updateInterval().toMillis() + "ms", current.renderer());
    }

    public void setWorlds(String id, List<String> worlds) {
        HologramDefinition current = require(id);
        write(current, current.location(), current.lines(), current.permission(), worlds,
                current.updateInterval().toMillis() + "ms", current.renderer());
    }

    public void setInterval(String id, String duration) {
        HologramDefinition current = require(id);
        // Parses only to validate the text; the raw text is what gets saved, not the parsed value.
        DurationParser.parse(duration, "/hologram edit interval");
        write(current, current.location(), current.lines(), current.permission(), current.worlds(),
                duration, current.renderer());
    }

    private void write(HologramDefinition current, Location location, List<String> lines, String permission,
                       List<String> worlds, String interval, String renderer) {
        // Refuses the write when the location or its world is missing, so no entry is saved
        // without a world name.
        if (location == null || location.getWorld() == null) {
            throw new IllegalArgumentException("Hologram world is not loaded.");
        }

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("world", location.getWorld().getName());
        data.put("x", location.getX());
        data.put("y", location.getY());
        data.put("z", location.getZ());
        data.put("lines", List.copyOf(lines));
        data.put("permission", permission);
        data.put("worlds", List.copyOf(worlds));
        data.put("update-interval", interval);
        data.put("renderer", renderer);
        // The path is built from the existing id, so the edited entry replaces the old one at the
        // same key.
        configs.setAndSave(ConfigFile.MODULES, entryPath(current.id()), data);
        reload(HologramSettings.load(configs));
    }

    private boolean visibleTo(Player viewer, HologramDefinition hologram) {
        Location location = hologram.location();
        // The world is compared by identity, and this check runs before the permission, distance
        // and chunk checks.
        if (location == null || location.getWorld() != viewer.getWorld()) {
            return false;
        }
        if (!hologram.permission().isBlank() && !viewer.hasPermission(hologram.permission())) {
            return false;
        }
        // An empty worlds list, or one that contains "*", allows any world; otherwise names match
        // case-insensitively against the viewer's world.
        if (!hologram.worlds().isEmpty() && !hologram.worlds().contains("*")
                && hologram.worlds().stream().noneMatch(w -> w.equalsIgnoreCase(viewer.getWorld().getName()))) {
            return false;
        }

        double max = settings.visibilityDistance();
        // Squared distances avoid a square root, e.g. a visibility distance of 48 is compared
        // against 2304.
        if (viewer.getLocation().distanceSquared(location) > max * max) {
            return false;
        }

        // Shifting block coordinates right by 4 gives the 16-block chunk index; the arithmetic
        // shift floors negatives, so x=-1 maps to chunk -1.
        int chunkX = location.getBlockX() >> 4;
        int chunkZ = location.getBlockZ() >> 4;
        return location.getWorld().isChunkLoaded(chunkX, chunkZ);
    }

    private void create(Player viewer, HologramDefinition hologram, long now, RenderKey key) {
        Location base = hologram.location();
        if (base == null) {
            return;
        }

        HologramRenderer renderer = renderers.resolve(hologram.renderer());
        List<String> rendered = renderLines(viewer, hologram, now);
        List<Entity> entities = new ArrayList<>(rendered.size());

        for (int i = 0; i < rendered.size(); i++) {
            // Lines stack downward from the base by lineSpacing per index, e.g. with spacing 0.25
            // the third line (i=2) sits 0.5 blocks below.
            Location lineLocation = base.clone().subtract(0.0D, settings.lineSpacing() * i, 0.0D);
            Entity entity = renderer.createLine(lineLocation, rendered.get(i));
            // Shows each entity only to its viewer; players who join later are handled by
            // handleJoin.
            makeViewerOnly(viewer, entity);
            entities.add(entity);
        }

        // Like the scan interval, the update interval is floored at 50 ms.
        active.put(key, new ViewerRender(renderer, entities, rendered,
                now + Math.max(50L, hologram.updateInterval().toMillis())));
    }

    private void update(Player viewer, HologramDefinition hologram, ViewerRender current, long now) {
        HologramRenderer desired = renderers.resolve(hologram.renderer());
        List<String> lines = renderLines(viewer, hologram, now);
        // A change of renderer or line count can't be patched in place, so the render is removed
        // and created again.
        if (!desired.id().equals(current.renderer.id())
                || lines.size() != current.entities.size()) {
            remove(new RenderKey(viewer.getUniqueId(), hologram.id().toLowerCase(Locale.ROOT)));
            create(viewer, hologram, now,
                    new RenderKey(viewer.getUniqueId(), hologram.id().toLowerCase(Locale.ROOT)));
            return;
        }

        Location base = hologram.location();
        if (base == null) {
            return;
        }
        for (int i = 0; i < lines.size(); i++) {
            Entity entity = current.entities.get(i);
            // Pushes text only when it differs from the last rendered value, and moves an entity
            // only if it is in another world or more than 0.01 blocks away (0.0001 squared).
            if (!Objects.equals(lines.get(i), current.lines.get(i))) {
                desired.updateLine(entity, lines.get(i));
            }
            Location wanted = base.clone().subtract(0.0D, settings.lineSpacing() * i, 0.0D);
            if (entity.getWorld() != wanted.getWorld()
                    || entity.getLocation().distanceSquared(wanted) > 0.0001D) {
                desired.moveLine(entity, wanted);
            }
        }
        // Stores what was just rendered so the next update can compare against it.
        current.lines.clear();
        current.lines.addAll(lines);
        current.nextUpdate = now + Math.max(50L, hologram.updateInterval().toMillis());
    }

    private List<String> renderLines(Player viewer, HologramDefinition hologram, long now) {
        List<String> result = new ArrayList<>(hologram.lines().size());
        for (String raw : hologram.lines()) {
            // Animations are expanded first, so frames may contain {player}, {world} or other
            // placeholders, which the following steps then resolve.
            String animated = animations(raw, now);
            String direct = animated
                    .replace("{player}", viewer.getName())
                    .replace("{world}", viewer.getWorld().getName());
            result.add(placeholders.apply(viewer, direct));
        }
        return result;
    }

    private String animations(String input, long now) {
        Matcher matcher = ANIMATION.matcher(input);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            HologramAnimation animation = settings.animations()
                    .get(matcher.group(1).toLowerCase(Locale.ROOT));
            // Unknown animation names leave the token unchanged; quoteReplacement keeps "$" or "\"
            // in a frame from being read as group references.
            matcher.appendReplacement(out, Matcher.quoteReplacement(animation == null
                    ? matcher.group() : animation.frame(now)));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private void makeViewerOnly(Player viewer, Entity entity) {
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.getUniqueId().equals(viewer.getUniqueId())) {
                online.showEntity(plugin, entity);
            } else {
                online.hideEntity(plugin, entity);
            }
        }
    }

    public void handleJoin(Player joined) {
        // A joining player has not been told about the existing renders, so each entity is shown
        // if its key belongs to this player and hidden otherwise; resetting nextScan then builds
        // the joiner's own renders on the next tick.
        for (Map.Entry<RenderKey, ViewerRender> entry : active.entrySet()) {
            for (Entity entity : entry.getValue().entities) {
                if (entry.getKey().viewer.equals(joined.getUniqueId())) {
                    joined.showEntity(plugin, entity);
                } else {
                    joined.hideEntity(plugin, entity);
                }
            }
        }
        nextScan = 0L;
    }

    public void handleQuit(Player player) {
        // Iterates over a copy because remove() changes the active map, then drops the player's
        // placeholder cache.
        for (RenderKey key : List.copyOf(active.keySet())) {
            if (key.viewer.equals(player.getUniqueId())) {
                remove(key);
            }
        }
        placeholders.invalidate(player.getUniqueId());
    }

    public void invalidate(Player player) {
        placeholders.invalidate(player.getUniqueId());
        nextScan = 0L;
    }

    private void remove(RenderKey key) {
        // Taking the entry out of the map first means a second call for the same key stops at the
        // null check.
        ViewerRender render = active.remove(key);
        if (render == null) {
            return;
        }
        for (Entity entity : render.entities) {
            render.renderer.removeLine(entity);
        }
    }

    private HologramDefinition require(String id) {
        return get(id).orElseThrow(() -> new IllegalArgumentException("Unknown hologram: " + id));
    }

    private String entryPath(String id) {
        return "modules.holograms.entries." + id.toLowerCase(Locale.ROOT);
    }

    private void validateId(String id) {
        // The first character must be a letter or digit, followed by up to 31 letters, digits, "_"
        // or "-", so 32 characters in total; "-spawn" is rejected.
        if (id == null || !id.matches("[A-Za-z0-9][A-Za-z0-9_-]{0,31}")) {
            throw new IllegalArgumentException(
                    "Name must use A-Z, 0-9, _ or - and be at most 32 characters.");
        }
    }

    /**
     * Equality on the viewer UUID and lowercased id lets update() build a fresh key that finds the
     * same entry.
     */
    private record RenderKey(UUID viewer, String hologram) {
    }

    /**
     * Mutable per-viewer state: the renderer used, one entity per line, the last rendered text for
     * each line, and the time the next update is due.
     */
    private static final class ViewerRender {
        private final HologramRenderer renderer;
        private final List<Entity> entities;
        private final List<String> lines;
        private long nextUpdate;

        ViewerRender(HologramRenderer renderer, List<Entity> entities, List<String> lines, long nextUpdate) {
            this.renderer = renderer;
            this.entities = entities;
            // Copies the lines so the clear and addAll in update() never touch the caller's list.
            this.lines = new ArrayList<>(lines);
            this.nextUpdate = nextUpdate;
        }
    }
}
