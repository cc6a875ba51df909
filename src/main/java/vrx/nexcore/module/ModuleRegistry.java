/*
 * Holds modules in a LinkedHashMap keyed by id, so every listing comes back in registration order,
 * and answers lookups and state queries over them. Keys are the ids as each module already
 * normalized them. get lowercases its argument, while requireRegistered matches the exact key.
 */
package vrx.nexcore.module;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

final class ModuleRegistry {

    private final Map<String, NexCoreModule> modules = new LinkedHashMap<>();

    /**
     * A second module with an existing id throws IllegalStateException, and the first module stays
     * registered.
     */
    void register(NexCoreModule module) {
        NexCoreModule previous = modules.putIfAbsent(module.getId(), module);
        if (previous != null) {
            throw new IllegalStateException("Duplicate module id: " + module.getId());
        }
    }

    /**
     * A null id gives empty. Other ids are lowercased but not trimmed, so "Homes" finds homes
     * while " homes" does not.
     */
    Optional<NexCoreModule> get(String id) {
        if (id == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(modules.get(id.toLowerCase(Locale.ROOT)));
    }

    NexCoreModule require(String id) {
        return get(id).orElseThrow(() -> new IllegalArgumentException("Unknown module: " + id));
    }

    /**
     * Exact-key lookup with no case folding; it fails with IllegalStateException rather than the
     * IllegalArgumentException that require throws.
     */
    NexCoreModule requireRegistered(String id) {
        NexCoreModule module = modules.get(id);
        if (module == null) {
            throw new IllegalStateException("Dependency metadata references unknown module: " + id);
        }
        return module;
    }

    /**
     * Returns a live read-only view, unlike ids, which copies the keys into a new set.
     */
    Collection<NexCoreModule> modules() {
        return Collections.unmodifiableCollection(modules.values());
    }

    Set<String> ids() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(modules.keySet()));
    }

    Set<String> loadedIds() {
        Set<String> loaded = new LinkedHashSet<>();
        for (NexCoreModule module : modules.values()) {
            if (module.isLoaded()) {
                loaded.add(module.getId());
            }
        }
        return Collections.unmodifiableSet(loaded);
    }

    Set<String> enabledIds() {
        Set<String> enabled = new LinkedHashSet<>();
        for (NexCoreModule module : modules.values()) {
            if (module.isEnabled()) {
                enabled.add(module.getId());
            }
        }
        return Collections.unmodifiableSet(enabled);
    }

    Map<String, ModuleDependencySpec> dependencySpecs() {
        Map<String, ModuleDependencySpec> specs = new LinkedHashMap<>();
        for (NexCoreModule module : modules.values()) {
            specs.put(module.getId(), module.dependencies());
        }
        return Collections.unmodifiableMap(specs);
    }
}
