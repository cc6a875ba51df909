/*
 * Immutable result of reading migration source data, with one list per category for players,
 * homes, warps, balances, nicknames, kits and jails. It also holds a single spawn location and the
 * skipped entries.
 */
package vrx.nexcore.migration.essentials;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

public record EssentialsMigrationPlan(
        List<PlayerRecord> players,
        List<HomeRecord> homes,
        List<WarpRecord> warps,
        List<EconomyRecord> economy,
        List<NicknameRecord> nicknames,
        List<KitRecord> kits,
        List<LocationRecord> jails,
        LocationRecord spawn,
        List<String> skipped
) {
    /**
     * List.copyOf gives unmodifiable copies and throws NullPointerException on a null list or null
     * element, so every list must be non-null. Spawn is not checked and may be null.
     */
    public EssentialsMigrationPlan {
        players = List.copyOf(players);
        homes = List.copyOf(homes);
        warps = List.copyOf(warps);
        economy = List.copyOf(economy);
        nicknames = List.copyOf(nicknames);
        kits = List.copyOf(kits);
        jails = List.copyOf(jails);
        skipped = List.copyOf(skipped);
    }

    public record PlayerRecord(UUID uuid, String name, long firstSeen, long lastSeen) {}
    public record HomeRecord(UUID uuid, String name, String world, double x, double y, double z, float yaw, float pitch) {}
    public record WarpRecord(String name, String world, double x, double y, double z, float yaw, float pitch) {}
    public record EconomyRecord(UUID uuid, BigDecimal balance) {}
    public record NicknameRecord(UUID uuid, String nickname) {}
    /**
     * itemLines are the raw lines that EssentialsKitParser reads, each as a material token and an
     * optional amount.
     */
    public record KitRecord(String name, long delaySeconds, List<String> itemLines) {
        public KitRecord { itemLines = List.copyOf(itemLines); }
    }
    public record LocationRecord(String name, String world, double x, double y, double z, float yaw, float pitch) {}
}
