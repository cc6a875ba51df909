/*
 * Server-type presets shown on the wizard's first page, each with a label, an icon material and
 * the module IDs it recommends. The recommended set marks modules as recommended or optional on
 * the module page. Applying a preset there replaces the session's selection with those IDs, but
 * only IDs that match a registered module are kept.
 */
package vrx.nexcore.setup;

import java.util.Set;

import org.bukkit.Material;

public enum SetupPreset {
    /**
     * Each ID list is built with Set.of, which throws on a duplicate entry when the enum loads and
     * has no defined iteration order. The count shown on the preset page is this set's size.
     */
    SURVIVAL("Survival", Material.GRASS_BLOCK, Set.of("homes", "warps", "teleportation", "spawn",
            "rtp", "time-weather", "economy", "banking", "kits", "ranks", "chat", "nicknames",
            "moderation", "utilities", "afk", "rules", "profiles", "daily-rewards",
            "playtime-rewards", "cooldowns", "placeholder-api", "world-manager", "admin-panel")),
    SMP("SMP", Material.OAK_LOG, Set.of("homes", "warps", "teleportation", "spawn", "rtp",
            "time-weather", "economy", "banking", "kits", "ranks", "chat", "nicknames", "moderation",
            "reports", "tickets", "staff-tools", "utilities", "afk", "broadcasts", "maintenance",
            "rules", "profiles", "analytics", "display", "presentation", "motd", "daily-rewards",
            "playtime-rewards", "cooldowns", "placeholder-api", "world-manager", "admin-panel")),
    LOBBY("Lobby", Material.NETHER_STAR, Set.of("spawn", "teleportation", "chat", "nicknames",
            "utilities", "broadcasts", "maintenance", "display", "holograms", "presentation",
            "motd", "menus", "placeholder-api", "server-selector", "admin-panel")),
    NETWORK("Network", Material.ENDER_EYE, Set.of("spawn", "teleportation", "economy", "banking",
            "chat", "nicknames", "moderation", "reports", "tickets", "staff-tools", "profiles",
            "broadcasts", "maintenance", "analytics", "display", "holograms", "presentation",
            "motd", "menus", "cooldowns", "placeholder-api", "server-selector", "admin-panel",
            "network")),
    MINIGAME("Minigame", Material.DIAMOND_SWORD, Set.of("spawn", "teleportation", "chat", "utilities",
            "broadcasts", "maintenance", "analytics", "display", "holograms", "presentation",
            "motd", "menus", "placeholder-api", "server-selector", "admin-panel"));

    private final String displayName;

    private final Material material;

    private final Set<String> recommendedModules;
    SetupPreset(String displayName, Material material, Set<String> recommendedModules) {
        this.displayName = displayName;
        this.material = material;
        // Stored as an unmodifiable copy, so callers of recommendedModules cannot alter it.
        this.recommendedModules = Set.copyOf(recommendedModules);
    }
    public String displayName() { return displayName; }
    public Material material() { return material; }
    public Set<String> recommendedModules() { return recommendedModules; }
}
