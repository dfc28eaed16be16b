/*
 * Process-wide registry that maps each component key to the API object registered for it, reached
 * through the one static instance. Registration and lookup are synchronized on that instance, so
 * they may happen from any thread.
 */
package com.brivitra.patientengagement.core.component;

import androidx.annotation.Nullable;

import java.util.EnumMap;
import java.util.Map;

/**
 * Holds one registered API per component key. A component that is not registered is answered
 * with null, and callers check for it.
 */
public final class ComponentAPIProvider {
    private static final ComponentAPIProvider sInstance = new ComponentAPIProvider();

    private final Map<ComponentAPIKey, IComponentAPI> apis = new EnumMap<>(ComponentAPIKey.class);

    private ComponentAPIProvider() {
    }

    public static ComponentAPIProvider getComponentAPIProvider() {
        return sInstance;
    }

    public synchronized void register(ComponentAPIKey key, IComponentAPI api) {
        // Registering null removes the key, so later get calls answer null.
        if (api == null) {
            apis.remove(key);
        } else {
            apis.put(key, api);
        }
    }

    @Nullable
    public synchronized <T extends IComponentAPI> T get(ComponentAPIKey key, Class<T> type) {
        IComponentAPI api = apis.get(key);
        // Answers null both when nothing is registered and when the registered object does not
        // implement the requested type, so a type mismatch never throws ClassCastException.
        return type.isInstance(api) ? type.cast(api) : null;
    }
}
