/*
 * Supplies player counts for the {network_online} and {server_online} placeholders. Each call
 * looks up a NetworkCountProvider in Bukkit's services manager. Without a provider, both counts
 * fall back to the local online player count.
 */
package vrx.nexcore.module.motd;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

import vrx.nexcore.api.NetworkCountProvider;

public final class MotdNetworkCounts {
    private final Plugin plugin;
    public MotdNetworkCounts(Plugin plugin) { this.plugin = plugin; }

    public int networkOnline() {
        RegisteredServiceProvider<NetworkCountProvider> registration = plugin.getServer().getServicesManager().getRegistration(NetworkCountProvider.class);
        // Negative provider values are raised to 0.
        return registration == null ? Bukkit.getOnlinePlayers().size() : Math.max(0, registration.getProvider().getNetworkPlayerCount());
    }

    public int serverOnline(String id) {
        RegisteredServiceProvider<NetworkCountProvider> registration = plugin.getServer().getServicesManager().getRegistration(NetworkCountProvider.class);
        // With no provider the id is not used, and the local count is returned.
        return registration == null ? Bukkit.getOnlinePlayers().size() : Math.max(0, registration.getProvider().getServerPlayerCount(id));
    }
}
