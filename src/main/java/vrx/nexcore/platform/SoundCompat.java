/*
 * Turns a typed sound name into a Sound by trying three sources in order: the SOUNDS registry by
 * namespaced key, the static valueOf method, then a public static field of the same name. Each
 * step is reflective and returns null on any reflective or linkage failure, so the next step runs.
 */
package vrx.nexcore.platform;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;

/** Resolves sounds by registry key or legacy constant name across server versions. */
public final class SoundCompat {
    private SoundCompat() {}

    /**
     * Returns null for blank input or when nothing matches. "Entity Player-Levelup" gives the key
     * "entity_player_levelup" and the legacy name "ENTITY_PLAYER_LEVELUP".
     */
    public static Sound resolve(String input) {
        if (input == null || input.isBlank()) return null;
        String raw = input.trim();
        String normalizedKey = raw.toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        // A null result here, for text that is not a valid key, skips the registry step.
        NamespacedKey key = NamespacedKey.fromString(normalizedKey);

        Sound registrySound = key == null ? null : fromRegistry(key);
        if (registrySound != null) return registrySound;

        String legacyName = normalizedKey.toUpperCase(Locale.ROOT);
        Sound legacy = fromLegacyValueOf(legacyName);
        if (legacy != null) return legacy;
        return fromStaticField(legacyName);
    }

    private static Sound fromRegistry(NamespacedKey key) {
        try {
            Field soundsField = Registry.class.getField("SOUNDS");
            Object registry = soundsField.get(null);
            Method get = Registry.class.getMethod("get", NamespacedKey.class);
            Object result = get.invoke(registry, key);
            return result instanceof Sound sound ? sound : null;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * If valueOf throws for an unknown name, the exception arrives wrapped as an invocation
     * exception and gives null.
     */
    private static Sound fromLegacyValueOf(String name) {
        try {
            Method valueOf = Sound.class.getMethod("valueOf", String.class);
            Object result = valueOf.invoke(null, name);
            return result instanceof Sound sound ? sound : null;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    private static Sound fromStaticField(String name) {
        try {
            Object result = Sound.class.getField(name).get(null);
            return result instanceof Sound sound ? sound : null;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }
}
