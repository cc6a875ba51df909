// Stand-in for the Bukkit API type org.bukkit.metadata.MetadataValue (only the members NexCore uses).
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    Object value();

    boolean asBoolean();

    Plugin getOwningPlugin();
}
