/*
 * Forwards Bukkit player join and quit events to a shared economy service, preloading each joining
 * player and passing each quitting player to rememberName.
 */
package vrx.nexcore.module.economy;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * The two handlers only fire after this listener is registered with Bukkit's plugin manager.
 */
public final class EconomyListener implements Listener {
    private final EconomyService economy;
    public EconomyListener(EconomyService economy) { this.economy = economy; }
    @EventHandler public void onJoin(PlayerJoinEvent event) { economy.preload(event.getPlayer()); }
    @EventHandler public void onQuit(PlayerQuitEvent event) { economy.rememberName(event.getPlayer()); }
}
