/*
 * Keeps process-wide counters under the class lock. record starts tracking and clears holds, and
 * logSessionEvent and release refresh the last-activity time. isTimedOut compares the idle time
 * against the timeout, unless a hold is in place.
 */
package epic.mychart.android.library.session;

/**
 * Tracks user activity in the signed-in session; the session times out after the device timeout
 * (from the sign-in response) without activity. While a screen holds the session (acquire), it
 * does not time out.
 */
public final class SessionEventLogger {
    private static long sTimeoutMs;
    private static long sLastEvent;
    private static int sHolds;

    private SessionEventLogger() {
    }

    /**
     * Starts tracking with the given inactivity timeout in milliseconds (0: none).
     */
    public static synchronized void record(long timeoutMs) {
        sTimeoutMs = timeoutMs;
        sLastEvent = System.currentTimeMillis();
        sHolds = 0;
    }

    public static synchronized void logSessionEvent() {
        sLastEvent = System.currentTimeMillis();
    }

    public static synchronized boolean isTimedOut() {
        // For example, with a 600000 ms timeout and the last event 600001 ms ago, no holds gives
        // true and one hold gives false; a timeout of 0 never times out.
        return sHolds == 0 && sTimeoutMs > 0 && System.currentTimeMillis() - sLastEvent > sTimeoutMs;
    }

    public static synchronized void acquire() {
        sHolds++;
    }

    public static synchronized void release() {
        if (sHolds > 0) {
            sHolds--;
        }
        // Restarting the idle clock on release means time spent held never counts toward the
        // timeout.
        sLastEvent = System.currentTimeMillis();
    }
}
