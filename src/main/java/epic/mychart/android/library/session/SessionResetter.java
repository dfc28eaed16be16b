/*
 * Keeps process-wide counters under the class lock. resetSession starts a ticket life and clears
 * holds, while reset and onTokenUpdated restart it the same way. isExpired compares the time since
 * renewal against the timeout, unless a hold is in place.
 */
package epic.mychart.android.library.session;

/**
 * Tracks the life of the session ticket: it lasts the ticket timeout (from the sign-in response)
 * from its last renewal. While a screen holds the session (acquire), it is not counted as expired.
 */
public final class SessionResetter {
    private static long sTicketTimeoutMs;
    private static long sRenewedAt;
    private static int sHolds;

    private SessionResetter() {
    }

    /**
     * Starts a new ticket life with the given timeout in milliseconds (0: no limit).
     */
    public static synchronized void resetSession(long ticketTimeoutMs) {
        sTicketTimeoutMs = ticketTimeoutMs;
        sRenewedAt = System.currentTimeMillis();
        sHolds = 0;
    }

    /**
     * The session has just been used successfully; the ticket life starts again.
     */
    public static synchronized void reset() {
        sRenewedAt = System.currentTimeMillis();
    }

    public static synchronized void onTokenUpdated() {
        sRenewedAt = System.currentTimeMillis();
    }

    public static synchronized boolean isExpired() {
        // For example, with a 1200000 ms timeout and the last renewal 1200001 ms ago, no holds
        // gives expired; a timeout of 0 never expires.
        return sHolds == 0 && sTicketTimeoutMs > 0 && System.currentTimeMillis() - sRenewedAt > sTicketTimeoutMs;
    }

    public static synchronized void acquire() {
        sHolds++;
    }

    public static synchronized void release() {
        // Unlike SessionEventLogger.release, this does not restart the ticket life, so time spent
        // held counts once the last hold ends.
        if (sHolds > 0) {
            sHolds--;
        }
    }
}
