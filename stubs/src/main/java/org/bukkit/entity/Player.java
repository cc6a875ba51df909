// Stand-in for the Bukkit API type org.bukkit.entity.Player (only the members NexCore uses).
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.PluginMessageRecipient;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends HumanEntity, OfflinePlayer, PluginMessageRecipient {
    @Override
    String getName();

    String getDisplayName();

    void setDisplayName(String name);

    String getPlayerListName();

    void setPlayerListName(String name);

    void setPlayerListHeaderFooter(String header, String footer);

    String getLocale();

    int getPing();

    void kickPlayer(String message);

    boolean performCommand(String command);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void resetTitle();

    void playSound(Location location, Sound sound, float volume, float pitch);

    boolean getAllowFlight();

    void setAllowFlight(boolean flight);

    boolean isFlying();

    void setFlying(boolean value);

    float getFlySpeed();

    void setFlySpeed(float value);

    float getWalkSpeed();

    void setWalkSpeed(float value);

    int getFoodLevel();

    void setFoodLevel(int value);

    void setSaturation(float value);

    void setExhaustion(float value);

    int getLevel();

    void giveExp(int amount);

    boolean canSee(Player player);

    boolean canSee(Entity entity);

    void hidePlayer(Plugin plugin, Player player);

    void showPlayer(Plugin plugin, Player player);

    void hideEntity(Plugin plugin, Entity entity);

    void showEntity(Plugin plugin, Entity entity);

    void setSpectatorTarget(Entity entity);

    Scoreboard getScoreboard();

    void setScoreboard(Scoreboard scoreboard);

    Spigot spigot();

    class Spigot {
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
