package vrx.nexcore.module.holograms;

import java.time.Duration;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;

/** A configured hologram: where it stands, its lines, who sees it and how it is drawn. */
public record HologramDefinition(
        String id,
        String world,
        double x,
        double y,
        double z,
        List<String> lines,
        String permission,
        List<String> worlds,
        Duration updateInterval,
        String renderer
) {
    /** The top line's location; its world is null while that world is not loaded. */
    public Location location() {
        return new Location(world == null ? null : Bukkit.getWorld(world), x, y, z);
    }
}
