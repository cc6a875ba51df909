// Stand-in for the Bukkit API type org.bukkit.plugin.messaging.Messenger (only the members NexCore uses).
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

/** Plugin-channel registrations. */
public interface Messenger {
    void registerOutgoingPluginChannel(Plugin plugin, String channel);

    void unregisterOutgoingPluginChannel(Plugin plugin, String channel);

    void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener);

    void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener);
}
