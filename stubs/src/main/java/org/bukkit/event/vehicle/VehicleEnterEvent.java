// Stand-in for the Bukkit API type org.bukkit.event.vehicle.VehicleEnterEvent (only the members NexCore uses).
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class VehicleEnterEvent extends VehicleEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;
    private final Entity entered;

    public VehicleEnterEvent(Vehicle vehicle, Entity entered) {
        // VehicleEvent in this stub discards the vehicle, so there is no getVehicle here, unlike
        // Bukkit, which keeps it.
        super(vehicle);
        this.entered = entered;
    }

    public Entity getEntered() {
        return entered;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
