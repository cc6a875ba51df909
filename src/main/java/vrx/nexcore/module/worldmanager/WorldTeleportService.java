/*
 * Moves players between worlds and changes world spawns on the main thread, reporting problems as
 * WorldManagerException with a message key and placeholders. teleport sends one player to a world
 * spawn, and moveWorldSpawn accepts only a location inside the target world. evacuate empties a
 * world before another operation, choosing a destination via fallbackWorld and the registry.
 */
package vrx.nexcore.module.worldmanager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

final class WorldTeleportService {
    private final WorldRegistryService registry;

    WorldTeleportService(WorldRegistryService registry) {
        this.registry = registry;
    }

    void teleport(Player player, World world) {
        assertPrimaryThread();
        if (player == null || !player.isOnline()) {
            // A null player reports "?" as the name placeholder.
            throw failure("world-manager.player-offline", "player", player == null ? "?" : player.getName());
        }
        boolean moved = player.teleport(world.getSpawnLocation().clone());
        if (!moved) {
            throw failure("world-manager.teleport-failed",
                    Map.of("player", player.getName(), "world", world.getName()));
        }
    }

    /**
     * Does nothing for an empty world. With players present it needs allowPlayerTeleport, and it
     * throws before moving anyone if no fallback world exists.
     */
    void evacuate(World source, String configuredFallbackName, boolean allowPlayerTeleport) {
        assertPrimaryThread();
        if (source.getPlayers().isEmpty()) {
            return;
        }
        if (!allowPlayerTeleport) {
            throw failure("world-manager.players-present",
                    Map.of("world", source.getName(), "players", source.getPlayers().size()));
        }
        World fallback = fallbackWorld(source, configuredFallbackName);
        Location target = fallback.getSpawnLocation().clone();
        List<String> failed = new ArrayList<>();
        // Iterates over a copy because each successful teleport removes the player from the source
        // world's list.
        for (Player player : List.copyOf(source.getPlayers())) {
            // A teleport that reports success but leaves the player in the source world still
            // counts as failed.
            if (!player.teleport(target) || player.getWorld() == source) {
                failed.add(player.getName());
            }
        }
        // Every player is attempted first; the single exception lists all failures, for example
        // "Alex, Sam".
        if (!failed.isEmpty()) {
            throw failure("world-manager.evacuate-failed",
                    Map.of("world", source.getName(), "players", String.join(", ", failed)));
        }
    }

    void moveWorldSpawn(World world, Location location) {
        assertPrimaryThread();
        // Compares by reference, so a location from any other world object is rejected, as is
        // null.
        if (location == null || location.getWorld() != world) {
            throw failure("world-manager.spawn-wrong-world", "world", world.getName());
        }
        if (!world.setSpawnLocation(location.clone())) {
            throw failure("world-manager.spawn-failed", "world", world.getName());
        }
    }

    /**
     * Prefers the configured world if it is loaded and is not the source, otherwise takes the
     * first loaded world that is not the source.
     */
    private World fallbackWorld(World source, String configuredFallbackName) {
        World configured = registry.resolveLoaded(configuredFallbackName).orElse(null);
        if (configured != null && configured != source) return configured;
        for (World candidate : Bukkit.getWorlds()) {
            if (candidate != source) return candidate;
        }
        throw new WorldManagerException("world-manager.no-fallback");
    }

    private static void assertPrimaryThread() {
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("World teleport operations must run on the Bukkit main thread.");
        }
    }

    private static WorldManagerException failure(String key, String placeholder, Object value) {
        return new WorldManagerException(key, Map.of(placeholder, value));
    }

    private static WorldManagerException failure(String key, Map<String, ?> placeholders) {
        return new WorldManagerException(key, placeholders);
    }
}
