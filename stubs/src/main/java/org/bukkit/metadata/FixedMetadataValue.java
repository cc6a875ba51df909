// Stand-in for the Bukkit API type org.bukkit.metadata.FixedMetadataValue (only the members NexCore uses).
package org.bukkit.metadata;

import java.util.Objects;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements MetadataValue {
    private final Plugin owningPlugin;
    private final Object value;

    public FixedMetadataValue(Plugin owningPlugin, Object value) {
        this.owningPlugin = Objects.requireNonNull(owningPlugin, "owningPlugin");
        this.value = value;
    }

    @Override
    public Object value() {
        return value;
    }

    @Override
    public boolean asBoolean() {
        // A non-null value that is not a Boolean, Number or String gives false here. Bukkit treats
        // any such non-null value as true.
        return value instanceof Boolean b ? b : value instanceof Number n ? n.intValue() != 0 : value instanceof String s && Boolean.parseBoolean(s);
    }

    @Override
    public Plugin getOwningPlugin() {
        return owningPlugin;
    }
}
