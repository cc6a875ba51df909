// Stand-in for the Bukkit API type org.bukkit.event.vehicle.VehicleExitEvent (only the members NexCore uses).
package org.bukkit.event.vehicle;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class VehicleExitEvent extends VehicleEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;
    private final LivingEntity exited;

    public VehicleExitEvent(Vehicle vehicle, LivingEntity exited) {
        // VehicleEvent in this stub discards the vehicle, so there is no getVehicle here, unlike
        // Bukkit, which keeps it.
        super(vehicle);
        this.exited = exited;
    }

    public LivingEntity getExited() {
        return exited;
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
