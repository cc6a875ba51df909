// Stand-in server: a Block of a stand-in world.
package standin;

import org.bukkit.Material;
import org.bukkit.block.Block;

/** A position in a world; its type comes from the world's terrain. */
record StandInBlock(StandInWorld world, int x, int y, int z) implements Block {
    @Override
    public Material getType() {
        return world.typeAt(x, y, z);
    }

    @Override
    public boolean isLiquid() {
        return getType() == Material.WATER || getType() == Material.LAVA;
    }

    @Override
    public boolean isPassable() {
        return getType().isAir() || isLiquid();
    }
}
