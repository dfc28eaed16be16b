/*
 * Wraps AccessibilityManager to detect a screen reader and to speak a string resource through it.
 */
package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

/**
 * Accessibility checks.
 */
public final class AccessibilityUtil {
    private AccessibilityUtil() {
    }

    /**
     * True when a spoken-feedback service (TalkBack) is on.
     */
    public static boolean isTalkBackEnabled(Context context) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Screen readers switch on touch exploration, which separates them from other enabled
        // accessibility services; a missing manager counts as off.
        return manager != null && manager.isEnabled() && manager.isTouchExplorationEnabled();
    }

    /**
     * Speaks the text when TalkBack is on; does nothing otherwise.
     */
    public static void announceWithTalkBack(Context context, int resId) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // sendAccessibilityEvent throws when accessibility is disabled, hence the early return.
        // Any enabled service, not only TalkBack, receives the announcement.
        if (manager == null || !manager.isEnabled()) {
            return;
        }
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        event.getText().add(context.getString(resId));
        manager.sendAccessibilityEvent(event);
    }
}
