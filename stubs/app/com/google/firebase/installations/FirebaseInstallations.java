// Stand-in for Firebase Installations (needs Google's servers, not reachable here): one installation
// id generated per install and kept for it, and an auth token handed out for that id. A test may
// take the servers away, and then a forced token refresh fails as the real one does offline.
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.UUID;

public final class FirebaseInstallations
{
    private static FirebaseInstallations instance;
    private static boolean serversReachable = true;

    /**
     * Made anew in each process and never saved, where Firebase keeps the installation id across
     * restarts.
     */
    private final String id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
    private InstallationTokenResult token;

    public static synchronized FirebaseInstallations getInstance()
    {
        if (instance == null)
        {
            instance = new FirebaseInstallations();
        }
        return instance;
    }

    public static void setServersReachable(boolean reachable)
    {
        serversReachable = reachable;
    }

    public Task<String> getId()
    {
        return Tasks.forResult(id);
    }

    /**
     * A new token on a forced refresh or the first call, else the one handed out before. Without the
     * servers, only the one handed out before.
     */
    public synchronized Task<InstallationTokenResult> getToken(boolean forceRefresh)
    {
        if (!serversReachable && (forceRefresh || token == null))
        {
            return Tasks.forException(new IOException("Firebase Installations servers unreachable"));
        }
        // Tokens never expire here; Firebase also fetches a new one once the cached token expires.
        if (forceRefresh || token == null)
        {
            token = new InstallationTokenResult(id + ":" + UUID.randomUUID());
        }
        return Tasks.forResult(token);
    }
}
