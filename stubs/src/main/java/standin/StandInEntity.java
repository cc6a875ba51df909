// Stand-in server: non-player entities (text displays, armour stands, dropped items ...) as dynamic proxies.
package standin;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

/**
 * An entity of any Entity sub-interface: identity, location, world and validity are kept; setX(value) stores a property
 * that getX()/isX()/hasX() return (else false, 0 or null); metadata works like on players.
 */
final class StandInEntity implements InvocationHandler {
    private final StandInServer server;
    private final Class<?> type;
    private final UUID uuid = UUID.randomUUID();
    private final Map<String, Object> properties = new ConcurrentHashMap<>();
    private final StandInMetadata metadata = new StandInMetadata();
    private volatile StandInWorld world;
    private volatile Location location;
    private volatile boolean valid = true;

    private StandInEntity(StandInServer server, StandInWorld world, Location location, Class<?> type) {
        this.server = server;
        this.world = world;
        this.location = location.clone();
        this.type = type;
    }

    static <T extends Entity> T create(StandInServer server, StandInWorld world, Location location, Class<T> type) {
        if (!type.isInterface()) {
            throw new IllegalArgumentException("Cannot spawn an entity of class " + type.getName());
        }
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                new StandInEntity(server, world, location, type)));
    }

    /** Sets a property of a stand-in entity, as its setter would. */
    static void set(Entity entity, String property, Object value) {
        ((StandInEntity) Proxy.getInvocationHandler(entity)).properties.put(property, value);
    }

    /** What a hologram shows: a text display's text, else a visible custom name; null when neither. */
    static String text(Entity entity) {
        Map<String, Object> properties = ((StandInEntity) Proxy.getInvocationHandler(entity)).properties;
        Object text = properties.getOrDefault("text", Boolean.TRUE.equals(properties.get("customNameVisible")) ? properties.get("customName") : null);
        return text == null ? null : text.toString();
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        int count = args == null ? 0 : args.length;
        switch (name) {
            case "equals":
                return count == 1 && proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return "StandIn" + type.getSimpleName() + "{" + uuid + "}";
            case "getUniqueId":
                return uuid;
            case "getLocation":
                return location.clone();
            case "getWorld":
                return world;
            case "teleport":
                // Only a Location in a world of this stub moves the entity. A teleport to an
                // Entity returns false and leaves it in place, unlike Bukkit, where it moves to
                // that entity's location.
                if (args[0] instanceof Location target && target.getWorld() instanceof StandInWorld targetWorld) {
                    location = target.clone();
                    world = targetWorld;
                    return true;
                }
                return false;
            case "isValid":
                return valid;
            case "remove":
                valid = false;
                world.remove((Entity) proxy);
                return null;
            case "getName":
                return properties.getOrDefault("customName", type.getSimpleName());
            case "getServer":
                return server;
            case "getMetadata":
                return metadata.get((String) args[0]);
            case "hasMetadata":
                return metadata.has((String) args[0]);
            case "setMetadata":
                metadata.set((String) args[0], (MetadataValue) args[1]);
                return null;
            case "removeMetadata":
                metadata.remove((String) args[0], (Plugin) args[1]);
                return null;
            default:
                break;
        }
        if (method.isDefault()) {
            return InvocationHandler.invokeDefault(proxy, method, args);
        }
        // Any one-argument setter stores its value unchecked, and a boolean setter reports true.
        // On a server such setters may reject values; for example, a living entity's setHealth
        // throws outside zero to its maximum health.
        if (name.startsWith("set") && count == 1) {
            properties.put(property(name.substring(3)), args[0]);
            return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
        }
        for (String prefix : new String[]{"get", "is", "has"}) {
            if (name.startsWith(prefix) && name.length() > prefix.length() && count == 0) {
                Object value = properties.get(property(name.substring(prefix.length())));
                if (value != null) {
                    return value;
                }
                break;
            }
        }
        return defaultValue(method.getReturnType());
    }

    private static String property(String suffix) {
        return suffix.substring(0, 1).toLowerCase(Locale.ROOT) + suffix.substring(1);
    }

    private static Object defaultValue(Class<?> type) {
        return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
    }
}
