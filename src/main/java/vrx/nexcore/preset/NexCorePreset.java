/*
 * Defines the fixed set of server presets that a preset service applies to the modules config.
 * Each constant pairs a lookup id and a display name with the module ids it recommends enabling.
 * It also carries config values that are written only when their keys are absent. `byId` resolves
 * user input to a constant, and the accessors expose the immutable collections built in the
 * constructor.
 */
package vrx.nexcore.preset;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Built-in server presets: recommended modules plus defaults that are only written when missing. */
public enum NexCorePreset {
    /**
     * The default values mix types (Integer limits and radii, String balances such as "100.00",
     * Boolean flags), so the map is typed Object and each value is written to config as given.
     */
    SURVIVAL("survival", "Survival", Set.of("homes", "warps", "teleportation", "spawn", "rtp", "time-weather", "economy", "banking", "kits", "ranks", "chat", "nicknames", "moderation", "utilities", "afk", "rules", "profiles", "daily-rewards", "playtime-rewards", "cooldowns", "placeholder-api", "world-manager", "admin-panel"), Map.of("modules.homes.default-limit", 3, "modules.rtp.min-radius", 500, "modules.rtp.max-radius", 5000, "modules.economy.starting-balance", "100.00")),
    SMP("smp", "SMP", Set.of("homes", "warps", "teleportation", "spawn", "rtp", "time-weather", "economy", "banking", "kits", "ranks", "chat", "nicknames", "moderation", "reports", "tickets", "staff-tools", "utilities", "afk", "broadcasts", "maintenance", "rules", "profiles", "analytics", "display", "presentation", "motd", "daily-rewards", "playtime-rewards", "cooldowns", "placeholder-api", "world-manager", "admin-panel"), Map.of("modules.homes.default-limit", 5, "modules.rtp.min-radius", 750, "modules.rtp.max-radius", 7500, "modules.economy.starting-balance", "250.00")),
    ECONOMY("economy", "Economy", Set.of("homes", "warps", "teleportation", "spawn", "rtp", "economy", "banking", "kits", "ranks", "chat", "profiles", "daily-rewards", "playtime-rewards", "cooldowns", "placeholder-api", "admin-panel"), Map.of("modules.economy.starting-balance", "500.00", "modules.economy.tax.enabled", false, "modules.banking.interest.enabled", false)),
    /**
     * An empty defaults map means applying this preset only changes module enabled flags.
     */
    LOBBY("lobby", "Lobby", Set.of("spawn", "teleportation", "chat", "nicknames", "utilities", "broadcasts", "maintenance", "display", "holograms", "presentation", "motd", "menus", "placeholder-api", "server-selector", "admin-panel"), Map.of()),
    NETWORK("network", "Network", Set.of("spawn", "teleportation", "economy", "banking", "chat", "nicknames", "moderation", "reports", "tickets", "staff-tools", "profiles", "broadcasts", "maintenance", "analytics", "display", "holograms", "presentation", "motd", "menus", "cooldowns", "placeholder-api", "server-selector", "admin-panel", "network"), Map.of()),
    MINIMAL("minimal", "Minimal Core", Set.of("homes", "warps", "teleportation", "spawn", "utilities", "placeholder-api", "admin-panel"), Map.of("modules.homes.default-limit", 3));

    private final String id;
    private final String displayName;
    private final Set<String> modules;
    /**
     * Keys are full dotted paths in the modules config, such as "modules.rtp.min-radius".
     */
    private final Map<String, Object> missingOnlyDefaults;

    NexCorePreset(String id, String displayName, Set<String> modules, Map<String, Object> missingOnlyDefaults) {
        this.id = id;
        this.displayName = displayName;
        // Both collections are stored as immutable copies, so the accessors can hand them out
        // directly; `Set.copyOf` and `Map.copyOf` reject null elements, keys and values.
        this.modules = Set.copyOf(modules);
        this.missingOnlyDefaults = Map.copyOf(new LinkedHashMap<>(missingOnlyDefaults));
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public Set<String> modules() {
        return modules;
    }

    public Map<String, Object> missingOnlyDefaults() {
        return missingOnlyDefaults;
    }

    /**
     * Matches ids ignoring case, so "SMP" and "Smp" both resolve to SMP; returns null for null or
     * unknown input rather than throwing.
     */
    public static NexCorePreset byId(String id) {
        if (id == null) {
            return null;
        }
        for (NexCorePreset preset : values()) {
            if (preset.id.equalsIgnoreCase(id)) {
                return preset;
            }
        }
        return null;
    }
}
