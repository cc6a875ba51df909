package vrx.nexcore.module.rtp;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

public final class RtpSafetyService {

    public Location resolve(World world, int x, int z, boolean avoidWater) {
        if (world.getEnvironment() == World.Environment.NETHER) {
            return resolveNether(world, x, z);
        }

        int highest = world.getHighestBlockYAt(x, z);
        if (highest <= world.getMinHeight() || highest >= world.getMaxHeight() - 2) {
            return null;
        }
        return resolveSurface(world, x, highest, z, avoidWater);
    }

    private Location resolveNether(World world, int x, int z) {
        // Scan downward from below the nether roof for a safe floor with two free blocks above
        int top = Math.min(126, world.getMaxHeight() - 3);
        int bottom = world.getMinHeight() + 1;
        for (int floorY = top; floorY >= bottom; floorY--) {
            Block floor = world.getBlockAt(x, floorY, z);
            if (!safeFloor(floor)) {
                continue;
            }
            Block feet = world.getBlockAt(x, floorY + 1, z);
            Block head = world.getBlockAt(x, floorY + 2, z);
            if (!occupiable(feet) || !occupiable(head) || unsafeOccupancy(feet) || unsafeOccupancy(head)) {
                continue;
            }
            return new Location(world, x + 0.5, floorY + 1.0, z + 0.5);
        }
        return null;
    }

    private Location resolveSurface(World world, int x, int surfaceY, int z, boolean avoidWater) {
        Block surface = world.getBlockAt(x, surfaceY, z);
        Material material = surface.getType();
        if (isLava(material)) {
            return null;
        }
        if (surface.isLiquid()) {
            if (avoidWater || !isWater(material)) {
                return null;
            }
            return new Location(world, x + 0.5, surfaceY + 1.0, z + 0.5);
        }

        int feetY = surfaceY + 1;
        Block feet = world.getBlockAt(x, feetY, z);
        Block head = world.getBlockAt(x, feetY + 1, z);
        if (!safeFloor(surface) || !occupiable(feet) || !occupiable(head) || unsafeOccupancy(feet) || unsafeOccupancy(head)) {
            return null;
        }
        return new Location(world, x + 0.5, feetY, z + 0.5);
    }

    private boolean occupiable(Block block) {
        return !block.isLiquid() && (block.isPassable() || block.getType().isAir());
    }

    private boolean unsafeOccupancy(Block block) {
        Material type = block.getType();
        return type == Material.FIRE
                || type == Material.SOUL_FIRE
                || type == Material.LAVA
                || type == Material.CAMPFIRE
                || type == Material.SOUL_CAMPFIRE
                || type == Material.CACTUS
                || type == Material.SWEET_BERRY_BUSH
                || type == Material.POWDER_SNOW
                || type == Material.POINTED_DRIPSTONE;
    }

    private boolean safeFloor(Block block) {
        Material type = block.getType();
        return type.isSolid()
                && !block.isLiquid()
                && type != Material.MAGMA_BLOCK
                && type != Material.CAMPFIRE
                && type != Material.SOUL_CAMPFIRE
                && type != Material.FIRE
                && type != Material.SOUL_FIRE
                && type != Material.CACTUS
                && type != Material.SWEET_BERRY_BUSH
                && type != Material.POWDER_SNOW
                && type != Material.POINTED_DRIPSTONE;
    }

    private boolean isWater(Material material) {
        return material == Material.WATER;
    }

    private boolean isLava(Material material) {
        return material == Material.LAVA;
    }
}
