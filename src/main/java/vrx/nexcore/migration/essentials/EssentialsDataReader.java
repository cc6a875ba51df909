/*
 * Builds an EssentialsMigrationPlan by reading the YAML data files of an Essentials data folder
 * and, when given, an EssentialsSpawn folder. read() calls each reader in turn: user files, warps,
 * kits, jails, then spawn. Each reader appends to its own record list and to one shared list of
 * skip messages. Bad entries are mostly recorded in that list rather than stopping the read. Every
 * file goes through load(), which turns the parsed YAML into string-keyed maps. The location(),
 * number() and sanitize helpers then validate each value before a record is built.
 */
package vrx.nexcore.migration.essentials;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class EssentialsDataReader {
    /**
     * SafeConstructor makes SnakeYAML build only standard maps, lists and scalars, never arbitrary
     * classes named by YAML tags.
     */
    private final Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));

    /**
     * The spawn folder may be null, and then the plan's spawn is null. The skipped list gathers
     * human-readable reasons from every reader.
     */
    public EssentialsMigrationPlan read(Path essentialsFolder, Path essentialsSpawnFolder) throws IOException {
        List<EssentialsMigrationPlan.PlayerRecord> players = new ArrayList<>();
        List<EssentialsMigrationPlan.HomeRecord> homes = new ArrayList<>();
        List<EssentialsMigrationPlan.WarpRecord> warps = new ArrayList<>();
        List<EssentialsMigrationPlan.EconomyRecord> economy = new ArrayList<>();
        List<EssentialsMigrationPlan.NicknameRecord> nicknames = new ArrayList<>();
        List<EssentialsMigrationPlan.KitRecord> kits = new ArrayList<>();
        List<EssentialsMigrationPlan.LocationRecord> jails = new ArrayList<>();
        List<String> skipped = new ArrayList<>();
        // A missing userdata directory yields no players, homes, balances or nicknames.
        readUsers(essentialsFolder.resolve("userdata"), players, homes, economy, nicknames, skipped);
        readWarps(essentialsFolder, warps, skipped);
        readKits(essentialsFolder, kits, skipped);
        readJails(essentialsFolder, jails, skipped);
        EssentialsMigrationPlan.LocationRecord spawn = readSpawn(essentialsSpawnFolder, skipped);
        return new EssentialsMigrationPlan(players, homes, warps, economy, nicknames, kits, jails, spawn, skipped);
    }

    @SuppressWarnings("unchecked")
    private void readUsers(
            Path folder,
            List<EssentialsMigrationPlan.PlayerRecord> players,
            List<EssentialsMigrationPlan.HomeRecord> homes,
            List<EssentialsMigrationPlan.EconomyRecord> economy,
            List<EssentialsMigrationPlan.NicknameRecord> nicknames,
            List<String> skipped
    ) throws IOException {
        if (!Files.isDirectory(folder)) return;
        try (Stream<Path> stream = Files.list(folder)) {
            // Sorting the listed paths keeps record and skip-message order stable across runs,
            // whatever order the filesystem lists them in.
            for (Path file : stream.filter(p -> p.getFileName().toString().endsWith(".yml")).sorted().toList()) {
                try {
                    Map<String, Object> root = load(file);
                    // Tries the file name first, then the uuid and force-uuid keys, and takes the
                    // first string that parses as a UUID.
                    UUID uuid = uuidFrom(root, stripExt(file.getFileName().toString()));
                    if (uuid == null) {
                        skipped.add("userdata/" + file.getFileName() + ": invalid UUID");
                        continue;
                    }
                    String name = firstString(root, "last-account-name", "lastAccountName", "last_account_name");
                    // A missing name, or one that is not 1 to 16 letters, digits or underscores,
                    // is stored as "Unknown".
                    if (name == null || !name.matches("[A-Za-z0-9_]{1,16}")) name = "Unknown";
                    long login = longPath(root, "timestamps.login", 0L);
                    long logout = longPath(root, "timestamps.logout", login);
                    long now = System.currentTimeMillis();
                    // Example: login 1000 with no logout makes logout default to 1000, so first
                    // and last are both 1000. Login 0 with logout 5000 gives first 5000. When both
                    // are 0, the current time is used.
                    long first = login > 0L ? login : (logout > 0L ? logout : now);
                    // The max keeps last from preceding first. For example, login 2000 and logout
                    // 1000 give last 2000.
                    long last = Math.max(first, logout > 0L ? logout : first);
                    players.add(new EssentialsMigrationPlan.PlayerRecord(uuid, name, first, last));
                    Object money = root.get("money");
                    if (money != null) {
                        try {
                            // Rounds to four decimal places, so "12.34567" becomes 12.3457. A
                            // non-numeric value throws here and is caught below.
                            BigDecimal balance = new BigDecimal(String.valueOf(money)).setScale(4, RoundingMode.HALF_UP);
                            // After rounding to four places, a precision limit of 19 allows at
                            // most 15 integer digits. So 999999999999999.9999 passes, while
                            // 1000000000000000 has precision 20 and is rejected, as are negative
                            // balances.
                            if (balance.signum() < 0 || balance.precision() > 19) throw new NumberFormatException("out of range");
                            economy.add(new EssentialsMigrationPlan.EconomyRecord(uuid, balance));
                        } catch (RuntimeException ex) {
                            // Only the balance is dropped. The player record added above stays,
                            // and nickname and homes are still read.
                            skipped.add("userdata/" + file.getFileName() + ": invalid money");
                        }
                    }
                    String nick = firstString(root, "nickname", "nick");
                    if (nick != null && !nick.isBlank()) nicknames.add(new EssentialsMigrationPlan.NicknameRecord(uuid, nick));
                    Map<String, Object> homeSection = map(root.get("homes"));
                    for (var e : homeSection.entrySet()) {
                        // Each home value must be a map. location() accepts either flat keys or a
                        // nested "location" map.
                        LocationData loc = location(e.getKey(), map(e.getValue()));
                        if (loc == null) {
                            skipped.add("home " + name + "/" + e.getKey() + ": invalid location");
                            continue;
                        }
                        String homeName = sanitizeName(e.getKey(), 32);
                        // The name is checked before lowercasing, so "Base" passes and is stored
                        // as "base".
                        if (homeName != null) homeName = homeName.toLowerCase(Locale.ROOT);
                        if (homeName == null) {
                            skipped.add("home " + name + "/" + e.getKey() + ": invalid name");
                            continue;
                        }
                        homes.add(new EssentialsMigrationPlan.HomeRecord(uuid, homeName, loc.world, loc.x, loc.y, loc.z, loc.yaw, loc.pitch));
                    }
                } catch (Exception ex) {
                    skipped.add("userdata/" + file.getFileName() + ": " + safeError(ex));
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void readWarps(Path folder, List<EssentialsMigrationPlan.WarpRecord> out, List<String> skipped) throws IOException {
        Path warps = folder.resolve("warps");
        if (Files.isDirectory(warps)) {
            try (Stream<Path> stream = Files.list(warps)) {
                for (Path file : stream.filter(p -> p.getFileName().toString().endsWith(".yml")).sorted().toList()) {
                    try {
                        // The warp name comes from the file name without its extension, limited to
                        // 64 characters. The whole file is read as the location.
                        String name = sanitizeName(stripExt(file.getFileName().toString()), 64);
                        LocationData loc = location(name, load(file));
                        if (name == null || loc == null) {
                            skipped.add("warp " + file.getFileName() + ": invalid");
                            continue;
                        }
                        out.add(new EssentialsMigrationPlan.WarpRecord(name, loc.world, loc.x, loc.y, loc.z, loc.yaw, loc.pitch));
                    } catch (Exception ex) {
                        skipped.add("warp " + file.getFileName() + ": " + safeError(ex));
                    }
                }
            }
        }
        // The single-file warps.yml is read in addition to the warps directory. Its entries may
        // sit under a "warps" key or at the top level.
        Path legacy = folder.resolve("warps.yml");
        if (Files.isRegularFile(legacy)) {
            Map<String, Object> root = load(legacy);
            Map<String, Object> section = map(root.getOrDefault("warps", root));
            for (var e : section.entrySet()) {
                String name = sanitizeName(e.getKey(), 64);
                LocationData loc = location(e.getKey(), map(e.getValue()));
                // Invalid entries here are dropped without a skip message. Errors while loading
                // this file are not caught in this method, so they end read().
                if (name != null && loc != null) out.add(new EssentialsMigrationPlan.WarpRecord(name, loc.world, loc.x, loc.y, loc.z, loc.yaw, loc.pitch));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void readKits(Path folder, List<EssentialsMigrationPlan.KitRecord> out, List<String> skipped) throws IOException {
        // kits.yml and every .yml in the kits directory are merged, then sorted by full path
        // string so their order is fixed.
        List<Path> files = new ArrayList<>();
        Path main = folder.resolve("kits.yml");
        if (Files.isRegularFile(main)) files.add(main);
        Path extra = folder.resolve("kits");
        if (Files.isDirectory(extra)) {
            try (Stream<Path> stream = Files.list(extra)) {
                files.addAll(stream.filter(p -> p.getFileName().toString().endsWith(".yml")).toList());
            }
        }
        files.sort(Comparator.comparing(Path::toString));
        for (Path file : files) {
            try {
                Map<String, Object> root = load(file);
                // Each file must keep its kits under a top-level "kits" map; otherwise it
                // contributes nothing.
                Map<String, Object> section = map(root.get("kits"));
                for (var e : section.entrySet()) {
                    String name = sanitizeKitName(e.getKey());
                    Map<String, Object> kit = map(e.getValue());
                    if (name == null || kit.isEmpty()) {
                        skipped.add("kit " + e.getKey() + ": invalid definition");
                        continue;
                    }
                    // number() may return a BigDecimal, and longValue truncates, so "2.9" gives 2.
                    // A missing or unparsable delay is 0.
                    long delay = number(kit.get("delay"), 0L).longValue();
                    // Null list items are dropped and the rest are stored as text. A non-list
                    // value counts as no items.
                    List<String> items = stringList(kit.get("items"));
                    if (items.isEmpty()) {
                        skipped.add("kit " + name + ": no importable item lines");
                        continue;
                    }
                    out.add(new EssentialsMigrationPlan.KitRecord(name, delay, items));
                }
            } catch (Exception ex) {
                skipped.add("kits " + file.getFileName() + ": " + safeError(ex));
            }
        }
    }

    private void readJails(Path folder, List<EssentialsMigrationPlan.LocationRecord> out, List<String> skipped) throws IOException {
        Path file = folder.resolve("jail.yml");
        // jail.yml takes precedence. jails.yml is read only when jail.yml is absent, never both.
        if (!Files.isRegularFile(file)) file = folder.resolve("jails.yml");
        if (!Files.isRegularFile(file)) return;
        Map<String, Object> root = load(file);
        Map<String, Object> section = map(root.getOrDefault("jails", root));
        for (var e : section.entrySet()) {
            String name = sanitizeName(e.getKey(), 64);
            LocationData loc = location(e.getKey(), map(e.getValue()));
            if (name == null || loc == null) {
                skipped.add("jail " + e.getKey() + ": invalid");
                continue;
            }
            out.add(new EssentialsMigrationPlan.LocationRecord(name, loc.world, loc.x, loc.y, loc.z, loc.yaw, loc.pitch));
        }
    }

    private EssentialsMigrationPlan.LocationRecord readSpawn(Path folder, List<String> skipped) throws IOException {
        if (folder == null) return null;
        Path file = folder.resolve("spawn.yml");
        if (!Files.isRegularFile(file)) return null;
        Map<String, Object> root = load(file);
        Map<String, Object> spawns = map(root.get("spawns"));
        Object selected = spawns.get("default");
        // Without a "default" entry, the first spawn in file order is used, since normalizeMap
        // keeps insertion order.
        if (selected == null && !spawns.isEmpty()) selected = spawns.values().iterator().next();
        LocationData loc = location("default", map(selected));
        if (loc == null) {
            skipped.add("EssentialsSpawn/spawn.yml: no valid default spawn");
            return null;
        }
        // The chosen spawn is always stored under the name "global", whichever key it came from.
        return new EssentialsMigrationPlan.LocationRecord("global", loc.world, loc.x, loc.y, loc.z, loc.yaw, loc.pitch);
    }

    private Map<String, Object> load(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Object value = yaml.load(reader);
            // Empty documents and top-level lists or scalars become an empty map, so callers never
            // handle null.
            return value instanceof Map<?, ?> m ? normalizeMap(m) : Map.of();
        }
    }

    private Map<String, Object> normalizeMap(Map<?, ?> input) {
        Map<String, Object> out = new LinkedHashMap<>();
        // Keys are stringified recursively through nested maps, so numeric YAML keys become
        // strings. Maps inside lists are left as parsed.
        input.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map<?, ?> m ? normalizeMap(m) : v));
        return out;
    }

    private Map<String, Object> map(Object value) {
        // Turns any non-map value, null included, into an empty immutable map, so the loops and
        // lookups that follow simply see nothing.
        return value instanceof Map<?, ?> m ? normalizeMap(m) : Map.of();
    }

    private String firstString(Map<String, Object> root, String... keys) {
        for (String key : keys) {
            Object v = root.get(key);
            // Non-string values such as numbers are accepted in text form. The first key with a
            // non-blank value wins.
            if (v != null && !String.valueOf(v).isBlank()) return String.valueOf(v);
        }
        return null;
    }

    private UUID uuidFrom(Map<String, Object> root, String filename) {
        for (String value : List.of(filename, String.valueOf(root.getOrDefault("uuid", "")), String.valueOf(root.getOrDefault("force-uuid", "")))) {
            try { return UUID.fromString(value); } catch (IllegalArgumentException ignored) {}
        }
        return null;
    }

    private String stripExt(String name) {
        int i = name.lastIndexOf('.');
        // Requiring i > 0 leaves names that start with their only dot unchanged. For "a.b.yml"
        // only the last extension is removed, giving "a.b".
        return i > 0 ? name.substring(0, i) : name;
    }

    private String sanitizeName(String value, int max) {
        String v = value == null ? "" : value.trim();
        // Accepts trimmed names of 1 to max letters, digits, underscores or hyphens, and returns
        // null otherwise.
        return !v.isEmpty() && v.length() <= max && v.matches("[A-Za-z0-9_-]+") ? v : null;
    }

    private String sanitizeKitName(String value) {
        String v = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        // Kit names are lowercased and must start with a letter or digit, at most 32 characters in
        // total.
        return v.matches("[a-z0-9][a-z0-9_-]{0,31}") ? v : null;
    }

    private Number number(Object value, Number fallback) {
        if (value instanceof Number n) return n;
        // Strings are parsed as BigDecimal, and text that does not parse falls back. "abc" or
        // "NaN" yields the fallback.
        try { return value == null ? fallback : new BigDecimal(String.valueOf(value)); } catch (RuntimeException ex) { return fallback; }
    }

    private long longPath(Map<String, Object> root, String path, long fallback) {
        Object cur = root;
        // Walks one map level per dot-separated segment. A non-map along the way, or a missing
        // key, yields the fallback.
        for (String p : path.split("\\.")) {
            if (!(cur instanceof Map<?, ?> m)) return fallback;
            cur = m.get(p);
        }
        return number(cur, fallback).longValue();
    }

    private List<String> stringList(Object value) {
        if (value instanceof List<?> list) return list.stream().filter(v -> v != null).map(String::valueOf).toList();
        return List.of();
    }

    private LocationData location(String name, Map<String, Object> data) {
        if (data.isEmpty()) return null;
        Object nested = data.get("location");
        // When a nested "location" map exists, world and coordinates are read only from it,
        // ignoring sibling keys.
        if (nested instanceof Map<?, ?> m) data = normalizeMap(m);
        String world = firstString(data, "world", "world-name", "worldName");
        // Rejects a missing world or one longer than 128 characters.
        if (world == null || world.isBlank() || world.length() > 128) return null;
        try {
            double x = number(data.get("x"), Double.NaN).doubleValue();
            double y = number(data.get("y"), Double.NaN).doubleValue();
            double z = number(data.get("z"), Double.NaN).doubleValue();
            // Missing coordinates default to NaN and so are rejected here. So are values too large
            // for a double, such as 1e400, which convert to infinity.
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return null;
            // Yaw and pitch are optional and default to 0.
            float yaw = number(data.get("yaw"), 0F).floatValue();
            float pitch = number(data.get("pitch"), 0F).floatValue();
            return new LocationData(world, x, y, z, yaw, pitch);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private String safeError(Exception ex) {
        String m = ex.getMessage();
        // Line breaks are replaced so each skip message stays on one line. A blank message falls
        // back to the exception's simple class name.
        return m == null || m.isBlank() ? ex.getClass().getSimpleName() : m.replace('\n', ' ').replace('\r', ' ');
    }

    /**
     * Holds one validated position, used only within this reader before it is copied into the
     * plan's own record types.
     */
    private record LocationData(String world, double x, double y, double z, float yaw, float pitch) {}
}
