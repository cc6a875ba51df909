// Stand-in for the Bukkit API type org.bukkit.WorldCreator (only the members NexCore uses).
package org.bukkit;

import java.util.Objects;

public class WorldCreator {
    private final String name;
    private World.Environment environment = World.Environment.NORMAL;

    public WorldCreator(String name) {
        // A null name throws NullPointerException here, IllegalArgumentException in Bukkit.
        this.name = Objects.requireNonNull(name, "name");
    }

    public String name() {
        return name;
    }

    public WorldCreator environment(World.Environment env) {
        this.environment = Objects.requireNonNull(env, "env");
        return this;
    }

    public World.Environment environment() {
        return environment;
    }
}
