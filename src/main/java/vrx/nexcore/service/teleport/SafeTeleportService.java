/*
 * Searches for a position a player can stand in at or near a requested block, trying the exact
 * block first and then alternately one block higher and one lower out to a capped distance. The
 * result is centred on the block and keeps the requested yaw and pitch. Null means there was no
 * world or no spot qualified.
 */
package vrx.nexcore.service.teleport;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

public final class SafeTeleportService {
    public Location findSafe(Location requested, int verticalSearch) {
        if (requested == null || requested.getWorld() == null) return null;
        World world = requested.getWorld();
        int x = requested.getBlockX(), y = requested.getBlockY(), z = requested.getBlockZ();
        // Make sure the target chunk is loaded before inspecting its blocks.
        world.getChunkAt(x >> 4, z >> 4);
        if (safe(world, x, y, z)) return center(requested, x, y, z);
        // Clamps to 0..64, so a request of 100 searches 64 blocks each way, and a negative request
        // checks only the requested spot.
        int range = Math.max(0, Math.min(64, verticalSearch));
        for (int offset = 1; offset <= range; offset++) {
            if (safe(world, x, y + offset, z)) return center(requested, x, y + offset, z);
            if (safe(world, x, y - offset, z)) return center(requested, x, y - offset, z);
        }
        return null;
    }

    private boolean safe(World world, int x, int y, int z) {
        // Keeps the floor block above the minimum height and the head block below the maximum
        // height.
        if (y <= world.getMinHeight() || y + 1 >= world.getMaxHeight()) return false;
        var floor = world.getBlockAt(x, y - 1, z);
        var feet = world.getBlockAt(x, y, z);
        var head = world.getBlockAt(x, y + 1, z);
        return occupiable(feet) && occupiable(head) && safeFloor(floor);
    }

    private boolean occupiable(Block block) {
        return !block.isLiquid() && (block.isPassable() || block.getType().isAir());
    }

    private boolean safeFloor(Block block) {
        Material m = block.getType();
        return m.isSolid() && !block.isLiquid() && m != Material.MAGMA_BLOCK
                && m != Material.CAMPFIRE && m != Material.SOUL_CAMPFIRE
                && m != Material.FIRE && m != Material.SOUL_FIRE;
    }

    private Location center(Location original, int x, int y, int z) {
        return new Location(original.getWorld(), x + 0.5, y, z + 0.5, original.getYaw(), original.getPitch());
    }
}
