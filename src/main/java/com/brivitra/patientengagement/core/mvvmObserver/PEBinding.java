/*
 * Base for a binding between an observable and one observer. The observer is held only through a
 * weak reference, so a binding can be recognized as dead once the observer is collected.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

import java.lang.ref.WeakReference;

/**
 * A binding between an observable and one observer. The observer is held weakly, so a binding
 * never keeps its observer alive.
 */
abstract class PEBinding {
    private final WeakReference<Object> _observer;

    PEBinding(Object observer) {
        _observer = new WeakReference<>(observer);
    }

    Object getObserver() {
        return _observer.get();
    }

    boolean containsObserver(Object observer) {
        // Compares by identity; a null argument never matches, even after the observer has been
        // collected.
        return observer != null && _observer.get() == observer;
    }

    /**
     * False once the observer has been garbage collected, which marks the binding as dead.
     */
    boolean observerStillAllocated() {
        return _observer.get() != null;
    }
}
