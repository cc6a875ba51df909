/*
 * Drives the load, enable, disable, reload and shutdown steps of registered modules, using a
 * resolver built from the registry's specs to order them and to check required and conflicting
 * modules. Configured startup enables modules in dependency order and logs and skips failures,
 * while the runtime calls throw so the caller sees why a change was refused. A transactional
 * reload runs a preflight pass over the desired set before changing anything, then disables
 * unwanted modules dependents-first and enables or reloads the rest dependencies-first. Shutdown
 * disables enabled modules in reverse dependency order.
 */
package vrx.nexcore.module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.service.DebugManager;

final class ModuleLifecycleManager {

    private final JavaPlugin plugin;
    private final DebugManager debugManager;
    private final ModuleRegistry registry;
    private final ModuleDependencyResolver dependencyResolver;

    ModuleLifecycleManager(JavaPlugin plugin, DebugManager debugManager, ModuleRegistry registry) {
        this.plugin = plugin;
        this.debugManager = debugManager;
        this.registry = registry;
        // The resolver validates the specs here, so an unknown reference or a required cycle makes
        // constructing this manager throw.
        this.dependencyResolver = new ModuleDependencyResolver(registry.dependencySpecs());
    }

    /**
     * A failing load is logged and the remaining modules still load.
     */
    void loadAll() {
        for (NexCoreModule module : registry.modules()) {
            try {
                module.load();
            } catch (Exception exception) {
                plugin.getLogger().log(Level.SEVERE,
                        "Failed to load module '" + module.getId() + "'.", exception);
            }
        }
    }

    /**
     * Dependencies come before dependents in this order, so a module whose dependency failed to
     * enable is caught by the enabled check in validateConfiguredActivation and skipped, instead
     * of stopping the loop.
     */
    void enableConfigured(Set<String> configured) {
        for (String id : dependencyResolver.activationOrder(configured)) {
            NexCoreModule module = registry.requireRegistered(id);
            if (!validateConfiguredActivation(module, configured, false)) {
                continue;
            }
            enable(module, false);
        }
    }

    /**
     * Checks against the currently enabled modules, not the configuration, and throws on a missing
     * dependency, a conflict or an enable failure; otherwise it returns true.
     */
    boolean enableRuntime(NexCoreModule module) {
        validateRuntimeActivation(module);
        return enable(module, true);
    }

    /**
     * Refuses while any enabled module requires this one, so dependents must be disabled first; a
     * disable failure is rethrown as IllegalStateException.
     */
    boolean disableRuntime(NexCoreModule module) {
        List<String> dependents = dependencyResolver.enabledDependents(module.getId(), registry.enabledIds());
        if (!dependents.isEmpty()) {
            throw new IllegalStateException("Module '" + module.getId()
                    + "' is required by enabled module(s): " + String.join(", ", dependents)
                    + ". Disable those modules first.");
        }
        if (!module.supportsRuntimeDisable()) {
            throw new IllegalStateException("Module '" + module.getId()
                    + "' cannot be disabled safely at runtime. Restart the server after changing modules.yml.");
        }
        disable(module);
        return true;
    }

    /**
     * Non-throwing wrapper: any failure is logged at SEVERE and swallowed.
     */
    void reloadConfigured(Set<String> desired) {
        try {
            reloadConfiguredTransactional(desired);
        } catch (Exception exception) {
            plugin.getLogger().log(Level.SEVERE, "Failed to reload configured modules.", exception);
        }
    }

    /**
     * Every preflight check runs before any module changes state. Disabling walks the enabled ids
     * in reverse activation order so dependents stop before what they require. Enabling then walks
     * the desired order so dependencies start first, and desired modules that are already enabled
     * are reloaded instead. Exceptions from disable, enable or reload propagate to the caller as
     * soon as they occur.
     */
    void reloadConfiguredTransactional(Set<String> desired) throws Exception {
        preflightTransactionalReload(desired);

        List<String> enabledOrder = new ArrayList<>(dependencyResolver.activationOrder(registry.enabledIds()));
        Collections.reverse(enabledOrder);
        for (String id : enabledOrder) {
            NexCoreModule module = registry.requireRegistered(id);
            if (!desired.contains(id)) {
                disableStrict(module);
            }
        }

        for (String id : dependencyResolver.activationOrder(desired)) {
            NexCoreModule module = registry.requireRegistered(id);
            if (!module.isEnabled()) {
                // With throwOnFailure true this call throws instead of returning false, so its
                // result needs no check.
                validateConfiguredActivation(module, desired, true);
                enableStrict(module);
            } else {
                module.reload();
            }
        }
    }

    private void preflightTransactionalReload(Set<String> desired) {
        // The computed order is discarded; the call only lets any resolver exception surface
        // before state changes.
        dependencyResolver.activationOrder(desired);

        Set<String> enabled = registry.enabledIds();
        for (String id : desired) {
            NexCoreModule module = registry.requireRegistered(id);

            List<String> missing = dependencyResolver.missingRequired(id, desired);
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Module '" + id + "' requires configured module(s): "
                        + String.join(", ", missing) + ".");
            }

            List<String> conflicts = dependencyResolver.activeConflicts(id, desired);
            if (!conflicts.isEmpty()) {
                throw new IllegalStateException("Module '" + id + "' conflicts with configured module(s): "
                        + String.join(", ", conflicts) + ".");
            }

            // Every id in this loop comes from desired, so the check fires for a module that is
            // currently disabled and lacks runtime-disable support.
            if (module.isEnabled() != desired.contains(id) && !module.supportsRuntimeDisable()) {
                throw new IllegalStateException("Module '" + id
                        + "' cannot change enabled state during a transactional reload. Restart the server to apply modules.yml.");
            }
        }

        // Modules leaving the enabled set must support runtime disabling, since the reload will
        // disable them.
        for (String id : enabled) {
            if (desired.contains(id)) {
                continue;
            }
            NexCoreModule module = registry.requireRegistered(id);
            if (!module.supportsRuntimeDisable()) {
                throw new IllegalStateException("Module '" + id
                        + "' cannot be disabled during a transactional reload. Restart the server to apply modules.yml.");
            }
        }
    }

    /**
     * Unlike enable, exceptions are not caught here, so the reload stops at the first failure.
     */
    private void enableStrict(NexCoreModule module) throws Exception {
        module.enable();
        plugin.getLogger().info("Enabled module: " + module.getDisplayName()
                + " (" + module.getId() + ")");
        debugManager.debug("Module enabled: " + module.getId(), plugin.getLogger());
    }

    private void disableStrict(NexCoreModule module) throws Exception {
        module.disable();
        plugin.getLogger().info("Disabled module: " + module.getDisplayName()
                + " (" + module.getId() + ")");
    }

    /**
     * Each disable failure is logged and the loop moves on, so one failing module does not keep
     * the rest from shutting down.
     */
    void shutdown() {
        List<String> reverse = new ArrayList<>(dependencyResolver.activationOrder(registry.enabledIds()));
        Collections.reverse(reverse);
        for (String id : reverse) {
            NexCoreModule module = registry.requireRegistered(id);
            if (!module.isEnabled()) {
                continue;
            }
            try {
                module.disable();
            } catch (Exception exception) {
                plugin.getLogger().log(Level.SEVERE,
                        "Failed to cleanly disable module '" + module.getId()
                                + "' during shutdown.", exception);
            }
        }
    }

    ModuleDependencySpec dependencies(String id) {
        return registry.require(id).dependencies();
    }

    /**
     * A failure is always logged. With throwOnFailure it is also wrapped in IllegalStateException;
     * otherwise false is returned so startup can continue.
     */
    private boolean enable(NexCoreModule module, boolean throwOnFailure) {
        try {
            module.enable();
            plugin.getLogger().info("Enabled module: " + module.getDisplayName()
                    + " (" + module.getId() + ")");
            debugManager.debug("Module enabled: " + module.getId(), plugin.getLogger());
            return true;
        } catch (Exception exception) {
            plugin.getLogger().log(Level.SEVERE,
                    "Failed to enable module '" + module.getId() + "'.", exception);
            if (throwOnFailure) {
                throw new IllegalStateException("Failed to enable module '" + module.getId() + "'.", exception);
            }
            return false;
        }
    }

    /**
     * Unlike enable, a failure here is always rethrown after logging.
     */
    private void disable(NexCoreModule module) {
        try {
            module.disable();
            plugin.getLogger().info("Disabled module: " + module.getDisplayName()
                    + " (" + module.getId() + ")");
        } catch (Exception exception) {
            plugin.getLogger().log(Level.SEVERE,
                    "Failed to disable module '" + module.getId() + "'.", exception);
            throw new IllegalStateException("Failed to disable module '" + module.getId() + "'.", exception);
        }
    }

    private void validateRuntimeActivation(NexCoreModule module) {
        Set<String> enabled = registry.enabledIds();
        List<String> missing = dependencyResolver.missingRequired(module.getId(), enabled);
        if (!missing.isEmpty()) {
            throw new IllegalStateException("Module '" + module.getId()
                    + "' requires enabled module(s): " + String.join(", ", missing)
                    + ". Enable them first.");
        }
        List<String> conflicts = dependencyResolver.activeConflicts(module.getId(), enabled);
        if (!conflicts.isEmpty()) {
            throw new IllegalStateException("Module '" + module.getId()
                    + "' conflicts with enabled module(s): " + String.join(", ", conflicts) + ".");
        }
    }

    /**
     * Besides the configuration checks, each required module must already be enabled, which relies
     * on callers walking activation order.
     */
    private boolean validateConfiguredActivation(
            NexCoreModule module,
            Set<String> configured,
            boolean throwOnFailure) {
        List<String> missing = dependencyResolver.missingRequired(module.getId(), configured);
        if (!missing.isEmpty()) {
            return dependencyFailure(module,
                    "requires configured module(s): " + String.join(", ", missing),
                    throwOnFailure);
        }
        List<String> conflicts = dependencyResolver.activeConflicts(module.getId(), configured);
        if (!conflicts.isEmpty()) {
            return dependencyFailure(module,
                    "conflicts with configured module(s): " + String.join(", ", conflicts),
                    throwOnFailure);
        }
        for (String required : module.dependencies().required()) {
            NexCoreModule dependency = registry.requireRegistered(required);
            if (!dependency.isEnabled()) {
                return dependencyFailure(module,
                        "requires module '" + required + "', but it failed to enable",
                        throwOnFailure);
            }
        }
        return true;
    }

    /**
     * With throwOnFailure set this never returns; otherwise it logs at SEVERE and returns false.
     */
    private boolean dependencyFailure(NexCoreModule module, String reason, boolean throwOnFailure) {
        String message = "Cannot enable module '" + module.getId() + "': " + reason + ".";
        if (throwOnFailure) {
            throw new IllegalStateException(message);
        }
        plugin.getLogger().severe(message);
        return false;
    }
}
