// Stand-in for the Bukkit API type org.bukkit.plugin.RegisteredServiceProvider.
package org.bukkit.plugin;

import java.util.Objects;

/** One provider registered for a service type. */
public class RegisteredServiceProvider<T> implements Comparable<RegisteredServiceProvider<?>> {
    private final Plugin plugin;
    private final T provider;
    private final ServicePriority priority;

    public RegisteredServiceProvider(Class<T> service, T provider, ServicePriority priority, Plugin plugin) {
        // The service class is only null-checked and not kept, so unlike Bukkit there is no
        // getService.
        Objects.requireNonNull(service, "service");
        this.provider = Objects.requireNonNull(provider, "provider");
        this.priority = Objects.requireNonNull(priority, "priority");
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public T getProvider() {
        return provider;
    }

    public ServicePriority getPriority() {
        return priority;
    }

    @Override
    public int compareTo(RegisteredServiceProvider<?> other) {
        return other.getPriority().compareTo(priority);
    }
}
