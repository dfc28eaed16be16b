/*
 * Static access point for the signed-in session and the saved server settings. Session values live
 * in one locked map keyed by strings; getters cast what they find and fall back to defaults (-1,
 * an empty list, UNKNOWN, zero feature bits) when a key is missing. Feature checks read a per-year
 * bit word from that map and test a feature enum's bit, while named features and security points
 * ask the stored sign-in response. The chosen web server sits in a static field, with its
 * organization id also written to KeyValueStore. The user and patient contexts are built from it
 * plus the session.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.general.TermsDisclaimerState;
import epic.mychart.android.library.medications.Medication;
import epic.mychart.android.library.prelogin.PreLoginFlow;
import epic.mychart.android.library.prelogin.WebServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The signed-in session ("keep_*" values, held in memory and cleared at each sign-in) and the
 * saved server settings (kept in KeyValueStore).
 *
 * Feature bits: each AuthenticateResponse feature enum lives in one of the AvailableXXXXFeatures
 * words of the sign-in response: MobileFeature 2011, PatientPreference 2012, FlowsheetFeature
 * 2014, AccountFeature 2016, PatientAction 2017, HomeFeature 2018, MessageFeature 2020 and
 * PatientFeature 2021.
 */
public final class AppConfig {
    /**
     * The single instance; every member is static except getBrandLogoPath, which is reached
     * through getInstance.
     */
    private static final AppConfig sInstance = new AppConfig();
    /**
     * Every read, write and clear locks this map, so session values may be set and read from
     * different threads.
     */
    private static final Map<String, Object> sSession = new HashMap<>();
    /**
     * Held only in memory; clearSession does not reset it.
     */
    private static WebServer sWebServer;

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        return sInstance;
    }

    //region session values
    public static void put(String key, Object value) {
        synchronized (sSession) {
            // Most getters cast directly, so a value of the wrong type for a key throws
            // ClassCastException on read; only iLocalUserIndex and the feature words are checked
            // with instanceof and fall back instead.
            sSession.put(key, value);
        }
    }

    private static Object get(String key) {
        synchronized (sSession) {
            return sSession.get(key);
        }
    }

    /**
     * Drops every session value; called when a new sign-in succeeds and when a session ends.
     */
    public static void clearSession() {
        synchronized (sSession) {
            // This also drops the feature words and the patient index, so after a clear every
            // feature check is false and the account index reads as -1 until they are set again.
            sSession.clear();
        }
    }

    public static AuthenticateResponse getAuthenticateResponse() {
        return (AuthenticateResponse) get("keep_user");
    }

    public static boolean isLoggedIn() {
        AuthenticateResponse response = getAuthenticateResponse();
        // A stored response alone is not enough; it must also report itself authorized.
        return response != null && response.isAuthorized();
    }

    /**
     * The name the session signs requests with.
     */
    public static String getUsername() {
        return (String) get("keep_sPatientUsername");
    }

    /**
     * The session ticket, sent in the password slot of the Authorization header.
     */
    public static String getPassword() {
        return (String) get("keep_sTicket");
    }

    /**
     * The ticket of the current session, or null without one.
     */
    public static String getSessionId() {
        // Reads the same keep_sTicket value as getPassword.
        return (String) get("keep_sTicket");
    }

    public static String getOrganizationName() {
        WebServer organization = MyChartManager.getOrganization();
        // Gives an empty string, not null, when no organization is chosen.
        return organization == null ? "" : organization.getOrganizationName();
    }

    public static String getWebsiteName() {
        String websiteName = (String) get("keep_websitename");
        // A session value wins; otherwise the saved setting is read, so the name survives
        // clearSession.
        return websiteName != null ? websiteName : KeyValueStore.getString("keep_websitename");
    }

    public static String getAffiliateWebsiteName() {
        return getWebsiteName();
    }

    public static boolean isSamlEnabled() {
        // Boolean.TRUE.equals treats a missing or non-Boolean value as false.
        return Boolean.TRUE.equals(get("keep_userloggedinwithsaml"));
    }

    public static String getEncryptionMethod() {
        return (String) get("keep_selectedMethod");
    }

    public static PreLoginFlow.LoginResult getLoginResult() {
        return (PreLoginFlow.LoginResult) get("login_status");
    }

    public static AuthenticateResponse.TwoFactorStatus getTwoFactorStatus() {
        return (AuthenticateResponse.TwoFactorStatus) get("keep_status");
    }

    /**
     * The comma-separated destinations a two-factor code may be sent to.
     */
    public static String getTwoFactorOptions() {
        return (String) get("keep_allowed");
    }

    /**
     * Two-factor may be skipped where the organization only offers it (opt-in).
     */
    public static boolean canSkipTwoFactor() {
        return isFeatureEnabled(AuthenticateResponse.HomeFeature.TwoFactorOptIn);
    }

    public static TermsDisclaimerState getTermsDisclaimerState() {
        TermsDisclaimerState state = (TermsDisclaimerState) get("keep_login_termsconditions");
        // A missing state reads as UNKNOWN rather than null.
        return state == null ? TermsDisclaimerState.UNKNOWN : state;
    }

    @SuppressWarnings("unchecked")
    public static List<PatientAccess> getPatientAccesses() {
        List<PatientAccess> accesses = (List<PatientAccess>) get("keep_sPatientAccess");
        // A missing list gives a new empty list on each call; adding to that list stores nothing
        // in the session.
        return accesses == null ? new ArrayList<PatientAccess>() : accesses;
    }

    public static PatientAccess getPatient(int index) {
        List<PatientAccess> accesses = getPatientAccesses();
        // Indexes outside the list, -1 included, give null.
        return index >= 0 && index < accesses.size() ? accesses.get(index) : null;
    }

    /**
     * The patient account that service calls act for: -1 is the signed-in user's own account,
     * 0 and up index the patient accesses ("{ws}{version}/{index}/{route}").
     */
    public static int getCurrentAccountIndex() {
        Object index = get("iLocalUserIndex");
        // A missing or non-Integer value means -1, the user's own account.
        return index instanceof Integer ? (Integer) index : -1;
    }

    /**
     * The patient the service calls act for: the one at the current account index, or the
     * signed-in user's own record for -1. Null before the patient accesses are loaded.
     */
    public static PatientAccess getCurrentPatient() {
        int index = getCurrentAccountIndex();
        // A proxy index is looked up directly, and an index past the end of the list gives null.
        if (index >= 0) {
            return getPatient(index);
        }
        // For -1 the first access marked self is used; e.g. accesses [proxy, self] with index -1
        // return the second one.
        for (PatientAccess access : getPatientAccesses()) {
            if (access.isSelf()) {
                return access;
            }
        }
        return null;
    }

    /**
     * True when the user may act for patients other than themself.
     */
    public static boolean isProxyMode() {
        // One non-self access is enough to return true; an empty list gives false.
        for (PatientAccess access : getPatientAccesses()) {
            if (!access.isSelf()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the current patient is the signed-in user.
     */
    public static boolean isSelfSubject() {
        PatientAccess patient = getCurrentPatient();
        // No current patient counts as self, so until the accesses load, callers treat the session
        // as the user's own account.
        return patient == null || patient.isSelf();
    }

    /**
     * The label of a customer service message's topic.
     */
    public static String getRegardingText() {
        return MyChartManager.getContext().getString(R.string.wp_compose_regarding);
    }

    public static UserContext getUserContext() {
        return ContextProvider.get().getContext(getWebServer(), getAuthenticateResponse());
    }

    /**
     * The signed-in user with the current patient, or null before the patient accesses load.
     */
    public static PatientContext getCurrentPatientContext() {
        return ContextProvider.get().getContext(getWebServer(), getAuthenticateResponse(), getCurrentPatient());
    }

    /**
     * Makes the patient access at index (-1: the signed-in user's own account) the one that
     * service calls act for.
     */
    public static void selectPatient(Context context, int index) {
        // Nothing checks the index here; one outside the list makes getCurrentPatient return null.
        put("iLocalUserIndex", index);
    }

    /**
     * The organization's web site, where web pages and their cookies live.
     */
    public static String getWebAppUrl() {
        WebServer webServer = getWebServer();
        // Null until saveWebServer has stored a server.
        return webServer == null ? null : webServer.getDecodedServerUrl();
    }

    /**
     * The logo path from the sign-in response, relative to the branding image path.
     */
    public String getBrandLogoPath() {
        AuthenticateResponse response = getAuthenticateResponse();
        return response == null ? null : response.getBannerLogoFileName();
    }
    //endregion

    //region features
    private static long getFeatures(int year) {
        // The key is keep_features plus the year, e.g. keep_features2018; a missing or non-Long
        // value reads as 0, which turns off every feature in that word.
        Object value = get("keep_features" + year);
        return value instanceof Long ? (Long) value : 0L;
    }

    private static boolean hasBit(int year, long bit) {
        // Every bit of the mask must be set, not just one; e.g. mask 0b101 against a stored 0b100
        // gives false.
        return (getFeatures(year) & bit) == bit;
    }

    public static boolean isFeatureEnabled(AuthenticateResponse.MobileFeature feature) {
        return hasBit(2011, feature.getValue());
    }

    public static boolean isFeatureEnabled(AuthenticateResponse.PatientPreference feature) {
        return hasBit(2012, feature.getValue());
    }

    public static boolean isFeatureEnabled(AuthenticateResponse.FlowsheetFeature feature) {
        return hasBit(2014, feature.getValue());
    }

    public static boolean isFeatureEnabled(AuthenticateResponse.AccountFeature feature) {
        return hasBit(2016, feature.getValue());
    }

    public static boolean isFeatureEnabled(AuthenticateResponse.PatientAction feature) {
        return hasBit(2017, feature.getValue());
    }

    public static boolean isFeatureEnabled(AuthenticateResponse.HomeFeature feature) {
        return hasBit(2018, feature.getValue());
    }

    public static boolean isFeatureEnabled(AuthenticateResponse.MessageFeature feature) {
        return hasBit(2020, feature.getValue());
    }

    public static boolean isFeatureEnabled(AuthenticateResponse.PatientFeature feature) {
        return hasBit(2021, feature.getValue());
    }

    /**
     * A feature the organization turned on by name (the sign-in response's EnabledFeatures).
     */
    public static boolean isFeatureEnabled(String featureId) {
        AuthenticateResponse response = getAuthenticateResponse();
        // False when signed out, since no response is stored then.
        return response != null && response.hasSecurityPoint(featureId);
    }

    /**
     * True when the server offers the 2019 services (its sign-in response turns on some 2019
     * feature).
     */
    public static boolean isServer2019OrLater() {
        // Any nonzero 2019 word counts, whichever bit is set.
        return getFeatures(2019) != 0;
    }

    /**
     * Cross-organization (H2G) actions.
     */
    public static boolean isH2GActionsEnabled() {
        return isFeatureEnabled(AuthenticateResponse.HomeFeature.H2GActions);
    }
    //endregion

    //region medications
    /**
     * The patient's medications as last loaded, with the refill state later answers merged in.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<Medication> getMedications() {
        return (ArrayList<Medication>) get("keep_medications");
    }

    public static void setMedications(ArrayList<Medication> medications) {
        put("keep_medications", medications);
    }
    //endregion

    //region security points
    /**
     * Whether the signed-in account holds the named security point (its EnabledFeatures).
     */
    public static boolean isFeatureAvailable(String securityPoint) {
        AuthenticateResponse response = getAuthenticateResponse();
        // The same check as isFeatureEnabled(String), on the same sign-in response.
        return response != null && response.hasSecurityPoint(securityPoint);
    }

    /**
     * The patient may schedule and change appointments (security point MAKEAPPT).
     */
    public static boolean canScheduleAppointments() {
        return isFeatureAvailable("MAKEAPPT");
    }

    /**
     * Appointments held by linked organizations may be rescheduled too (cross-organization visits).
     */
    public static boolean canRescheduleExternalAppointments() {
        return isFeatureEnabled(AuthenticateResponse.AccountFeature.XORG_TELEHEALTH);
    }
    //endregion

    //region saved settings
    /**
     * Saves a server setting that outlives the session (String, Integer or Boolean).
     */
    public static void saveSetting(String key, Object value) {
        // Null removes the key; Boolean and Integer keep their type; anything else, e.g. a Long 5,
        // is saved as the string "5".
        if (value == null) {
            KeyValueStore.remove(key);
        } else if (value instanceof Boolean) {
            KeyValueStore.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            KeyValueStore.put(key, (Integer) value);
        } else {
            KeyValueStore.put(key, String.valueOf(value));
        }
    }

    /**
     * Remembers the organization the user signed in to.
     */
    public static void saveWebServer(Context context, WebServer webServer) {
        // The server itself is kept in memory only; just its organization id is saved, and a null
        // server passes null as that id.
        sWebServer = webServer;
        KeyValueStore.put("keep_organizationid", webServer == null ? null : webServer.getOrganizationId());
    }

    public static WebServer getWebServer() {
        return sWebServer;
    }
    //endregion
}
