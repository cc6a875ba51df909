package vrx.nexcore.placeholder;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

import vrx.nexcore.service.DebugManager;

/** Thread-safe registry of NexCore's own %nexcore_<id>% placeholders and of cache invalidation listeners. */
public final class PlaceholderManager {
    private static final Pattern TOKEN = Pattern.compile("%nexcore_([^%\\s]+)%", Pattern.CASE_INSENSITIVE);

    private final DebugManager debug;
    private final Map<String, Function<Player, String>> statics = new ConcurrentHashMap<>();
    private final Map<String, BiFunction<Player, String, String>> dynamics = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<InvalidationListener> listeners = new CopyOnWriteArrayList<>();

    public PlaceholderManager(DebugManager debug) {
        this.debug = Objects.requireNonNull(debug, "debug");
    }

    public Registration register(String id, Function<Player, String> resolver) {
        String key = key(id);
        Objects.requireNonNull(resolver, "resolver");
        statics.put(key, resolver);
        return () -> statics.remove(key, resolver);
    }

    /** Registers every id starting with the prefix; the resolver receives the rest of the id. */
    public DynamicRegistration registerDynamic(String prefix, BiFunction<Player, String, String> resolver) {
        String key = key(prefix);
        Objects.requireNonNull(resolver, "resolver");
        dynamics.put(key, resolver);
        return () -> dynamics.remove(key, resolver);
    }

    /** Resolves a bare id (without %); null when no placeholder answers it. */
    public String resolve(Player player, String id) {
        if (player == null || id == null || id.isBlank()) return null;
        String key = id.toLowerCase(Locale.ROOT);
        Function<Player, String> resolver = statics.get(key);
        if (resolver != null) return call(key, () -> resolver.apply(player));
        String best = null;
        for (String prefix : dynamics.keySet()) {
            if (key.startsWith(prefix) && (best == null || prefix.length() > best.length())) best = prefix;
        }
        if (best == null) return null;
        BiFunction<Player, String, String> dynamic = dynamics.get(best);
        String rest = key.substring(best.length());
        return dynamic == null ? null : call(key, () -> dynamic.apply(player, rest));
    }

    /** Replaces known %nexcore_<id>% tokens and leaves every other token for PlaceholderAPI. */
    public String apply(Player player, String text) {
        if (text == null || text.indexOf('%') < 0) return text;
        Matcher matcher = TOKEN.matcher(text);
        StringBuilder out = new StringBuilder(text.length());
        while (matcher.find()) {
            String value = resolve(player, matcher.group(1));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /** Tells listeners, on the calling thread, that a player's live state changed. */
    public void invalidateRuntime(UUID playerId) {
        notifyListeners(listener -> listener.onRuntimePlayerChanged(playerId));
    }

    /** Tells listeners, on the calling thread, that a player's stored data changed. */
    public void invalidatePersistent(UUID playerId) {
        notifyListeners(listener -> listener.onPersistentPlayerChanged(playerId));
    }

    public InvalidationRegistration registerInvalidationListener(InvalidationListener listener) {
        Objects.requireNonNull(listener, "listener");
        listeners.add(listener);
        return () -> listeners.remove(listener);
    }

    private void notifyListeners(Consumer<InvalidationListener> action) {
        for (InvalidationListener listener : listeners) {
            try {
                action.accept(listener);
            } catch (RuntimeException error) {
                debug.debug("Placeholder invalidation listener failed: " + error);
            }
        }
    }

    private String call(String id, Supplier<String> resolver) {
        try {
            return resolver.get();
        } catch (RuntimeException error) {
            debug.debug("Placeholder nexcore_" + id + " failed: " + error);
            return null;
        }
    }

    private static String key(String id) {
        if (id == null || id.isBlank()) throw new IllegalArgumentException("Placeholder id must not be blank");
        return id.toLowerCase(Locale.ROOT);
    }

    /** Handle of a static placeholder. */
    @FunctionalInterface
    public interface Registration {
        void unregister();
    }

    /** Handle of a prefix placeholder. */
    @FunctionalInterface
    public interface DynamicRegistration {
        void unregister();
    }

    /** Handle of an invalidation listener. */
    @FunctionalInterface
    public interface InvalidationRegistration {
        void unregister();
    }

    /** Told when cached placeholder values of a player, or global ones, are stale. */
    public interface InvalidationListener {
        void onPersistentPlayerChanged(UUID playerId);

        void onRuntimePlayerChanged(UUID playerId);

        void onGlobalChanged();
    }
}
