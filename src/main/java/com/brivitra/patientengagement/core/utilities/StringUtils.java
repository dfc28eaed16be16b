/*
 * Null-tolerant string checks.
 */
package com.brivitra.patientengagement.core.utilities;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isNullOrWhiteSpace(CharSequence value) {
        // trim() drops every character up to U+0020, so text of only spaces, tabs and newlines
        // counts as blank.
        return value == null || value.toString().trim().isEmpty();
    }

    /**
     * Null-safe equality; two nulls are equal.
     */
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
