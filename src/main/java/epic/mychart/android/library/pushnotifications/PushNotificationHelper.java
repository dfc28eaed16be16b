/*
 * Static helpers for push notifications. They check a forwarding address and fetch the server's
 * push registration through ServiceCallTask. They also compare the opened push against the
 * signed-in session and current patient held by PushNotificationManager and AppConfig.
 */
package epic.mychart.android.library.pushnotifications;

import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.AppConfig;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceCallTask;

public final class PushNotificationHelper {
    private PushNotificationHelper() {
    }

    public interface PushDetailsCallback {
        /**
         * @param details the registration, or null when it could not be loaded
         */
        void onResult(PushNotificationDetails details);
    }

    public static boolean isForwardingAddressValid(String address) {
        return address != null && (address.startsWith("https://") || address.startsWith("http://"));
    }

    /**
     * Asks the server for the registration of the push token ("{ws}_2014/push/details/{token}").
     */
    public static void loadDetails(String token, final PushDetailsCallback callback) {
        // The callback runs once either way; on error the ServiceError is dropped and the callback
        // gets null.
        ServiceCallTask<PushNotificationDetails> task = new ServiceCallTask<>(new ResponseCallback<PushNotificationDetails>() {
            @Override
            public void onResponse(PushNotificationDetails details) {
                callback.onResult(details);
            }

            @Override
            public void onError(ServiceError error) {
                callback.onResult(null);
            }
        });
        task.setServiceVersion(ServiceCallTask.ServiceVersion.MyChart_2014_Service);
        // The token is the path's single parameter; the class and element name tell the task what
        // to parse.
        task.getObjectForAccount("push/details", new String[]{token}, PushNotificationDetails.class, "PushNotificationDetails", -1);
    }

    /**
     * True until the signed-in session opens a push (PushNotificationManager.onNotificationLaunched).
     */
    public static boolean isFreshLaunch() {
        // Always false when nobody is signed in.
        return AppConfig.isLoggedIn() && !PushNotificationManager.getInstance().hasLaunchedInSession();
    }

    /**
     * Whether the opened push is about the patient the app currently shows.
     */
    public static boolean isCurrentPatientMatch() {
        PatientAccess patient = AppConfig.getCurrentPatient();
        // Both ids must be non-null and equal, so a push whose link had no "wprid" never matches.
        return patient != null && patient.getAccountId() != null
                && patient.getAccountId().equals(PushNotificationManager.getInstance().getAccountId());
    }
}
