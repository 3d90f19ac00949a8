package com.alneren;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class Dependency<T extends Dependency<T>> {
    private boolean visited = false;
    private boolean valid = false;

    /**
     * Was this object verified to use only valid references during the ordering process
     */
    public boolean isValid() {
        return this.valid;
    }

    /**
     * Order the object set based on dependency relationships.
     * This performs a depth first search visit of the dependency tree.
     * Cycles are determined to be invalid, except for direct self-references when
     * allowCircularReferences is set.
     * @param order Object list sorted so that each object's dependencies come before the object while preserving order
     * @param allowCircularReferences If true, a direct self-reference is skipped instead of being treated as a cycle.
     * @return true if ordering was successful, false if there is a cyclic dependency
     */
    public boolean orderDependencies(List<T> order, boolean allowCircularReferences) {
        // The visited flag is never reset, so an object is ordered at most once. An object reached
        // again while its own dependencies are still being visited still has valid == false, which
        // is how a cycle reports false.
        if(!this.visited) {
            this.visited = true;

            List<T> dependencies = getResolvedDependencies();
            if(dependencies == null) dependencies = Collections.emptyList();

            // reduce evaluates every dependency without stopping early, so all of them are added
            // to the order even after a failure. An empty list gives true.
            this.valid = dependencies.stream()
                .filter(Objects::nonNull)
                .filter(d -> d != this || !allowCircularReferences) // SKIP SELF REFERENCES IF ALLOWING CIRCULARS.
                .map(d -> d.orderDependencies(order, allowCircularReferences))
                .reduce(Boolean.TRUE, Boolean::logicalAnd)
            ;

            // Added only after its dependencies, which gives the post-order.
            order.add((T)this);
        }

        return this.valid;
    }

    public abstract List<T> getResolvedDependencies();
}
