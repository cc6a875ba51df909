/*
 * Holds three normalized, immutable sets of module ids: required, optional and conflicting. The
 * builder collects raw ids, and the private constructor, reached through build(), trims and
 * lowercases them, rejects malformed ids and requires the three sets to share no id. A single
 * shared empty instance is returned both by none() and by a builder with nothing added.
 */
package vrx.nexcore.module;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Declares module dependency semantics without coupling the metadata to a module instance.
 */
public final class ModuleDependencySpec {

    private static final ModuleDependencySpec NONE =
            new ModuleDependencySpec(Set.of(), Set.of(), Set.of());

    private final Set<String> required;
    private final Set<String> optional;
    private final Set<String> conflicts;

    private ModuleDependencySpec(Set<String> required, Set<String> optional, Set<String> conflicts) {
        this.required = normalized(required);
        this.optional = normalized(optional);
        this.conflicts = normalized(conflicts);
        // Runs on the normalized sets, so "Eco" as required and "eco" as optional are caught as
        // the same id.
        ensureDisjoint(this.required, this.optional, "required", "optional");
        ensureDisjoint(this.required, this.conflicts, "required", "conflicts");
        ensureDisjoint(this.optional, this.conflicts, "optional", "conflicts");
    }

    public static ModuleDependencySpec none() {
        return NONE;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Set<String> required() {
        return required;
    }

    public Set<String> optional() {
        return optional;
    }

    public Set<String> conflicts() {
        return conflicts;
    }

    /**
     * Each id is trimmed and lowercased with Locale.ROOT before matching, so " Economy " becomes
     * "economy", while an empty id or one starting with a hyphen is rejected. Ids that normalize
     * alike, such as "Eco" and "eco", merge into one entry. The result is a fresh set, so later
     * builder changes do not reach a spec that has already been built.
     */
    private static Set<String> normalized(Set<String> values) {
        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        for (String value : Objects.requireNonNull(values, "values")) {
            String id = Objects.requireNonNull(value, "module id").trim().toLowerCase(Locale.ROOT);
            if (!id.matches("[a-z0-9][a-z0-9-]*")) {
                throw new IllegalArgumentException("Invalid module dependency id: " + value);
            }
            normalized.add(id);
        }
        return Collections.unmodifiableSet(normalized);
    }

    private static void ensureDisjoint(Set<String> left, Set<String> right, String leftName, String rightName) {
        for (String id : left) {
            if (right.contains(id)) {
                throw new IllegalArgumentException("Module '" + id + "' cannot be both " + leftName
                        + " and " + rightName + ".");
            }
        }
    }

    public static final class Builder {

        /**
         * Ids are stored unchecked; a null or malformed id fails only when build() runs.
         */
        private final LinkedHashSet<String> required = new LinkedHashSet<>();
        private final LinkedHashSet<String> optional = new LinkedHashSet<>();
        private final LinkedHashSet<String> conflicts = new LinkedHashSet<>();

        public Builder dependsOn(String... ids) {
            Collections.addAll(required, ids);
            return this;
        }

        public Builder softDependsOn(String... ids) {
            Collections.addAll(optional, ids);
            return this;
        }

        public Builder conflictsWith(String... ids) {
            Collections.addAll(conflicts, ids);
            return this;
        }

        public ModuleDependencySpec build() {
            if (required.isEmpty() && optional.isEmpty() && conflicts.isEmpty()) {
                return ModuleDependencySpec.NONE;
            }
            return new ModuleDependencySpec(required, optional, conflicts);
        }
    }
}
