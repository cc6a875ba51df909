/*
 * Publishes an economy provider to Bukkit's services manager while Vault is present, and lets that
 * provider fetch the current EconomyService through economy(). setActive registers or unregisters
 * the provider under the instance lock. attach and detach swap the service the provider reads, and
 * shutdown clears both. The provider class and Vault's interface are loaded by name with the
 * plugin's class loader, so this class names no Vault type directly. A load or linkage failure
 * only logs a warning.
 */
package vrx.nexcore.hook.vault;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.module.economy.EconomyService;

/**
 * Registers NexCore as Vault economy provider while Vault is installed; the provider answers from the
 * attached EconomyService and refuses while none is attached. Vault types are resolved reflectively.
 */
public final class VaultEconomyAdapter {
    private static final String ECONOMY_TYPE = "net.milkbowl.vault.economy.Economy";
    private static final String PROVIDER_TYPE = "vrx.nexcore.hook.vault.NexCoreVaultEconomy";

    private final JavaPlugin plugin;
    /**
     * Both flags are volatile because economy() reads them without the lock, from whatever thread
     * calls the provider.
     */
    private volatile EconomyService service;
    private volatile boolean active;
    private Class<?> economyType;
    private Object provider;

    public VaultEconomyAdapter(JavaPlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public void start(boolean economyEnabled) {
        setActive(economyEnabled);
    }

    public synchronized void setActive(boolean active) {
        this.active = active;
        if (active) register(); else unregister();
    }

    /**
     * attach replaces any earlier service without locking. detach clears the field only when it is
     * handed the same instance, so a late detach of an old service leaves a newer one in place.
     */
    public void attach(EconomyService service) {
        this.service = Objects.requireNonNull(service, "service");
    }

    public synchronized void detach(EconomyService service) {
        if (service != null && this.service == service) this.service = null;
    }

    public synchronized boolean isRegistered() {
        return provider != null;
    }

    public synchronized void shutdown() {
        active = false;
        service = null;
        unregister();
    }

    /** The service the provider answers from, or null when the economy is inactive. */
    EconomyService economy() {
        EconomyService current = service;
        // Returns null after shutdown, while inactive, or once the plugin is disabled, even if a
        // service is still attached.
        return active && plugin.isEnabled() ? current : null;
    }

    @SuppressWarnings("unchecked")
    private void register() {
        // A second setActive(true) does nothing while a provider is held. Without the Vault plugin
        // nothing is registered and isRegistered stays false.
        if (provider != null || Bukkit.getPluginManager().getPlugin("Vault") == null) return;
        try {
            ClassLoader loader = plugin.getClass().getClassLoader();
            // The interface is only looked up, not initialized. The provider is built with this
            // adapter as its one constructor argument, so it can call economy().
            Class<?> type = Class.forName(ECONOMY_TYPE, false, loader);
            Object created = Class.forName(PROVIDER_TYPE, true, loader)
                    .getDeclaredConstructor(VaultEconomyAdapter.class).newInstance(this);
            // The fields are set only after register returns, so a failure leaves provider null
            // and a later setActive(true) tries again.
            Bukkit.getServicesManager().register((Class<Object>) type, created, plugin, ServicePriority.Highest);
            economyType = type;
            provider = created;
            plugin.getLogger().info("[Economy] NexCore registered as Vault economy provider.");
        } catch (ReflectiveOperationException | LinkageError error) {
            plugin.getLogger().warning("[Economy] Vault is installed but the NexCore Vault economy provider could not be registered: " + error.getMessage());
        }
    }

    private void unregister() {
        if (provider == null) return;
        // economyType is kept so that unregister passes the same service class that was used at
        // registration.
        Bukkit.getServicesManager().unregister(economyType, provider);
        provider = null;
        economyType = null;
    }
}
