// Stand-in for the Bukkit API type org.bukkit.GameRule (only the members NexCore uses).
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Map;

public final class GameRule<T> {
    private static final Map<String, GameRule<?>> BY_NAME = new LinkedHashMap<>();

    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = new GameRule<>("doDaylightCycle", Boolean.class);
    public static final GameRule<Boolean> DO_WEATHER_CYCLE = new GameRule<>("doWeatherCycle", Boolean.class);
    public static final GameRule<Boolean> DO_MOB_SPAWNING = new GameRule<>("doMobSpawning", Boolean.class);
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keepInventory", Boolean.class);

    private final String name;
    private final Class<T> type;

    private GameRule(String name, Class<T> type) {
        this.name = name;
        this.type = type;
        BY_NAME.put(name, this);
    }

    public String getName() {
        return name;
    }

    public Class<T> getType() {
        return type;
    }

    /**
     * values() returns only the four rules declared here, while Bukkit's GameRule.values() lists
     * every game rule.
     */
    public static GameRule<?>[] values() {
        return BY_NAME.values().toArray(new GameRule<?>[0]);
    }

    @Override
    public String toString() {
        return "GameRule{key=" + name + ", type=" + type + "}";
    }
}
