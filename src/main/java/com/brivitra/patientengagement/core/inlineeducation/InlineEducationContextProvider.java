/*
 * Process-wide store of the education context names the organization offers. setAvailableContexts
 * fills it, and the other methods query it by type or copy it out. Every method synchronizes on
 * the single instance, and lists are copied in and out, so no caller holds the stored list.
 */
package com.brivitra.patientengagement.core.inlineeducation;

import java.util.ArrayList;
import java.util.List;

/**
 * The inline-education sources the organization offers, as named by the sign-in response.
 */
public final class InlineEducationContextProvider {
    private static final InlineEducationContextProvider sInstance = new InlineEducationContextProvider();

    public enum InlineEducationType {
        LAB_RESULTS, KEYWORD_LAB_RESULTS
    }

    private final List<String> availableContexts = new ArrayList<>();

    private InlineEducationContextProvider() {
    }

    public static InlineEducationContextProvider getInlineEducationContextProviderInstance() {
        return sInstance;
    }

    public synchronized void setAvailableContexts(ArrayList<String> contexts) {
        // Replaces the stored names rather than merging them. A null list leaves nothing
        // available, so every type then reports unavailable.
        availableContexts.clear();
        if (contexts != null) {
            availableContexts.addAll(contexts);
        }
    }

    /**
     * True when the organization offers the context (named like the type).
     */
    public synchronized boolean isContextAvailable(InlineEducationType type) {
        // Matches the enum constant's exact name, case-sensitively. For example, LAB_RESULTS is
        // available only if the list holds the string "LAB_RESULTS".
        return availableContexts.contains(type.name());
    }

    public synchronized List<String> getAvailableContexts() {
        // Returns a copy, so changes the caller makes do not reach the stored list.
        return new ArrayList<>(availableContexts);
    }
}
