/*
 * Turns the server's reported version into a dotted number and checks it against MINIMUM and
 * MAXIMUM_VERIFIED. minecraftVersion tries getBukkitVersion, then an (MC: ...) segment of
 * getVersion, then getVersion itself. verify parses that result again and logs one message. Only a
 * version below MINIMUM makes verify return false, so unparseable or newer versions still let
 * startup continue.
 */
package vrx.nexcore.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;

/** Detects the running Minecraft version and checks it against NexCore's verified range. */
public final class ServerVersionCompatibility {
    public static final String MINIMUM = "1.20";
    public static final String MAXIMUM_VERIFIED = "26.2";
    public static final String LATEST_VERIFIED = "26.2";

    private ServerVersionCompatibility() {
    }

    public static String minecraftVersion(Server server) {
        if (server == null) return "unknown";
        String bukkitVersion = server.getBukkitVersion();
        Version parsed = Version.parse(bukkitVersion);
        if (parsed != null) return parsed.toString();
        String implementationVersion = server.getVersion();
        if (implementationVersion != null) {
            // Looks for text like '(MC: 1.20.4)': start skips the four characters of '(MC:' and
            // trim drops the space; the candidate is returned as written, not in normalized form.
            int marker = implementationVersion.indexOf("(MC:");
            if (marker >= 0) {
                int start = marker + 4;
                int end = implementationVersion.indexOf(')', start);
                if (end > start) {
                    String candidate = implementationVersion.substring(start, end).trim();
                    if (Version.parse(candidate) != null) return candidate;
                }
            }
            // As a last resort, parses the leading digits of the whole implementation string.
            Version fallback = Version.parse(implementationVersion);
            if (fallback != null) return fallback.toString();
        }
        return "unknown";
    }

    public static boolean verify(JavaPlugin plugin) {
        Server server = plugin.getServer();
        String raw = minecraftVersion(server);
        Version version = Version.parse(raw);
        if (version == null) {
            plugin.getLogger().warning("Could not parse Minecraft version '" + raw
                    + "'. NexCore will continue in compatibility mode.");
            return true;
        }
        Version minimum = Version.parse(MINIMUM);
        Version maximumVerified = Version.parse(MAXIMUM_VERIFIED);
        // Comparison pads missing parts with zeros, so 1.20 equals 1.20.0 and 26.2.1 counts as
        // newer than 26.2.
        if (version.compareTo(minimum) < 0) {
            plugin.getLogger().severe("Unsupported Minecraft version " + raw
                    + ". NexCore supports Minecraft " + MINIMUM + " through " + MAXIMUM_VERIFIED + ".");
            return false;
        }
        if (version.compareTo(maximumVerified) > 0) {
            plugin.getLogger().warning("Minecraft version " + raw + " is newer than NexCore's verified range "
                    + MINIMUM + " through " + MAXIMUM_VERIFIED + ". NexCore will continue in compatibility mode.");
            return true;
        }
        plugin.getLogger().info("Minecraft compatibility: " + raw + " supported (verified range "
                + MINIMUM + " through " + MAXIMUM_VERIFIED + ").");
        return true;
    }

    record Version(List<Integer> parts) implements Comparable<Version> {
        static Version parse(String value) {
            if (value == null || value.isBlank()) return null;
            // Only text before the first '-', '+' or space counts, and parsing stops at the first
            // non-numeric dot part. '1.20.4-R0.1-SNAPSHOT' gives 1.20.4 and '1.21.x' gives 1.21;
            // no leading number gives null.
            String core = value.trim().split("[-+ ]", 2)[0];
            String[] tokens = core.split("\\.");
            List<Integer> parts = new ArrayList<>();
            for (String token : tokens) {
                if (!token.matches("\\d+")) break;
                parts.add(Integer.parseInt(token));
            }
            return parts.isEmpty() ? null : new Version(List.copyOf(parts));
        }

        @Override
        public String toString() {
            return parts.stream().map(String::valueOf).collect(Collectors.joining("."));
        }

        @Override
        public int compareTo(Version other) {
            // Compares part by part up to the longer length, treating absent parts as 0.
            int size = Math.max(parts.size(), other.parts.size());
            for (int i = 0; i < size; i++) {
                int left = i < parts.size() ? parts.get(i) : 0;
                int right = i < other.parts.size() ? other.parts.get(i) : 0;
                int compared = Integer.compare(left, right);
                if (compared != 0) return compared;
            }
            return 0;
        }
    }
}
