// Stand-in for the Bukkit API type org.bukkit.World (only the members NexCore uses).
package org.bukkit;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;

public interface World extends WorldInfo {
    List<Player> getPlayers();

    Location getSpawnLocation();

    boolean setSpawnLocation(Location location);

    Block getBlockAt(int x, int y, int z);

    int getHighestBlockYAt(int x, int z);

    Chunk getChunkAt(int x, int z);

    boolean isChunkLoaded(int x, int z);

    boolean loadChunk(int x, int z, boolean generate);

    File getWorldFolder();

    WorldBorder getWorldBorder();

    Item dropItemNaturally(Location location, ItemStack item);

    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function);

    List<Entity> getEntities();

    long getTime();

    void setTime(long time);

    boolean hasStorm();

    void setStorm(boolean hasStorm);

    void setWeatherDuration(int duration);

    boolean isThundering();

    void setThundering(boolean thundering);

    void setThunderDuration(int duration);

    boolean getPVP();

    void setPVP(boolean pvp);

    Difficulty getDifficulty();

    void setDifficulty(Difficulty difficulty);

    <T> T getGameRuleValue(GameRule<T> rule);

    <T> boolean setGameRule(GameRule<T> rule, T newValue);

    enum Environment {
        NORMAL, NETHER, THE_END, CUSTOM
    }
}
