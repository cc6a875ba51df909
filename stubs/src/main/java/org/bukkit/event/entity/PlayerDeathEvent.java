// Stand-in for the Bukkit API type org.bukkit.event.entity.PlayerDeathEvent (only the members NexCore uses).
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends EntityDeathEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * The deathMessage argument is ignored here, and so are the drops and experience passed on.
     * Bukkit keeps the message for getDeathMessage.
     */
    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp, String deathMessage) {
        super(player, drops, droppedExp);
    }

    @Override
    public Player getEntity() {
        return (Player) entity;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
