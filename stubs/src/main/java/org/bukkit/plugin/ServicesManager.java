// Stand-in for the Bukkit API type org.bukkit.plugin.ServicesManager (only the members NexCore uses).
package org.bukkit.plugin;

/** Registry of service providers (Vault's Economy and Permission, NexCore's own services). */
public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    void unregister(Class<?> service, Object provider);

    <T> T load(Class<T> service);

    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
