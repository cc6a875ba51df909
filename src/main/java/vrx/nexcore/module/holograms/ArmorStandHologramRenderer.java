/*
 * Renders hologram lines as armour stands. createLine spawns one hidden, gravity-free,
 * invulnerable, non-persistent marker stand whose always-visible custom name is the
 * colour-translated text. updateLine rewrites that name, and moveLine teleports the entity.
 */
package vrx.nexcore.module.holograms;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;

/** Draws each hologram line as an invisible marker armour stand showing its custom name; works where TextDisplay does not exist. */
public final class ArmorStandHologramRenderer implements HologramRenderer {
    @Override
    public String id() {
        return "armor-stand";
    }

    @Override
    public Entity createLine(Location location, String text) {
        // The settings are applied inside spawn's callback, so the stand is configured before it
        // is added to the world.
        return location.getWorld().spawn(location, ArmorStand.class, stand -> {
            stand.setVisible(false);
            stand.setMarker(true);
            stand.setGravity(false);
            stand.setInvulnerable(true);
            stand.setPersistent(false);
            stand.setCustomName(color(text));
            stand.setCustomNameVisible(true);
        });
    }

    @Override
    public void updateLine(Entity entity, String text) {
        // An entity that is not an armour stand is ignored.
        if (entity instanceof ArmorStand stand) stand.setCustomName(color(text));
    }

    @Override
    public void moveLine(Entity entity, Location location) {
        // Null or no-longer-valid entities are skipped rather than teleported.
        if (entity != null && entity.isValid()) entity.teleport(location);
    }

    private String color(String value) {
        // Null text becomes an empty name, and '&' codes are translated, so "&aHi" shows a green
        // "Hi".
        return ChatColor.translateAlternateColorCodes('&', value == null ? "" : value);
    }
}
