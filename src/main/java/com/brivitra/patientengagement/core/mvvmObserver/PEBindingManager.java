/*
 * Process-wide index from each observer to the set of observables it is bound to.
 * notifyStoredBinding and notifyRemovedBinding keep it current, and getObservables reads it. All
 * methods are synchronized on the class, so the shared map is never changed concurrently.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Remembers which observables each observer is bound to.
 */
final class PEBindingManager {
    /**
     * Keys are weak, so an observer no longer referenced anywhere else drops out together with its
     * set; the sets hold their observables strongly.
     */
    private static final Map<Object, Set<PEObservable<?>>> sBindings = new WeakHashMap<>();

    private PEBindingManager() {
    }

    static synchronized void notifyStoredBinding(Object observer, PEObservable<?> observable) {
        Set<PEObservable<?>> observables = sBindings.get(observer);
        if (observables == null) {
            observables = new HashSet<>();
            sBindings.put(observer, observables);
        }
        // Because the value is a set, storing the same binding twice keeps a single entry.
        observables.add(observable);
    }

    static synchronized void notifyRemovedBinding(Object observer, PEObservable<?> observable) {
        Set<PEObservable<?>> observables = sBindings.get(observer);
        if (observables != null) {
            observables.remove(observable);
            if (observables.isEmpty()) {
                // The observer's entry is removed with its last observable, so the map never holds
                // empty sets.
                sBindings.remove(observer);
            }
        }
    }

    static synchronized Set<PEObservable<?>> getObservables(Object observer) {
        Set<PEObservable<?>> observables = sBindings.get(observer);
        // Returns a copy, or an empty set for an unknown observer, so callers can iterate it while
        // bindings are added or removed.
        return observables == null ? Collections.<PEObservable<?>>emptySet() : new HashSet<>(observables);
    }
}
