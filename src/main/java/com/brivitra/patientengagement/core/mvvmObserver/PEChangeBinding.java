/*
 * Adapts a two-value change listener onto the generic delegate mechanism. Each change travels as
 * one PEChangeOutputs object carrying the old and new value, and the wrapped callback unpacks it
 * into two arguments.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

/**
 * Special binding used for binding to ObservableObject's onChange event.
 * @param <Value> the value that was changed.
 */
final class PEChangeBinding<Value> extends PEBinding {
    /**
     * Bundles old and new value so both pass through a delegate callback that takes a single
     * argument.
     */
    static class PEChangeOutputs<OutputValue> {
        OutputValue _oldValue;
        OutputValue _newValue;
        PEChangeOutputs(OutputValue oldValue, OutputValue newValue) {
            _oldValue = oldValue;
            _newValue = newValue;
        }
    }

    PEDelegated<PEChangeOutputs<Value>> _changeDelegate;

    <ObserverType> PEChangeBinding(ObserverType observer, final IPEChangeEventListener<ObserverType, Value> callbacks) {
        super(observer);
        _changeDelegate = new PEDelegated<>();
        _changeDelegate.delegate(observer, new PEDelegated.IPEDelegatedCallback<ObserverType, PEChangeOutputs<Value>>() {
            @Override
            public void onCallback(ObserverType observer, final PEChangeOutputs<Value> outputs) {
                // A null outputs object is still reported, as a change from null to null, so
                // listeners must tolerate both values being null.
                if (outputs == null) {
                    callbacks.onChange(observer,null, null);
                }
                else {
                    callbacks.onChange(observer, outputs._oldValue, outputs._newValue);
                }
            }
        });
    }
}
