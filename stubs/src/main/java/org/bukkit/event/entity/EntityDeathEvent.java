// Stand-in for the Bukkit API type org.bukkit.event.entity.EntityDeathEvent (only the members NexCore uses).
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class EntityDeathEvent extends EntityEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * The drops and droppedExp arguments are ignored here. Bukkit keeps them for getDrops and
     * getDroppedExp.
     */
    public EntityDeathEvent(LivingEntity entity, List<ItemStack> drops, int droppedExp) {
        super(entity);
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
