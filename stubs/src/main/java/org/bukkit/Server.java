// Stand-in for the Bukkit API type org.bukkit.Server (only the members NexCore, bStats and the stand-in server use).
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.util.CachedServerIcon;

/** The running server. */
public interface Server {
    String getName();

    String getVersion();

    String getBukkitVersion();

    Collection<? extends Player> getOnlinePlayers();

    int getMaxPlayers();

    boolean getOnlineMode();

    String getMotd();

    File getWorldContainer();

    Set<OfflinePlayer> getWhitelistedPlayers();

    Player getPlayer(String name);

    Player getPlayerExact(String name);

    Player getPlayer(UUID id);

    OfflinePlayer getOfflinePlayer(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ServicesManager getServicesManager();

    Messenger getMessenger();

    ScoreboardManager getScoreboardManager();

    List<World> getWorlds();

    World getWorld(String name);

    World getWorld(UUID uid);

    World createWorld(WorldCreator creator);

    boolean unloadWorld(World world, boolean save);

    PluginCommand getPluginCommand(String name);

    boolean dispatchCommand(CommandSender sender, String commandLine) throws CommandException;

    ConsoleCommandSender getConsoleSender();

    int broadcastMessage(String message);

    Inventory createInventory(InventoryHolder owner, int size, String title);

    Inventory createInventory(InventoryHolder owner, InventoryType type);

    BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags);

    CachedServerIcon loadServerIcon(File file) throws Exception;

    boolean isPrimaryThread();

    Logger getLogger();
}
