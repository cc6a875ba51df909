// Stand-in for the Bukkit API type org.bukkit.event.vehicle.VehicleEvent (only the members NexCore uses).
package org.bukkit.event.vehicle;

import org.bukkit.entity.Vehicle;
import org.bukkit.event.Event;

public abstract class VehicleEvent extends Event {
    public VehicleEvent(Vehicle vehicle) {
    }
}
