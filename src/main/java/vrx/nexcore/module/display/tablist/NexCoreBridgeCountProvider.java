/*
 * Supplies player counts for the tablist from a NetworkCountProvider registered in Bukkit's
 * services manager. It looks the provider up on every call, so a provider registered or removed
 * later takes effect at once.
 */
package vrx.nexcore.module.display.tablist;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

import vrx.nexcore.api.NetworkCountProvider;

public final class NexCoreBridgeCountProvider {
    private final Plugin plugin;

    public NexCoreBridgeCountProvider(Plugin plugin) {
        this.plugin = plugin;
    }

    public int networkOnline() {
        NetworkCountProvider provider = service();
        // With no provider, the count falls back to this server's online players; a negative value
        // from a provider is clamped to 0.
        return provider == null ? Bukkit.getOnlinePlayers().size() : Math.max(0, provider.getNetworkPlayerCount());
    }

    public int serverOnline(String serverId) {
        NetworkCountProvider provider = service();
        // -1 marks "no provider" as distinct from an empty server; the tablist's caller prints it
        // as "0".
        return provider == null ? -1 : Math.max(0, provider.getServerPlayerCount(serverId));
    }

    private NetworkCountProvider service() {
        RegisteredServiceProvider<NetworkCountProvider> registration = plugin.getServer().getServicesManager().getRegistration(NetworkCountProvider.class);
        return registration == null ? null : registration.getProvider();
    }
}
