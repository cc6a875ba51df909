// Stand-in for the Bukkit API type org.bukkit.Registry (only the members NexCore uses).
package org.bukkit;

import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;

/**
 * Filled by reflection from this stub's own public static constants, unlike Bukkit, whose
 * registries the server supplies.
 */
public interface Registry<T extends Keyed> extends Iterable<T> {
    Registry<Enchantment> ENCHANTMENT = of(Enchantment.class, Enchantment.class);
    Registry<Sound> SOUNDS = of(Sound.class, Sound.class);

    T get(NamespacedKey key);

    private static <T extends Keyed> Registry<T> of(Class<T> type, Class<?> holder) {
        Map<NamespacedKey, T> values = new LinkedHashMap<>();
        for (var field : holder.getFields()) {
            try {
                if (Modifier.isStatic(field.getModifiers()) && type.isInstance(field.get(null))) {
                    T value = type.cast(field.get(null));
                    values.put(value.getKey(), value);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return new Registry<>() {
            @Override
            public T get(NamespacedKey key) {
                return values.get(key);
            }

            @Override
            public Iterator<T> iterator() {
                return values.values().iterator();
            }
        };
    }
}
