package vrx.nexcore.module.warps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.bukkit.Material;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.ConfigView;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.WarpDto;

/**
 * Provides asynchronous warp persistence, stable ordering, and configuration sanitization.
 */
public final class WarpService {
    private static final Pattern NAME = Pattern.compile("^[A-Za-z0-9_-]{1,32}$");

    private final DatabaseManager database;
    private final ConfigService configs;
    private volatile List<WarpDto> tabCache = List.of();

    /**
     * Creates a warp service.
     *
     * @param database database manager
     * @param configs configuration facade
     */
    public WarpService(DatabaseManager database, ConfigService configs) {
        this.database = database;
        this.configs = configs;
    }

    /**
     * Validates a warp name.
     *
     * @param name requested name
     * @return {@code true} when accepted
     */
    public boolean validName(String name) {
        return name != null && NAME.matcher(name).matches();
    }

    /**
     * Loads all warps and refreshes the tab cache with the ordered result.
     *
     * @return ordered warps
     */
    public CompletableFuture<List<WarpDto>> findAll() {
        return database.warps().findAll().thenApply(found -> {
            List<WarpDto> ordered = order(found);
            this.tabCache = ordered;
            return ordered;
        });
    }

    /**
     * Returns the current tab cache.
     *
     * @return immutable cached warp list
     */
    public List<WarpDto> cachedWarps() {
        return tabCache;
    }

    /**
     * Refreshes the tab cache in the background.
     */
    public void refreshCache() {
        findAll().exceptionally(error -> List.of());
    }

    /**
     * Finds a warp by name.
     *
     * @param name requested name
     * @return optional warp
     */
    public CompletableFuture<Optional<WarpDto>> find(String name) {
        return database.warps().findByName(name);
    }

    /**
     * Deletes a warp and refreshes the tab cache on success.
     *
     * @param name warp name
     * @return deletion future
     */
    public CompletableFuture<Boolean> delete(String name) {
        return database.warps().delete(name).thenApply(deleted -> {
            if (deleted) {
                refreshCache();
            }
            return deleted;
        });
    }

    /**
     * Creates or relocates a warp while preserving metadata when it already exists.
     *
     * @param name warp name
     * @param snapshot location snapshot
     * @return saved warp
     */
    public CompletableFuture<WarpDto> setLocation(String name, Location snapshot) {
        if (snapshot.getWorld() == null) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Warp location has no world."));
        }
        String normalized = name.toLowerCase(Locale.ROOT);
        String world = snapshot.getWorld().getName();
        double x = snapshot.getX();
        double y = snapshot.getY();
        double z = snapshot.getZ();
        float yaw = snapshot.getYaw();
        float pitch = snapshot.getPitch();
        return find(normalized).thenCompose(existing -> {
            WarpDto current = existing.orElseGet(() -> new WarpDto(
                    normalized, world, x, y, z, yaw, pitch,
                    defaultCategory(), defaultIcon(), "", false, BigDecimal.ZERO,
                    defaultOrder(), System.currentTimeMillis()));
            WarpDto updated = new WarpDto(
                    current.name(), world, x, y, z, yaw, pitch,
                    current.category(), current.icon(), current.description(),
                    current.protectedWarp(), current.cost(), current.sortOrder(),
                    System.currentTimeMillis());
            return database.warps().save(updated).thenApply(ignored -> {
                refreshCache();
                return updated;
            });
        });
    }

    /**
     * Persists editor metadata after sanitizing user-controlled values.
     *
     * @param warp replacement metadata
     * @return saved warp
     */
    public CompletableFuture<WarpDto> update(WarpDto warp) {
        WarpDto updated = new WarpDto(
                warp.name().toLowerCase(Locale.ROOT),
                warp.world(), warp.x(), warp.y(), warp.z(), warp.yaw(), warp.pitch(),
                sanitizeCategory(warp.category()), sanitizeIcon(warp.icon()),
                trimDescription(warp.description()), warp.protectedWarp(),
                normalizeCost(warp.cost()), warp.sortOrder(), System.currentTimeMillis());
        return database.warps().save(updated).thenApply(ignored -> {
            refreshCache();
            return updated;
        });
    }

    /**
     * Returns warps ordered according to the configured strategy.
     *
     * @param source unordered source
     * @return ordered immutable list
     */
    public List<WarpDto> order(List<WarpDto> source) {
        List<WarpDto> result = new ArrayList<>(source);
        String mode = configs.view(ConfigFile.MODULES).getString("modules.warps.ordering", "sort-order").toLowerCase(Locale.ROOT);
        Comparator<WarpDto> comparator;
        switch (mode) {
            case "name" -> comparator = Comparator.comparing(WarpDto::name, String.CASE_INSENSITIVE_ORDER);
            case "category" -> comparator = Comparator.comparing(WarpDto::category, String.CASE_INSENSITIVE_ORDER)
                    .thenComparingInt(WarpDto::sortOrder)
                    .thenComparing(WarpDto::name, String.CASE_INSENSITIVE_ORDER);
            case "updated" -> comparator = Comparator.comparingLong(WarpDto::updatedAt)
                    .reversed()
                    .thenComparing(WarpDto::name, String.CASE_INSENSITIVE_ORDER);
            default -> comparator = Comparator.comparingInt(WarpDto::sortOrder)
                    .thenComparing(WarpDto::name, String.CASE_INSENSITIVE_ORDER);
        }
        result.sort(comparator);
        return List.copyOf(result);
    }

    /**
     * Returns configured categories, preserving order and rejecting duplicates.
     *
     * @return immutable category list
     */
    public List<String> configuredCategories() {
        ConfigView view = configs.view(ConfigFile.GUI);
        if (!view.contains("gui.warps.categories")) {
            return List.of("general");
        }
        List<String> values = view.getStringList("gui.warps.categories")
                .stream()
                .map(this::sanitizeCategory)
                .distinct()
                .toList();
        return values.isEmpty() ? List.of("general") : values;
    }

    /**
     * Returns valid configured editor icons.
     *
     * @return immutable icon list
     */
    public List<String> configuredIcons() {
        ConfigView view = configs.view(ConfigFile.GUI);
        if (!view.contains("gui.warps.editable-icons")) {
            return List.of("ENDER_PEARL");
        }
        List<String> result = view.getStringList("gui.warps.editable-icons")
                .stream()
                .map(value -> value.toUpperCase(Locale.ROOT))
                .filter(value -> Material.matchMaterial(value) != null)
                .distinct()
                .toList();
        return result.isEmpty() ? List.of("ENDER_PEARL") : result;
    }

    /**
     * Returns the default category for newly captured warps.
     *
     * @return sanitized category
     */
    public String defaultCategory() {
        return sanitizeCategory(configs.view(ConfigFile.MODULES).getString("modules.warps.default-category", "general"));
    }

    /**
     * Returns the default icon for newly captured warps.
     *
     * @return valid Material name
     */
    public String defaultIcon() {
        return sanitizeIcon(configs.view(ConfigFile.GUI).getString("gui.warps.default-icon", "ENDER_PEARL"));
    }

    /**
     * Returns the configured default sort order.
     *
     * @return bounded sort order
     */
    public int defaultOrder() {
        return configs.view(ConfigFile.MODULES).getInt("modules.warps.default-order", -100000, 100000);
    }

    /**
     * Sanitizes category text into a compact identifier.
     *
     * @param value raw category
     * @return non-empty lowercase category
     */
    public String sanitizeCategory(String value) {
        return value == null || value.isBlank()
                ? "general"
                : value.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "-");
    }

    /**
     * Returns a valid Material name or the default icon.
     *
     * @param value requested icon
     * @return upper-case Material name
     */
    public String sanitizeIcon(String value) {
        return Material.matchMaterial(value == null ? "" : value) == null
                ? "ENDER_PEARL"
                : value.toUpperCase(Locale.ROOT);
    }

    /**
     * Bounds description length.
     *
     * @param value raw description
     * @return trimmed, bounded description
     */
    public String trimDescription(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        return trimmed.length() <= 256 ? trimmed : trimmed.substring(0, 256);
    }

    /**
     * Normalizes warp cost to a non-negative two-decimal value.
     *
     * @param value requested cost
     * @return safe cost
     */
    public BigDecimal normalizeCost(BigDecimal value) {
        return (value == null ? BigDecimal.ZERO : value.max(BigDecimal.ZERO)).setScale(2, RoundingMode.HALF_UP);
    }
}
