// Stand-in for the Bukkit API type org.bukkit.NamespacedKey (only the members NexCore uses).
package org.bukkit;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern KEY = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (namespace == null || !NAMESPACE.matcher(namespace).matches()) throw new IllegalArgumentException("Invalid namespace: " + namespace);
        if (key == null || !KEY.matcher(key).matches()) throw new IllegalArgumentException("Invalid key: " + key);
        // Unlike Bukkit, which rejects keys whose "namespace:key" form reaches 256 characters,
        // this stub accepts any length.
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    public static NamespacedKey fromString(String string) {
        // Null or empty input gives null here, whereas Bukkit throws IllegalArgumentException.
        if (string == null || string.isEmpty()) return null;
        int colon = string.indexOf(':');
        String ns = colon < 0 ? MINECRAFT : (colon == 0 ? MINECRAFT : string.substring(0, colon));
        String k = colon < 0 ? string : string.substring(colon + 1);
        if (!NAMESPACE.matcher(ns).matches() || !KEY.matcher(k).matches()) return null;
        return new NamespacedKey(ns, k);
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey other && namespace.equals(other.namespace) && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, key);
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
