package com.brivitra.patientengagement.core.utilities;

import java.util.ArrayList;
import java.util.List;

public final class ListUtil {
    private ListUtil() {
    }

    public interface IConditionalPredicate<T> {
        boolean apply(T item);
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
