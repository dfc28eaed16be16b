/*
 * Holds one shared list of alert texts and a stale flag, both guarded by the instance lock.
 * refreshAlerts empties the list and marks it stale. A loader checks needsLoad and hands its
 * result to setAlerts, which replaces the list and clears the flag.
 */
package epic.mychart.android.library.alerts;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's alerts. They belong to one session: a new sign-in drops the old ones so
 * they are loaded again.
 */
public final class AlertManager {
    private static final AlertManager sInstance = new AlertManager();

    private final List<String> alerts = new ArrayList<>();
    private boolean stale = true;

    private AlertManager() {
    }

    public static AlertManager getInstance() {
        return sInstance;
    }

    public synchronized void refreshAlerts() {
        alerts.clear();
        stale = true;
    }

    public synchronized boolean needsLoad() {
        return stale;
    }

    public synchronized void setAlerts(List<String> loaded) {
        alerts.clear();
        alerts.addAll(loaded);
        stale = false;
    }

    public synchronized List<String> getAlerts() {
        // Returns a copy, so a caller can read it while another thread replaces the alerts.
        return new ArrayList<>(alerts);
    }
}
