/*
 * Turns typed enchantment names into Enchantment objects, and lists and names enchantments,
 * without binding to one server API shape. Every lookup is reflective, and each helper swallows
 * reflective and linkage failures by returning null or an empty list. That lets resolve try its
 * sources in turn: the ENCHANTMENT registry, the static getByKey method, then public static fields
 * on Enchantment. values and key follow the same pattern, trying the newer API first and falling
 * back.
 */
package vrx.nexcore.platform;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;

/** Resolves enchantments across server versions through reflective lookups. */
public final class EnchantmentCompat {
    private EnchantmentCompat() {}

    /**
     * Returns null for null or blank input and whenever no source matches. The name is lower-cased
     * and spaces and hyphens become underscores, so "Feather Falling" becomes "feather_falling".
     */
    public static Enchantment resolve(String input) {
        if (input == null || input.isBlank()) return null;
        String normalized = input.trim().toLowerCase(Locale.ROOT)
                .replace(' ', '_').replace('-', '_');
        // If the minecraft namespace rejects the name, key stays null, both key-based lookups are
        // skipped, and only static-field names are tried.
        NamespacedKey key;
        try {
            key = NamespacedKey.minecraft(normalized);
        } catch (IllegalArgumentException invalid) {
            key = null;
        }

        Enchantment registry = key == null ? null : fromRegistry(key);
        if (registry != null) return registry;

        Enchantment byKey = key == null ? null : fromLegacyByKey(key);
        if (byKey != null) return byKey;

        // Maps modern names to the legacy static field names of older servers.
        String field = switch (normalized) {
            case "unbreaking" -> "DURABILITY";
            case "efficiency" -> "DIG_SPEED";
            case "fortune" -> "LOOT_BONUS_BLOCKS";
            case "looting" -> "LOOT_BONUS_MOBS";
            case "power" -> "ARROW_DAMAGE";
            case "punch" -> "ARROW_KNOCKBACK";
            case "flame" -> "ARROW_FIRE";
            case "infinity" -> "ARROW_INFINITE";
            case "respiration" -> "OXYGEN";
            case "aqua_affinity" -> "WATER_WORKER";
            case "sharpness" -> "DAMAGE_ALL";
            case "smite" -> "DAMAGE_UNDEAD";
            case "bane_of_arthropods" -> "DAMAGE_ARTHROPODS";
            case "protection" -> "PROTECTION_ENVIRONMENTAL";
            case "fire_protection" -> "PROTECTION_FIRE";
            case "feather_falling" -> "PROTECTION_FALL";
            case "blast_protection" -> "PROTECTION_EXPLOSIONS";
            case "projectile_protection" -> "PROTECTION_PROJECTILE";
            // Names without a mapping are only upper-cased, so "mending" becomes "MENDING".
            default -> normalized.toUpperCase(Locale.ROOT);
        };
        Enchantment legacyField = fromStaticField(field);
        if (legacyField != null) return legacyField;
        // For mapped names this second try uses the modern spelling as the field name, so
        // "sharpness" tries "SHARPNESS" after "DAMAGE_ALL".
        return fromStaticField(normalized.toUpperCase(Locale.ROOT));
    }


    /** Lists enchantments from the runtime registry first, with a reflective values() fallback for old servers. */
    public static List<Enchantment> values() {
        List<Enchantment> registry = registryValues();
        // An empty registry list, whether the registry field is missing or the registry is empty,
        // sends the lookup to the static values() method.
        if (!registry.isEmpty()) return registry;
        try {
            Method values = Enchantment.class.getMethod("values");
            Object raw = values.invoke(null);
            if (raw instanceof Object[] array) {
                List<Enchantment> result = new ArrayList<>();
                for (Object value : array) {
                    if (value instanceof Enchantment enchantment) result.add(enchantment);
                }
                // Entries that are not Enchantment are dropped, and the list cannot be modified.
                return List.copyOf(result);
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
        return List.of();
    }

    /** Returns the key part of the enchantment's namespaced key, or its lowercased string form as a fallback. */
    public static String key(Enchantment enchantment) {
        if (enchantment == null) return "";
        try {
            // The method is looked up on the runtime class. Any failure, including an exception
            // thrown inside getKeyOrThrow, falls through to getKey.
            Method getKeyOrThrow = enchantment.getClass().getMethod("getKeyOrThrow");
            Object raw = getKeyOrThrow.invoke(enchantment);
            if (raw instanceof NamespacedKey key) return key.getKey();
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
        try {
            org.bukkit.NamespacedKey key = enchantment.getKey();
            if (key != null) return key.getKey();
        } catch (LinkageError | RuntimeException ignored) {
        }
        // This is the last resort when neither key method yields a key, for example when getKey
        // returns null. The result is the toString text, lower-cased.
        return String.valueOf(enchantment).toLowerCase(Locale.ROOT);
    }

    /**
     * Reads Registry.ENCHANTMENT and calls get(key) on it. A missing field or method, a failed
     * call, or a result that is not an Enchantment all give null.
     */
    private static Enchantment fromRegistry(NamespacedKey key) {
        try {
            Field field = Registry.class.getField("ENCHANTMENT");
            Object registry = field.get(null);
            java.lang.reflect.Method get =
                    Registry.class.getMethod("get", NamespacedKey.class);
            Object result = get.invoke(registry, key);
            return result instanceof Enchantment enchantment ? enchantment : null;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Iterates Registry.ENCHANTMENT and keeps only Enchantment entries. A missing or non-iterable
     * field gives an empty list.
     */
    private static List<Enchantment> registryValues() {
        try {
            Field field = Registry.class.getField("ENCHANTMENT");
            Object registry = field.get(null);
            if (!(registry instanceof Iterable<?> iterable)) return List.of();
            List<Enchantment> result = new ArrayList<>();
            for (Object value : iterable) {
                if (value instanceof Enchantment enchantment) result.add(enchantment);
            }
            return Collections.unmodifiableList(result);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return List.of();
        }
    }

    /**
     * Calls the static Enchantment.getByKey when it exists. If it is absent or fails, the result
     * is null.
     */
    private static Enchantment fromLegacyByKey(NamespacedKey key) {
        try {
            var method = Enchantment.class.getMethod("getByKey", NamespacedKey.class);
            Object result = method.invoke(null, key);
            return result instanceof Enchantment enchantment ? enchantment : null;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * A missing field, or a field holding something other than an Enchantment, gives null.
     */
    private static Enchantment fromStaticField(String name) {
        try {
            Object result = Enchantment.class.getField(name).get(null);
            return result instanceof Enchantment enchantment ? enchantment : null;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }
}
