/*
 * Adds and reads are synchronized on the log, and the start time is fixed when the object is
 * built.
 */
package epic.mychart.android.library.general;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What happened during one signed-in session, with the time it started.
 */
public class AuditLog {
    private final long startTime = System.currentTimeMillis();
    private final List<String> entries = new ArrayList<>();

    public long getStartTime() {
        return startTime;
    }

    public synchronized void add(String entry) {
        entries.add(entry);
    }

    public synchronized List<String> getEntries() {
        // Returns a snapshot copy, so later adds don't show in it and callers can't modify it.
        return Collections.unmodifiableList(new ArrayList<>(entries));
    }
}
