/*
 * Renders each hologram line as its own TextDisplay entity. createLine spawns a centred,
 * see-through, shadowed display with '&' colour codes translated, updateLine rewrites its text and
 * moveLine teleports it.
 */
package vrx.nexcore.module.holograms;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;

public final class TextDisplayHologramRenderer implements HologramRenderer {
    @Override
    public String id() {
        return "text-display";
    }

    @Override
    public Entity createLine(Location location, String text) {
        // The consumer configures the display before it joins the world; setPersistent(false)
        // keeps the line from being saved with its chunk.
        return location.getWorld().spawn(location, TextDisplay.class, display -> {
            display.setText(color(text));
            display.setBillboard(Display.Billboard.CENTER);
            display.setSeeThrough(true);
            display.setShadowed(true);
            display.setPersistent(false);
        });
    }

    @Override
    public void updateLine(Entity entity, String text) {
        if (entity instanceof TextDisplay display) display.setText(color(text));
    }

    @Override
    public void moveLine(Entity entity, Location location) {
        if (entity != null && entity.isValid()) entity.teleport(location);
    }

    private String color(String value) {
        return ChatColor.translateAlternateColorCodes('&', value == null ? "" : value);
    }
}
