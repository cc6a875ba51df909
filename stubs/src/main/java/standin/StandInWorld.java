// Stand-in server: a World with flat terrain (bedrock at 0, stone, dirt, grass block at 63, air above).
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.Chunk;
import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** One loaded world: its folder (with a level.dat), terrain, time, weather, rules, border and entities. */
final class StandInWorld implements World {
    static final int SURFACE_Y = 63;
    private static final Set<String> FALSE_BY_DEFAULT = Set.of("keepInventory", "doImmediateRespawn", "doLimitedCrafting",
            "disableRaids", "reducedDebugInfo", "disableElytraMovementCheck");
    private static final Map<String, Integer> INT_DEFAULTS = Map.of("randomTickSpeed", 3, "spawnRadius", 10,
            "maxEntityCramming", 24, "playersSleepingPercentage", 100, "maxCommandChainLength", 65536);

    private final StandInServer server;
    private final String name;
    private final UUID uid;
    private final Environment environment;
    private final Map<Long, Material> changed = new ConcurrentHashMap<>();
    private final Map<GameRule<?>, Object> rules = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final WorldBorder border;
    private volatile Location spawn;
    private volatile long time = 1000;
    private volatile boolean storm;
    private volatile boolean thundering;
    private volatile boolean pvp = true;
    private volatile Difficulty difficulty = Difficulty.EASY;

    StandInWorld(StandInServer server, String name, Environment environment) {
        this.server = server;
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(StandardCharsets.UTF_8));
        this.environment = environment;
        this.spawn = new Location(this, 0.5, SURFACE_Y + 1, 0.5);
        Location center = new Location(this, 0, 0, 0);
        this.border = new WorldBorder() {
            @Override
            public Location getCenter() {
                return center.clone();
            }

            @Override
            public double getSize() {
                return 59_999_968;
            }
        };
        try {
            Path folder = server.workDir().resolve(name);
            Files.createDirectories(folder);
            if (!Files.exists(folder.resolve("level.dat"))) {
                Files.writeString(folder.resolve("level.dat"), "stand-in world " + name + "\n");
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot create world folder for " + name, exception);
        }
    }

    void tick() {
        if (getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE)) {
            time++;
        }
    }

    void remove(Entity entity) {
        entities.remove(entity);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public File getWorldFolder() {
        return server.workDir().resolve(name).toFile();
    }

    @Override
    public Environment getEnvironment() {
        return environment;
    }

    /**
     * Fixed at 0 in this stub, while a vanilla overworld on a real server reaches down to -64.
     */
    @Override
    public int getMinHeight() {
        return 0;
    }

    @Override
    public int getMaxHeight() {
        return 320;
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Player player : server.getOnlinePlayers()) {
            if (player.getWorld() == this) {
                players.add(player);
            }
        }
        return players;
    }

    @Override
    public Location getSpawnLocation() {
        return spawn.clone();
    }

    @Override
    public boolean setSpawnLocation(Location location) {
        spawn = new Location(this, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        return true;
    }

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    Material typeAt(int x, int y, int z) {
        Material type = changed.get(key(x, y, z));
        if (type != null) {
            return type;
        }
        if (y < 0 || y > SURFACE_Y) {
            return Material.AIR;
        }
        return y == 0 ? Material.BEDROCK : y < 60 ? Material.STONE : y < SURFACE_Y ? Material.DIRT : Material.GRASS_BLOCK;
    }

    void setTypeAt(int x, int y, int z, Material type) {
        changed.put(key(x, y, z), type);
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    @Override
    public int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) {
            if (!typeAt(x, y, z).isAir()) {
                return y;
            }
        }
        return getMinHeight();
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        return new Chunk() {
            @Override
            public String toString() {
                return "Chunk[" + name + " " + x + "," + z + "]";
            }
        };
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        // Every chunk counts as loaded in this stub, while a real server reports false for chunks
        // not held in memory.
        return true;
    }

    @Override
    public boolean loadChunk(int x, int z, boolean generate) {
        return true;
    }

    @Override
    public WorldBorder getWorldBorder() {
        return border;
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        // The item appears at the exact location given, while a real server nudges a naturally
        // dropped item by a small random offset.
        Item dropped = StandInEntity.create(server, this, location, Item.class);
        StandInEntity.set(dropped, "itemStack", item.clone());
        entities.add(dropped);
        return dropped;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        T entity = StandInEntity.create(server, this, location, clazz);
        if (function != null) {
            function.accept(entity);
        }
        entities.add(entity);
        return entity;
    }

    @Override
    public List<Entity> getEntities() {
        return List.copyOf(entities);
    }

    @Override
    public long getTime() {
        return time % 24000;
    }

    @Override
    public void setTime(long time) {
        this.time = Math.floorMod(time, 24000L);
    }

    @Override
    public boolean hasStorm() {
        return storm;
    }

    @Override
    public void setStorm(boolean hasStorm) {
        this.storm = hasStorm;
    }

    /**
     * Ignored in this stub, while a real server uses this to set how many ticks pass before the
     * weather changes.
     */
    @Override
    public void setWeatherDuration(int duration) {
    }

    @Override
    public boolean isThundering() {
        return thundering;
    }

    @Override
    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }

    /**
     * Ignored here as well, unlike a real server.
     */
    @Override
    public void setThunderDuration(int duration) {
    }

    @Override
    public boolean getPVP() {
        return pvp;
    }

    @Override
    public void setPVP(boolean pvp) {
        this.pvp = pvp;
    }

    @Override
    public Difficulty getDifficulty() {
        return difficulty;
    }

    @Override
    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    /** Set value, else the vanilla default (booleans true except a few, known integers). */
    @Override
    public <T> T getGameRuleValue(GameRule<T> rule) {
        Object value = rules.get(rule);
        if (value == null) {
            // An unset boolean rule reads true unless it is named above, and an unset integer rule
            // reads 0 unless it is in the table, which is not the vanilla default for every such
            // rule.
            value = rule.getType() == Boolean.class ? (Object) !FALSE_BY_DEFAULT.contains(rule.getName())
                    : INT_DEFAULTS.getOrDefault(rule.getName(), 0);
        }
        return rule.getType().cast(value);
    }

    @Override
    public <T> boolean setGameRule(GameRule<T> rule, T newValue) {
        if (newValue == null) {
            return false;
        }
        rules.put(rule, newValue);
        return true;
    }

    @Override
    public String toString() {
        return "StandInWorld{name=" + name + "}";
    }
}
