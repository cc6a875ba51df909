// Stand-in for the Bukkit API type org.bukkit.plugin.messaging.PluginMessageRecipient (only the members NexCore uses).
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

public interface PluginMessageRecipient {
    void sendPluginMessage(Plugin source, String channel, byte[] message);
}
