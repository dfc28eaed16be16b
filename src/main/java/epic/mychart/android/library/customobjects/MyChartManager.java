/*
 * Holds process-wide state about the host app and its organization server: the current
 * Application, found by reflection, plus the server URL, an optional redirect home URL,
 * per-account home URLs, the chosen organization and the sign-in labels. Set the server URL first
 * and any redirect after it, because setServerUrl clears the redirect. getUrlForWebServices then
 * builds the service base from whichever URL is current. Branding checks read the Branding_URL
 * resource through getContext. getMainActivityIntentInternal rebuilds the host app's launcher
 * intent.
 */
package epic.mychart.android.library.customobjects;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.prelogin.WebServer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The app the library runs in and the organization server it talks to. The web-service base
 * ("{ws}") is the organization's URL (or the home URL the server redirected to) followed by
 * "PortalServices"; versioned routes are appended to it as "{ws}_2015/route".
 */
public final class MyChartManager {
    /**
     * KeyValueStore keys: a user-entered server (a web server or a phonebook .xml) and the
     * phonebook address.
     */
    public static final String sPrefKeyCustomServer = "Preference_CustomServer";
    public static final String sPrefKeyPhoneBook = "Preference_PhoneBook";

    private static final String SERVICES_PATH = "PortalServices";

    /**
     * The reflective handle is looked up on the first getContext call and reused by every later
     * call.
     */
    private static Method sCurrentApplication;
    private static String sServerUrl;
    private static String sRedirectToHomeUrl;
    private static WebServer sOrganization;
    private static String sLoginIdLabel;
    private static String sLoginPasswordLabel;
    /**
     * Home URLs indexed by account position and replaced as a whole by setHomeUrls; while it is
     * empty, every account falls back to the shared base.
     */
    private static List<String> sHomeUrls = new ArrayList<>();

    private MyChartManager() {
    }

    /**
     * The running application, found through the platform's activity thread; the library has no
     * entry point of its own where the app hands it a context.
     */
    public static Context getContext() {
        try {
            if (sCurrentApplication == null) {
                sCurrentApplication = Class.forName("android.app.ActivityThread").getMethod("currentApplication");
            }
            // The receiver is null because the method is static. Any reflective failure (missing
            // class or method, denied access, an error inside the call) becomes an
            // IllegalStateException, so callers never handle a checked exception.
            return (Application) sCurrentApplication.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application context", e);
        }
    }

    /**
     * A branded app is built for one organization: its Branding_URL resource names the server.
     */
    public static boolean isBrandedApp() {
        return !getContext().getString(R.string.Branding_URL).trim().isEmpty();
    }

    /**
     * Branded apps are submitted to the store by the organization itself.
     */
    public static boolean isSelfSubmittedApp() {
        return isBrandedApp();
    }

    /**
     * The vendor's own (unbranded) app, which lists the organizations of the directory.
     */
    public static boolean isEpicSubmittedApp() {
        return !isSelfSubmittedApp();
    }

    public static String getAppId() {
        return getContext().getPackageName();
    }

    public static void setServerUrl(String serverUrl) {
        // Clearing here keeps a redirect learned from an earlier server off a newly chosen one.
        sServerUrl = serverUrl;
        sRedirectToHomeUrl = null;
    }

    /**
     * A blank URL clears the redirect, so the organization's own URL is used again.
     */
    public static void setRedirectToHomeUrl(String homeUrl) {
        // For example, " host/app " is stored as "host/app", while null, empty or whitespace-only
        // input is stored as null.
        sRedirectToHomeUrl = homeUrl == null || homeUrl.trim().isEmpty() ? null : homeUrl.trim();
    }

    private static String toServicesUrl(String serverUrl) {
        if (serverUrl == null) {
            return "";
        }
        // A slash is added only when missing, so "host/app" and "host/app/" both give
        // "host/app/PortalServices"; a null URL gives an empty string.
        return (serverUrl.endsWith("/") ? serverUrl : serverUrl + "/") + SERVICES_PATH;
    }

    public static String getUrlForWebServices() {
        return toServicesUrl(sRedirectToHomeUrl != null ? sRedirectToHomeUrl : sServerUrl);
    }

    /**
     * The web-service base for one patient account: its home URL when it has one.
     */
    public static String getUrlForWebServices(int accountIndex) {
        // An index that is negative or too large (such as 3 when there are two home URLs) falls
        // back to the shared base instead of throwing.
        if (accountIndex >= 0 && accountIndex < sHomeUrls.size()) {
            String homeUrl = sHomeUrls.get(accountIndex);
            if (homeUrl != null && !homeUrl.trim().isEmpty()) {
                return toServicesUrl(homeUrl.trim());
            }
        }
        return getUrlForWebServices();
    }

    public static void setHomeUrls(ArrayList<String> homeUrls) {
        // The list is copied, so later changes to the caller's list are not seen; a null argument
        // makes the copy constructor throw NullPointerException.
        sHomeUrls = new ArrayList<>(homeUrls);
    }

    public static void setOrganization(WebServer organization) {
        sOrganization = organization;
    }

    public static WebServer getOrganization() {
        return sOrganization;
    }

    public static void setLoginIdLabel(String label) {
        sLoginIdLabel = label;
    }

    public static String getLoginIdLabel() {
        return sLoginIdLabel;
    }

    public static void setLoginPasswordLabel(String label) {
        sLoginPasswordLabel = label;
    }

    public static String getLoginPasswordLabel() {
        return sLoginPasswordLabel;
    }

    /**
     * The app's own start screen (its launcher activity), above anything the library opened.
     */
    public static Intent getMainActivityIntentInternal(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            // CLEAR_TOP finishes the activities above an existing launcher activity in the task
            // instead of stacking a new copy on them.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        return intent;
    }
}
