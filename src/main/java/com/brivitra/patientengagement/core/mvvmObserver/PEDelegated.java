/*
 * Holds one callback and a weakly referenced observer; invoke passes the outputs back to the
 * callback together with that observer.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

import java.lang.ref.WeakReference;

/**
 * Forwards outputs to one callback together with its (weakly held) observer.
 */
final class PEDelegated<Outputs> {
    interface IPEDelegatedCallback<ObserverType, Outputs> {
        void onCallback(ObserverType observer, Outputs outputs);
    }

    /**
     * Both fields start null and are replaced by each delegate call, so only the latest observer
     * and callback are kept.
     */
    private WeakReference<Object> _observer;
    private IPEDelegatedCallback<Object, Outputs> _callback;

    @SuppressWarnings("unchecked")
    <ObserverType> void delegate(ObserverType observer, IPEDelegatedCallback<ObserverType, Outputs> callback) {
        _observer = new WeakReference<Object>(observer);
        // The cast is unchecked, but invoke only ever passes the observer stored alongside, which
        // has the type the callback expects.
        _callback = (IPEDelegatedCallback<Object, Outputs>) callback;
    }

    /**
     * Does nothing once the observer is gone.
     */
    void invoke(Outputs outputs) {
        // Also does nothing before delegate has been called, because both fields are still null.
        Object observer = _observer == null ? null : _observer.get();
        if (observer != null && _callback != null) {
            _callback.onCallback(observer, outputs);
        }
    }
}
