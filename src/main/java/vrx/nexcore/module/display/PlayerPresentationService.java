/*
 * Builds and caches, per player UUID for one second, a snapshot of what display features show
 * about a player, plus that player's prefix and suffix meta. snapshot reads the name, the display
 * name (falling back to the name), the world, the ping clamped at zero, the game mode, AFK from
 * the 'afk' placeholder and staff mode from the injected predicate. luckPermsMeta asks the
 * LuckPerms resolver first and falls back to a RankService from Bukkit's services manager only
 * when it gets Meta.EMPTY. invalidate drops both entries for a player, so the next calls rebuild
 * them.
 */
package vrx.nexcore.module.display;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import vrx.nexcore.module.display.tablist.LuckPermsTabResolver;
import vrx.nexcore.module.ranks.RankService;
import vrx.nexcore.placeholder.PlaceholderManager;

/** Short-lived cache of each player's presentation snapshot and rank meta (LuckPerms, else NexCore ranks), shared by scoreboard, tablist and nametags. */
public final class PlayerPresentationService {
    /**
     * An entry built at time t is served while now is before t + 1000 ms; after that the next call
     * rebuilds and overwrites it.
     */
    private static final long TTL_MILLIS = 1_000L;

    private final PlaceholderManager placeholders;
    private final Predicate<Player> staffMode;
    private final LuckPermsTabResolver luckPerms;
    private final Map<UUID, Cached<PlayerPresentationSnapshot>> snapshots = new ConcurrentHashMap<>();
    private final Map<UUID, Cached<LuckPermsTabResolver.Meta>> metas = new ConcurrentHashMap<>();

    public PlayerPresentationService(PlaceholderManager placeholders, Predicate<Player> staffMode, LuckPermsTabResolver luckPerms) {
        this.placeholders = Objects.requireNonNull(placeholders, "placeholders");
        this.staffMode = Objects.requireNonNull(staffMode, "staffMode");
        this.luckPerms = Objects.requireNonNull(luckPerms, "luckPerms");
    }

    public PlayerPresentationSnapshot snapshot(Player player) {
        long now = System.currentTimeMillis();
        Cached<PlayerPresentationSnapshot> cached = snapshots.get(player.getUniqueId());
        if (cached != null && cached.until() > now) return cached.value();
        // AFK counts only when the 'afk' placeholder resolves to "true" in any case; any other
        // value, null included, gives false.
        PlayerPresentationSnapshot snapshot = new PlayerPresentationSnapshot(
            player.getName(),
            player.getDisplayName() == null ? player.getName() : player.getDisplayName(),
            player.getWorld().getName(),
            Math.max(0, player.getPing()),
            player.getGameMode(),
            "true".equalsIgnoreCase(placeholders.resolve(player, "afk")),
            staffMode.test(player));
        snapshots.put(player.getUniqueId(), new Cached<>(snapshot, now + TTL_MILLIS));
        return snapshot;
    }

    public LuckPermsTabResolver.Meta luckPermsMeta(Player player) {
        long now = System.currentTimeMillis();
        Cached<LuckPermsTabResolver.Meta> cached = metas.get(player.getUniqueId());
        if (cached != null && cached.until() > now) return cached.value();
        LuckPermsTabResolver.Meta meta = luckPerms.resolve(player);
        // This is an identity check against the EMPTY constant. If no RankService is registered,
        // EMPTY itself is cached and returned.
        RankService ranks = meta == LuckPermsTabResolver.Meta.EMPTY ? Bukkit.getServicesManager().load(RankService.class) : null;
        if (ranks != null) {
            RankService.RankMeta rank = ranks.resolveForTablist(player, false);
            meta = new LuckPermsTabResolver.Meta(rank.id(), rank.prefix(), rank.suffix());
        }
        // The fallback result is cached too, so the services lookup runs at most once per player
        // per second.
        metas.put(player.getUniqueId(), new Cached<>(meta, now + TTL_MILLIS));
        return meta;
    }

    public void invalidate(Player player) {
        if (player != null) invalidate(player.getUniqueId());
    }

    public void invalidate(UUID uuid) {
        snapshots.remove(uuid);
        metas.remove(uuid);
    }

    private record Cached<T>(T value, long until) {
    }
}
