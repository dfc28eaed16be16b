/*
 * Gathers the library's session and transport helpers. Ending a session always goes through
 * endSession, which logout and reset both call, so the stored session is cleared before the event
 * is recorded and the session is reset. Fire-and-forget requests read their URL and headers on the
 * caller's thread. They are then sent one at a time on a shared single background thread. The
 * remaining helpers close streams, build and start app intents, and format money in the app's
 * chosen language.
 */
package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.RequestRecord;
import epic.mychart.android.library.general.SamlLogoutSession;
import epic.mychart.android.library.session.SessionEventLogger;
import epic.mychart.android.library.session.SessionResetter;
import epic.mychart.android.library.springboard.CustomFeature;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Session and transport chores shared by the library: closing streams, the user agent, ending a
 * session, and fire-and-forget requests.
 */
public final class CurrencyFormatter {
    /**
     * Has only one worker thread, so queued requests go out one by one in the order sendRequest
     * was called, and all callers share it.
     */
    private static final ExecutorService sRequestExecutor = Executors.newSingleThreadExecutor();

    private CurrencyFormatter() {
    }

    /**
     * Ignores null and swallows an IOException from close, so it fits finally blocks and the
     * request body stream below.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Base64 text as bytes; null for null.
     */
    public static byte[] decodeBytes(String base64) {
        // Uses the DEFAULT flags. Text that is not valid Base64 makes android.util.Base64 throw
        // IllegalArgumentException.
        return base64 == null ? null : android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
    }

    public static String getUserAgent() {
        Context context = MyChartManager.getContext();
        // Without a library context the package part falls back to the word app, so the header
        // keeps the same shape.
        String app = context == null ? "app" : context.getPackageName();
        return "MyChartLibrary/1.0 (Android " + Build.VERSION.RELEASE + "; " + app + ")";
    }

    /**
     * The server URL may not be overridden while a user is signed in.
     */
    public static boolean isSuppressed() {
        return AppConfig.isLoggedIn();
    }

    /**
     * Ends the signed-in session on this device.
     */
    public static void endSession() {
        AppConfig.clearSession();
        // Order matters here. The stored session is cleared first, then the event is recorded and
        // the session is reset, each with 0.
        SessionEventLogger.record(0);
        SessionResetter.resetSession(0);
    }

    /**
     * Signs the user out: ends the web (SAML) sign-in session when there is one, ends the session
     * and returns to the app's start screen, closing the screens opened above it. The timeout and
     * organization-switch variants have nothing more to do in this app, so both flags lead to the
     * same.
     */
    public static void logout(Context context, boolean isTimeout, boolean isSwitchingOrganization) {
        // The web sign-in is ended before endSession clears the stored session.
        if (SamlLogoutSession.hasSession()) {
            SamlLogoutSession.logout(context, null, false);
        }
        endSession();
        // When the app gives no main activity intent, the session still ends but no screen is
        // started.
        Intent intent = MyChartManager.getMainActivityIntentInternal(context);
        if (intent != null) {
            // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is
            // not an Activity, such as the application context.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Drops what a sign-in that did not finish left behind.
     */
    public static void reset(Context context) {
        endSession();
    }

    /**
     * A screen that needs the session, recreated after the session ended, closes itself; returns
     * true when it did.
     */
    public static boolean handleFinishFlow(Bundle savedInstanceState, Activity activity) {
        // A non-null bundle means the screen is being recreated, and a null sign-in response then
        // means the session ended in the meantime. A first launch never finishes here.
        if (savedInstanceState != null && AppConfig.getAuthenticateResponse() == null) {
            activity.finish();
            return true;
        }
        return false;
    }

    /**
     * Sends the request on a background thread and ignores the answer. The URL and the
     * Authorization header are taken now, so ending the session right after does not affect it.
     */
    public static void sendRequest(final RequestRecord record) {
        // Everything the request needs from session state is read here, on the calling thread. The
        // route comes from the record's id and is joined to the web-services base URL with a
        // slash.
        final String url = MyChartManager.getUrlForWebServices() + "/" + record.getId().getRoute();
        // Only authenticated records with a stored username carry this header. Its value is the
        // fixed prefix followed by the client's authorization value. Otherwise no Authorization
        // header is sent.
        final String authorization = record.isAuthenticated() && AppConfig.getUsername() != null
                ? "MyChart " + WebServiceClient.getAuthorizationHeader() : null;
        final String userAgent = getUserAgent();
        final String websiteName = AppConfig.getWebsiteName();
        sRequestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    // The connect and read phases each wait up to 30 seconds, so a stalled server
                    // can hold the single worker for about a minute before the next queued request
                    // runs.
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(30000);
                    // The method's enum name is upper-cased with the US locale, e.g. Get becomes
                    // GET, so the device language cannot change the letters.
                    connection.setRequestMethod(record.getMethod().name().toUpperCase(java.util.Locale.US));
                    connection.setRequestProperty("User-Agent", userAgent);
                    if (websiteName != null) {
                        connection.setRequestProperty("X-Epic-WebsiteName", websiteName);
                    }
                    if (authorization != null) {
                        connection.setRequestProperty("Authorization", authorization);
                    }
                    // Every method except GET sends the record body as text/xml. The stream is
                    // closed before the response code is read.
                    if (record.getMethod() != RequestRecord.RequestMethod.Get) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "text/xml");
                        OutputStream out = connection.getOutputStream();
                        out.write(StringChecks.toBytes(record.getBody()));
                        closeQuietly(out);
                    }
                    // Reading the response code is what sends the request and waits for the
                    // answer. The code is only logged.
                    AppLogger.getInstance().log(record.getId() + " answered " + connection.getResponseCode());
                } catch (IOException e) {
                    AppLogger.getInstance().log(record.getId() + " failed: " + e.getMessage());
                } finally {
                    // Disconnect runs on success and failure alike and releases the connection.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }

    /**
     * Opens the package's app, or its store page when it is not installed; with a URL, the URL in
     * that app.
     */
    public static Intent buildAppIntent(Context context, String packageName, String url) {
        // With a URL, the view intent is limited to that package, so no other app is offered. If
        // the package is missing, starting it fails, which launchIntent logs.
        if (!StringChecks.isNullOrEmpty(url)) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(packageName);
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        return intent != null ? intent : new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    }

    /**
     * Starts the intent (for a result when the request code is 0 or more) and closes the screen
     * when asked; when nothing on the device opens it, that is logged under the feature's name.
     */
    public static void launchIntent(Activity activity, Intent intent, String featureName, boolean finishActivity,
                                    int requestCode, CustomFeature.FeatureType featureType) {
        try {
            // A negative request code means no result is expected, so plain startActivity is used.
            if (requestCode >= 0) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            // When no app handles the intent, the failure is logged and the method returns before
            // finishing, so the current screen stays open.
            AppLogger.getInstance().log(featureType + " " + featureName + ": nothing opens " + intent.getData());
            return;
        }
        if (finishActivity) {
            activity.finish();
        }
    }

    /**
     * The amount as money in the app's language, e.g. $12.50.
     */
    public static String format(BigDecimal amount) {
        // Builds a new currency formatter on every call. Symbol, separators and decimals follow
        // the chosen locale, e.g. de-DE formats 12.5 as 12,50 €.
        return NumberFormat.getCurrencyInstance(LocaleUtil.getAppLocale()).format(amount);
    }
}
