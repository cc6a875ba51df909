/*
 * Abstracts how one hologram line becomes an entity, so the service can create, retext, move and
 * remove lines without knowing the entity type.
 */
package vrx.nexcore.module.holograms;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

public interface HologramRenderer {
    String id();

    Entity createLine(Location location, String text);

    void updateLine(Entity entity, String text);

    void moveLine(Entity entity, Location location);

    default void removeLine(Entity entity) {
        if (entity != null && entity.isValid()) {
            entity.remove();
        }
    }
}
