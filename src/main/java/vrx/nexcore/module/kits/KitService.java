/*
 * Stores, lists, deletes and hands out kits, with every database call returning a future. Work
 * that touches a player is passed back through database.onMainThread before messages or inventory
 * changes. A cached set of kit names is replaced after a full listing, a create, a save or a
 * successful delete, so readers may see a slightly stale snapshot. Claims go through tryClaim,
 * which reports success, cooldown, one-time use or conflict, and giveItems decodes the stored
 * bytes and drops whatever does not fit in the inventory.
 */
package vrx.nexcore.module.kits;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.KitDto;
import vrx.nexcore.database.repository.KitRepository;
import vrx.nexcore.service.MessageService;

public final class KitService {
    private final JavaPlugin plugin;
    private final DatabaseManager database;
    private final MessageService messages;
    /**
     * Volatile so a reload from one thread is seen by create on another; each create reads the
     * settings current at call time.
     */
    private volatile KitSettings settings;
    /**
     * Swapped whole for a new unmodifiable set, never changed in place; it stays empty until the
     * first name load finishes.
     */
    private volatile Set<String> knownNames = Set.of();

    public KitService(JavaPlugin plugin, DatabaseManager database, MessageService messages, KitSettings settings) {
        this.plugin = plugin;
        this.database = database;
        this.messages = messages;
        this.settings = settings;
        // Starts an async load, so knownNames is empty right after construction.
        refreshNames();
    }

    public void reload(KitSettings settings) {
        this.settings = settings;
    }

    public KitSettings settings() {
        return settings;
    }

    public CompletableFuture<List<KitDto>> all() {
        return database.kits().findAll().thenApply(kits -> {
            // Listing all kits also refreshes the cached names as a side effect.
            knownNames = kits.stream().map(KitDto::name).collect(Collectors.toUnmodifiableSet());
            return kits;
        });
    }

    public Set<String> knownNames() {
        return knownNames;
    }

    /**
     * Fire-and-forget: a failed load is swallowed by exceptionally, and the previous set stays in
     * place.
     */
    public void refreshNames() {
        database.kits().findAll()
                .thenAccept(kits -> knownNames = kits.stream().map(KitDto::name).collect(Collectors.toUnmodifiableSet()))
                .exceptionally(error -> null);
    }

    public CompletableFuture<Optional<KitDto>> find(String name) {
        return database.kits().findByName(name);
    }

    public CompletableFuture<Void> create(String name, ItemStack[] items) {
        long now = System.currentTimeMillis();
        String normalized = KitRepository.normalize(name);
        byte[] data = ItemStackCodec.encode(items);
        // Created and updated times are both set to the same now.
        KitDto kit = new KitDto(normalized, data, settings.defaultIcon(), settings.defaultCooldown().toMillis(),
                false, false, settings.permissionRequiredByDefault(), now, now);
        // The returned future completes once the refresh has started, not once the new names are
        // loaded.
        return database.kits().save(kit).thenRun(this::refreshNames);
    }

    public CompletableFuture<Void> save(KitDto kit) {
        return database.kits().save(kit).thenRun(this::refreshNames);
    }

    public CompletableFuture<Boolean> resetClaim(UUID playerUuid, String kitName) {
        return database.kits().resetClaim(playerUuid, kitName);
    }

    public CompletableFuture<Integer> resetClaims(UUID playerUuid) {
        return database.kits().resetClaims(playerUuid);
    }

    public CompletableFuture<Boolean> delete(String name) {
        return database.kits().delete(name).thenApply(deleted -> {
            if (deleted) {
                refreshNames();
            }
            return deleted;
        });
    }

    public boolean canUse(Player player, KitDto kit) {
        // Access is granted when the kit needs no permission, or the player has the per-kit node
        // built from the kit name, or the admin node.
        return !kit.permissionRequired()
                || player.hasPermission("nexcore.kit." + kit.name())
                || player.hasPermission("nexcore.kits.admin");
    }

    public void claim(Player player, KitDto kit, boolean bypassCooldown) {
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        // The timestamp is taken on the calling thread, while the repository decides cooldown,
        // one-time and conflict outcomes.
        database.kits().tryClaim(uuid, kit.name(), now, kit.cooldownMillis(), kit.oneTime(), bypassCooldown)
                .whenComplete((result, error) -> database.onMainThread(() -> {
                    // The online check comes before the error check, so nothing is sent to a
                    // player who has left.
                    if (!player.isOnline()) {
                        // A claim whose player left meanwhile is taken back, so it can be claimed again after a rejoin.
                        if (error == null && result.status() == KitRepository.ClaimResult.Status.SUCCESS) {
                            // previousClaimedAt is passed so the repository can restore the
                            // earlier claim time; the unclaim future is not awaited.
                            database.kits().unclaim(uuid, kit.name(), result.previousClaimedAt());
                        }
                        return;
                    }
                    // On failure result is null, so the error must be handled before
                    // result.status() is read.
                    if (error != null) {
                        messages.send(player, "kits.database-error");
                        return;
                    }
                    switch (result.status()) {
                        case COOLDOWN -> messages.send(player, "kits.cooldown",
                                Map.of("time", formatDuration(result.remainingMillis())));
                        case ONE_TIME -> messages.send(player, "kits.one-time-used");
                        case CONFLICT -> messages.send(player, "kits.try-again");
                        case SUCCESS -> giveItems(player, kit, true);
                    }
                }));
    }

    /**
     * Records no claim and sends no "received" message.
     */
    public void giveWithoutClaim(Player player, KitDto kit) {
        giveItems(player, kit, false);
    }

    private void giveItems(Player player, KitDto kit, boolean announce) {
        ItemStack[] items;
        try {
            items = ItemStackCodec.decode(kit.items());
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Could not deserialize kit '" + kit.name() + "': " + exception.getMessage());
            messages.send(player, "kits.invalid-items");
            return;
        }
        List<ItemStack> toAdd = new ArrayList<>();
        for (ItemStack item : items) {
            // Null, air and empty stacks are skipped, and copies are handed to the inventory.
            if (item != null && item.getType() != Material.AIR && item.getAmount() > 0) {
                toAdd.add(item.clone());
            }
        }
        // addItem returns the stacks that did not fit; these are dropped at the player's feet.
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(toAdd.toArray(ItemStack[]::new));
        for (ItemStack item : leftovers.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), item);
        }
        if (announce) {
            messages.send(player, "kits.received", Map.of("kit", kit.name()));
        }
    }

    public void handleFirstJoin(Player player) {
        UUID uuid = player.getUniqueId();
        database.kits().findFirstJoin().whenComplete((kits, error) -> database.onMainThread(() -> {
            if (error != null || !player.isOnline() || !player.getUniqueId().equals(uuid)) {
                return;
            }
            for (KitDto kit : kits) {
                if (!canUse(player, kit)) {
                    continue;
                }
                // Cooldown is bypassed, but the one-time flag still goes to the repository; each
                // kit is claimed independently and silently.
                database.kits()
                        .tryClaim(uuid, kit.name(), System.currentTimeMillis(), kit.cooldownMillis(), kit.oneTime(), true)
                        .whenComplete((claim, claimError) -> database.onMainThread(() -> {
                            if (claimError == null
                                    && claim.status() == KitRepository.ClaimResult.Status.SUCCESS
                                    && player.isOnline()) {
                                giveItems(player, kit, false);
                            }
                        }));
            }
        }));
    }

    /**
     * Shows the two largest nonzero units after clamping negatives to zero, for example 90061000
     * ms gives "1d 1h" and 125000 ms gives "2m 5s".
     */
    public static String formatDuration(long millis) {
        Duration d = Duration.ofMillis(Math.max(0, millis));
        long seconds = d.toSeconds();
        long days = seconds / 86400;
        seconds %= 86400;
        long hours = seconds / 3600;
        seconds %= 3600;
        long minutes = seconds / 60;
        seconds %= 60;
        if (days > 0) {
            return days + "d " + hours + "h";
        }
        if (hours > 0) {
            return hours + "h " + minutes + "m";
        }
        if (minutes > 0) {
            return minutes + "m " + seconds + "s";
        }
        // Anything under one second, including zero, is shown as "1s".
        return Math.max(1, seconds) + "s";
    }
}
