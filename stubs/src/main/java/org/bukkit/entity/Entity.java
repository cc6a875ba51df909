// Stand-in for the Bukkit API type org.bukkit.entity.Entity (only the members NexCore uses).
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.Metadatable;

public interface Entity extends CommandSender, Metadatable {
    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    boolean isValid();

    void remove();

    void setPersistent(boolean persistent);

    void setCustomName(String name);

    void setCustomNameVisible(boolean visible);

    void setInvulnerable(boolean invulnerable);

    void setGravity(boolean gravity);

    boolean isInsideVehicle();

    boolean leaveVehicle();

    void setFireTicks(int ticks);
}
