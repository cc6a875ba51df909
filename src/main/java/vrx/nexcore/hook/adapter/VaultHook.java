/*
 * Reaches Vault's permission, chat and economy services through reflection, so Vault is never
 * needed at compile time. On enable it resolves the three service interfaces through Vault's class
 * loader, and reports success if any one resolves. Each query finds the registered provider
 * through the server's services manager at call time, then invokes the method reflectively,
 * turning every failure into an empty Optional.
 */
package vrx.nexcore.hook.adapter;

import java.lang.reflect.Method;
import java.util.Optional;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.hook.AbstractHookAdapter;
import vrx.nexcore.service.DebugManager;

public final class VaultHook extends AbstractHookAdapter {
    private Class<?> permissionType;
    private Class<?> chatType;
    private Class<?> economyType;

    public VaultHook(JavaPlugin owner, DebugManager debug) {
        super(owner, debug, "Vault");
    }

    @Override
    protected boolean onEnable(Plugin plugin) {
        // Vault's classes are loaded by its own plugin class loader, so they are resolved through
        // it.
        ClassLoader loader = plugin.getClass().getClassLoader();
        permissionType = load(loader, "net.milkbowl.vault.permission.Permission");
        chatType = load(loader, "net.milkbowl.vault.chat.Chat");
        economyType = load(loader, "net.milkbowl.vault.economy.Economy");
        // A partial resolve still enables the hook; queries against an unresolved type return
        // empty.
        return permissionType != null || chatType != null || economyType != null;
    }

    @Override
    protected void onDisable() {
        permissionType = null;
        chatType = null;
        economyType = null;
    }

    public Optional<String> primaryGroup(Player player) {
        return invokeString(permissionType, "getPrimaryGroup", new Class<?>[] { Player.class }, new Object[] { player });
    }

    public Optional<String> prefix(Player player) {
        return invokeString(chatType, "getPlayerPrefix", new Class<?>[] { Player.class }, new Object[] { player });
    }

    public Optional<String> suffix(Player player) {
        return invokeString(chatType, "getPlayerSuffix", new Class<?>[] { Player.class }, new Object[] { player });
    }

    public boolean hasEconomyProvider() {
        return provider(economyType).isPresent();
    }

    private Optional<Object> provider(Class<?> service) {
        // The registration is looked up on every call, not cached, so later provider changes are
        // seen.
        if (!isAvailable() || service == null) return Optional.empty();
        RegisteredServiceProvider<?> registration = owner.getServer().getServicesManager().getRegistration(service);
        return registration == null ? Optional.empty() : Optional.ofNullable(registration.getProvider());
    }

    private Optional<String> invokeString(Class<?> service, String methodName, Class<?>[] types, Object[] args) {
        Optional<Object> provider = provider(service);
        if (provider.isEmpty()) return Optional.empty();
        try {
            Method method = service.getMethod(methodName, types);
            // Any exception, including one the provider throws (wrapped in
            // InvocationTargetException), results in empty.
            Object result = method.invoke(provider.get(), args);
            return result == null ? Optional.empty() : Optional.of(String.valueOf(result));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return Optional.empty();
        }
    }

    private Class<?> load(ClassLoader loader, String name) {
        try {
            // Passing false loads the class without running its static initializers.
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException | LinkageError ignored) {
            return null;
        }
    }
}
