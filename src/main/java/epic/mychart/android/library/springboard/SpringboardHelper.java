/*
 * Keeps one process-wide list of springboard entry strings behind the class lock. getEntries
 * returns a copy, so callers cannot change the stored list, and setEntries replaces it whole.
 */
package epic.mychart.android.library.springboard;

import java.util.ArrayList;
import java.util.List;

/**
 * The springboard entries worked out for the signed-in session; a new sign-in drops them.
 */
public final class SpringboardHelper {
    private static final List<String> sEntries = new ArrayList<>();

    private SpringboardHelper() {
    }

    public static synchronized void reset() {
        sEntries.clear();
    }

    public static synchronized List<String> getEntries() {
        return new ArrayList<>(sEntries);
    }

    public static synchronized void setEntries(List<String> entries) {
        sEntries.clear();
        sEntries.addAll(entries);
    }
}
