/*
 * Reads and writes world game rules through Rule descriptors whose GameRule constant is found by
 * reflection at call time, so one build works where constant names differ. set and get both call
 * resolve, which tries the descriptor's field aliases, then a lookup by name, then a scan of all
 * rules. It runs on every call and keeps no cache. When a rule cannot be found or the world call
 * throws, the caller gets false or its fallback. A warning is logged once per key in a concurrent
 * set owned by this instance.
 */
package vrx.nexcore.platform;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameRule;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Compatibility wrapper for world GameRules.
 *
 * <p>GameRule constants carry different field names across server versions. This helper
 * resolves them reflectively and warns only once per unsupported rule or failure kind.</p>
 */
public final class GameRuleCompat {
    /**
     * Each descriptor gives an id for warning dedup, the camelCase rule name for name lookups, and
     * field names tried in order on GameRule.
     */
    public static final Rule<Boolean> MOB_SPAWNING = Rule.bool(
            "mob-spawning", "doMobSpawning", "SPAWN_MOBS", "DO_MOB_SPAWNING");
    public static final Rule<Boolean> WEATHER_CYCLE = Rule.bool(
            "weather-cycle", "doWeatherCycle", "ADVANCE_WEATHER", "DO_WEATHER_CYCLE");
    public static final Rule<Boolean> DAYLIGHT_CYCLE = Rule.bool(
            "daylight-cycle", "doDaylightCycle", "ADVANCE_TIME", "DO_DAYLIGHT_CYCLE");

    private final JavaPlugin plugin;
    /**
     * Holds rule ids from warnUnsupported and operation:id:exception keys from warnFailure, so
     * each distinct message is logged at most once for this instance.
     */
    private final Set<String> warnedUnsupported = ConcurrentHashMap.newKeySet();

    public GameRuleCompat(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns false when no constant resolves or the world call throws; otherwise returns what
     * World.setGameRule reports.
     */
    public <T> boolean set(World world, Rule<T> rule, T value) {
        GameRule<T> resolved = resolve(rule);
        if (resolved == null) {
            warnUnsupported(rule);
            return false;
        }
        try {
            return world.setGameRule(resolved, value);
        } catch (LinkageError | RuntimeException ex) {
            warnFailure("write", world, rule, ex);
            return false;
        }
    }

    /**
     * Returns fallback when the rule is unsupported, the read throws, or the world returns null.
     */
    public <T> T get(World world, Rule<T> rule, T fallback) {
        GameRule<T> resolved = resolve(rule);
        if (resolved == null) {
            warnUnsupported(rule);
            return fallback;
        }
        try {
            T value = world.getGameRuleValue(resolved);
            return value == null ? fallback : value;
        } catch (LinkageError | RuntimeException ex) {
            warnFailure("read", world, rule, ex);
            return fallback;
        }
    }

    /**
     * Stage one counts only public static fields whose value is a GameRule; a missing name throws
     * NoSuchFieldException and the next alias is tried.
     */
    @SuppressWarnings("unchecked")
    private <T> GameRule<T> resolve(Rule<T> rule) {
        for (String fieldName : rule.fieldAliases()) {
            try {
                Field field = GameRule.class.getField(fieldName);
                if (!Modifier.isStatic(field.getModifiers())) continue;
                Object value = field.get(null);
                if (value instanceof GameRule<?> gameRule) {
                    return (GameRule<T>) gameRule;
                }
            } catch (ReflectiveOperationException | LinkageError ignored) {
                // Try the next known field name; unknown names are the expected cross-version case.
            }
        }

        // Stage two runs only if no alias matched, passing the camelCase name to a static
        // getByName if GameRule has one.
        try {
            Method getByName = GameRule.class.getMethod("getByName", String.class);
            Object value = getByName.invoke(null, rule.minecraftName());
            if (value instanceof GameRule<?> gameRule) {
                return (GameRule<T>) gameRule;
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // Fall through to a scan of all known rules.
        }

        // Stage three calls a static values() if present and returns the first element that
        // matches accepts; null means all three stages failed.
        try {
            Method values = GameRule.class.getMethod("values");
            Object raw = values.invoke(null);
            if (raw instanceof Object[] rules) {
                for (Object candidate : rules) {
                    if (candidate instanceof GameRule<?> gameRule && matches(gameRule, rule)) {
                        return (GameRule<T>) gameRule;
                    }
                }
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // The caller reports the rule as unsupported.
        }
        return null;
    }

    /**
     * Compares a rule against the descriptor's name and aliases, ignoring case, first via
     * toString, then getName(), then the key part of getKey(). The last check also accepts the
     * snake_case form of the name, e.g. doMobSpawning becomes do_mob_spawning.
     */
    private boolean matches(GameRule<?> gameRule, Rule<?> rule) {
        Set<String> candidates = new LinkedHashSet<>();
        candidates.add(rule.minecraftName());
        candidates.add(rule.minecraftName().toLowerCase(Locale.ROOT));
        for (String alias : rule.fieldAliases()) {
            candidates.add(alias);
            candidates.add(alias.toLowerCase(Locale.ROOT));
        }

        String text = String.valueOf(gameRule);
        if (containsIgnoreCase(candidates, text)) return true;

        try {
            Method getName = gameRule.getClass().getMethod("getName");
            Object name = getName.invoke(gameRule);
            if (name != null && containsIgnoreCase(candidates, String.valueOf(name))) return true;
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }

        try {
            Method getKey = gameRule.getClass().getMethod("getKey");
            Object key = getKey.invoke(gameRule);
            if (key instanceof NamespacedKey namespacedKey) {
                String keyPart = namespacedKey.getKey();
                return containsIgnoreCase(candidates, keyPart)
                        || keyPart.equalsIgnoreCase(toSnakeCase(rule.minecraftName()));
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
        return false;
    }

    private static boolean containsIgnoreCase(Set<String> values, String candidate) {
        for (String value : values) {
            if (value.equalsIgnoreCase(candidate)) return true;
        }
        return false;
    }

    private static String toSnakeCase(String camelCase) {
        // Inserts an underscore between a lowercase letter or digit and the capital after it, then
        // lowercases: doDaylightCycle gives do_daylight_cycle.
        return camelCase.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
    }

    private void warnUnsupported(Rule<?> rule) {
        if (!warnedUnsupported.add(rule.id())) return;
        plugin.getLogger().warning("GameRule '" + rule.minecraftName()
                + "' is not available on this server runtime; NexCore will skip it.");
    }

    private void warnFailure(String operation, World world, Rule<?> rule, Throwable error) {
        // Example key: write:mob-spawning:java.lang.IllegalStateException, so another exception
        // class or operation is logged again.
        String key = operation + ':' + rule.id() + ':' + error.getClass().getName();
        if (!warnedUnsupported.add(key)) return;
        plugin.getLogger().warning("Could not " + operation + " GameRule '" + rule.minecraftName()
                + "' for world '" + world.getName() + "' (" + error.getClass().getSimpleName()
                + "): " + error.getMessage());
    }

    /**
     * Copies the alias array on construction and on each read, so changing the caller's array or a
     * returned one cannot alter the lookup order.
     */
    public record Rule<T>(String id, String minecraftName, Class<T> type, String[] fieldAliases) {
        public Rule {
            fieldAliases = Arrays.copyOf(fieldAliases, fieldAliases.length);
        }

        @Override
        public String[] fieldAliases() {
            return Arrays.copyOf(fieldAliases, fieldAliases.length);
        }

        private static Rule<Boolean> bool(String id, String minecraftName, String... aliases) {
            return new Rule<>(id, minecraftName, Boolean.class, aliases);
        }
    }
}
