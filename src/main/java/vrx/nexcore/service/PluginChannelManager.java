/*
 * Counts, per plugin and channel, how many holders need an outgoing plugin-message channel. It
 * registers with the server messenger on the first acquire and unregisters once the last lease is
 * released. Both methods are static synchronized, so all counts change under one class lock.
 */
package vrx.nexcore.service;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.bukkit.plugin.Plugin;

/**
 * Reference-counts a plugin's outgoing plugin-messaging registrations, so a channel is
 * registered on the first acquire and only unregistered once the last holder releases it.
 */
public final class PluginChannelManager {

    /**
     * Plugins are weakly referenced keys, so a plugin's entry can disappear once nothing else
     * holds that plugin.
     */
    private static final Map<Plugin, Map<String, Integer>> LEASES = new WeakHashMap<>();

    private PluginChannelManager() {
    }

    public static synchronized void acquireOutgoing(Plugin plugin, String channel) {
        Map<String, Integer> channels = LEASES.computeIfAbsent(plugin, ignored -> new HashMap<>());
        int count = channels.getOrDefault(channel, 0);
        if (count == 0) {
            plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, channel);
        }
        channels.put(channel, count + 1);
    }

    public static synchronized void releaseOutgoing(Plugin plugin, String channel) {
        Map<String, Integer> channels = LEASES.get(plugin);
        if (channels == null) {
            return;
        }
        int count = channels.getOrDefault(channel, 0);
        // A count of 0 or 1 both end the lease and unregister the channel.
        if (count <= 1) {
            channels.remove(channel);
            plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, channel);
        } else {
            channels.put(channel, count - 1);
        }
        if (channels.isEmpty()) {
            LEASES.remove(plugin);
        }
    }
}
