/*
 * Writes library messages to the Android log under one tag: plain messages at info level, and
 * service failures at warning level with the status code, request URL and exception appended when
 * an error is given.
 */
package epic.mychart.android.library.utilities;

import android.util.Log;

import epic.mychart.android.library.customobjects.ServiceError;

public final class AppLogger {
    private static final String TAG = "MyChartLibrary";
    private static final AppLogger sInstance = new AppLogger();

    private AppLogger() {
    }

    public static AppLogger getInstance() {
        return sInstance;
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    public void logError(ServiceError error, String message) {
        Log.w(TAG, message + (error == null ? "" : " (status " + error.getStatusCode() + ", " + error.getRequestUrl() + ")"),
                error == null ? null : error.getException());
    }
}
