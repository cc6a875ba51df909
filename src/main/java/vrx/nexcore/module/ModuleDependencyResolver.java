/*
 * Checks a map of module dependency specs once, at construction, and then answers ordering and
 * compatibility questions against it. The constructor copies the map and rejects self-references,
 * references to ids absent from the map, and cycles among required dependencies. The queries take
 * caller-supplied id collections, such as enabled or requested ids, and return immutable lists.
 * activationOrder and enabledDependents follow the copied map's key order, so their results are
 * stable for a given input order.
 */
package vrx.nexcore.module;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class ModuleDependencyResolver {

    private final Map<String, ModuleDependencySpec> specs;

    ModuleDependencyResolver(Map<String, ModuleDependencySpec> specs) {
        // Copied into a LinkedHashMap, which keeps the caller's iteration order and is unaffected
        // by later changes to the caller's map.
        this.specs = Collections.unmodifiableMap(new LinkedHashMap<>(Objects.requireNonNull(specs, "specs")));
        validateReferences();
        validateCycles();
    }

    /**
     * Returns the requested ids that have specs, each placed after any of its required
     * dependencies that are also requested. Requested ids without a spec are dropped, and required
     * ids outside the request are not added. Example: map order [x, y], x requires y, both
     * requested: visiting x first recurses into y, giving [y, x].
     */
    List<String> activationOrder(Collection<String> requested) {
        LinkedHashSet<String> requestedSet = new LinkedHashSet<>(requested);
        List<String> ordered = new ArrayList<>();
        Set<String> visited = new LinkedHashSet<>();

        for (String id : specs.keySet()) {
            if (requestedSet.contains(id)) {
                appendRequiredFirst(id, requestedSet, visited, ordered);
            }
        }
        return List.copyOf(ordered);
    }

    /**
     * Only required links count here; an enabled module that lists dependencyId as optional or
     * conflicting is not returned.
     */
    List<String> enabledDependents(String dependencyId, Collection<String> enabledIds) {
        Set<String> enabled = Set.copyOf(enabledIds);
        List<String> dependents = new ArrayList<>();
        for (String id : specs.keySet()) {
            if (enabled.contains(id)
                    && !id.equals(dependencyId)
                    && specs.get(id).required().contains(dependencyId)) {
                dependents.add(id);
            }
        }
        return List.copyOf(dependents);
    }

    /**
     * Throws IllegalArgumentException for an id with no spec; otherwise returns its required ids
     * that are absent from the given collection, in declared order.
     */
    List<String> missingRequired(String id, Collection<String> activeOrRequested) {
        Set<String> available = Set.copyOf(activeOrRequested);
        List<String> missing = new ArrayList<>();
        for (String dependency : spec(id).required()) {
            if (!available.contains(dependency)) {
                missing.add(dependency);
            }
        }
        return List.copyOf(missing);
    }

    /**
     * Conflicts are checked in both directions: ids this module declares, plus active modules
     * whose own specs name this id. Active ids without a spec are skipped in the second pass, and
     * the LinkedHashSet keeps an id found by both passes only once.
     */
    List<String> activeConflicts(String id, Collection<String> activeOrRequested) {
        Set<String> active = Set.copyOf(activeOrRequested);
        LinkedHashSet<String> conflicts = new LinkedHashSet<>();
        for (String conflict : spec(id).conflicts()) {
            if (active.contains(conflict)) {
                conflicts.add(conflict);
            }
        }
        for (String activeId : active) {
            ModuleDependencySpec activeSpec = specs.get(activeId);
            if (activeSpec != null && activeSpec.conflicts().contains(id)) {
                conflicts.add(activeId);
            }
        }
        return List.copyOf(conflicts);
    }

    private ModuleDependencySpec spec(String id) {
        ModuleDependencySpec spec = specs.get(id);
        if (spec == null) {
            throw new IllegalArgumentException("Unknown module: " + id);
        }
        return spec;
    }

    /**
     * Depth-first post-order: dependencies are appended before the id itself, and the visited set
     * keeps each id to one entry even when several modules require it.
     */
    private void appendRequiredFirst(String id, Set<String> requested, Set<String> visited, List<String> ordered) {
        if (!visited.add(id)) {
            return;
        }
        for (String dependency : spec(id).required()) {
            if (requested.contains(dependency)) {
                appendRequiredFirst(dependency, requested, visited, ordered);
            }
        }
        ordered.add(id);
    }

    private void validateReferences() {
        for (Map.Entry<String, ModuleDependencySpec> entry : specs.entrySet()) {
            String owner = entry.getKey();
            ModuleDependencySpec spec = entry.getValue();
            // Optional and conflict ids must also name known modules, even though only required
            // ids affect ordering.
            for (String id : union(spec.required(), spec.optional(), spec.conflicts())) {
                if (owner.equals(id)) {
                    throw new IllegalStateException("Module '" + owner + "' cannot depend on or conflict with itself.");
                }
                if (!specs.containsKey(id)) {
                    throw new IllegalStateException("Module '" + owner + "' references unknown module '" + id + "'.");
                }
            }
        }
    }

    @SafeVarargs
    private static Set<String> union(Set<String>... sets) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (Set<String> set : sets) {
            result.addAll(set);
        }
        return result;
    }

    /**
     * Only required edges are followed, so two modules may list each other as optional without
     * counting as a cycle.
     */
    private void validateCycles() {
        Map<String, VisitState> states = new HashMap<>();
        List<String> path = new ArrayList<>();
        for (String id : specs.keySet()) {
            visit(id, states, path);
        }
    }

    /**
     * VISITING marks ids on the current path and DONE marks fully checked ones, so each id is
     * explored once. Reaching a VISITING id means a cycle: for a requires b and b requires a, the
     * path is [a, b] and the message reads a -> b -> a.
     */
    private void visit(String id, Map<String, VisitState> states, List<String> path) {
        VisitState state = states.get(id);
        if (state == VisitState.DONE) {
            return;
        }
        if (state == VisitState.VISITING) {
            int start = path.indexOf(id);
            List<String> cycle = new ArrayList<>(path.subList(Math.max(0, start), path.size()));
            cycle.add(id);
            throw new IllegalStateException("Module dependency cycle detected: " + String.join(" -> ", cycle));
        }

        states.put(id, VisitState.VISITING);
        path.add(id);
        for (String dependency : spec(id).required()) {
            visit(dependency, states, path);
        }
        path.remove(path.size() - 1);
        states.put(id, VisitState.DONE);
    }

    private enum VisitState {
        VISITING,
        DONE
    }
}
