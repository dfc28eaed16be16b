/*
 * Filters and de-duplicates lists through callbacks the caller supplies, always returning a new
 * list and leaving the input untouched.
 */
package com.brivitra.patientengagement.core.utilities;

import java.util.ArrayList;
import java.util.List;

public final class ListUtil {
    private ListUtil() {
    }

    public interface IConditionalPredicate<T> {
        boolean apply(T item);
    }

    public interface IDuplicateDetector<T> {
        boolean isDuplicate(T item1, T item2);
    }

    /**
     * Returns a new list with the items in order, leaving out each one that duplicates an earlier one.
     */
    public static <T> List<T> removeDuplicates(List<T> list, IDuplicateDetector<T> detector) {
        List<T> result = new ArrayList<>();
        // Each item is checked against every item kept so far, so the cost grows with the square
        // of the size, and the first of any duplicates wins. With a case-insensitive detector, a,
        // A, b gives a, b. A null list throws.
        for (T item : list) {
            boolean duplicate = false;
            for (T kept : result) {
                if (detector.isDuplicate(kept, item)) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Returns a new list with the items the predicate accepts; a null list gives an empty one.
     */
    public static <T> List<T> filter(List<T> list, IConditionalPredicate<T> predicate) {
        List<T> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        for (T item : list) {
            if (predicate.apply(item)) {
                result.add(item);
            }
        }
        return result;
    }
}
