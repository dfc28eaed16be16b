/*
 * Change callback for an observed value; it is passed the observer along with the previous and new
 * values.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

/**
 * Called with the old and new value when an observed value changes.
 */
public interface IPEChangeEventListener<ObserverType, Value> {
    void onChange(ObserverType observer, Value oldValue, Value newValue);
}
