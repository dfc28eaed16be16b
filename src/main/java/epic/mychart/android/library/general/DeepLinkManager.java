package epic.mychart.android.library.general;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.HomePageComponentAPI;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuGroup;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuItem;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.shared.IWPPerson;
import epic.mychart.android.library.api.shared.WPAPIActivity;
import epic.mychart.android.library.api.shared.WPAPIPersonManager;
import epic.mychart.android.library.api.springboard.WPAPIHomepage;
import epic.mychart.android.library.api.user.WPAPIUserManager;
import epic.mychart.android.library.appointments.AppointmentAfterVisitSummaryActivity;
import epic.mychart.android.library.appointments.AppointmentIntents;
import epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.dialogs.AlertDialogs;
import epic.mychart.android.library.healthsummary.HealthSummaryTab;
import epic.mychart.android.library.pushnotifications.PushNotificationHelper;
import epic.mychart.android.library.pushnotifications.PushNotificationManager;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.springboard.SpringboardIntentFactory;
import epic.mychart.android.library.testresults.TestResultDetailActivity;
import epic.mychart.android.library.utilities.AppConfig;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.StringChecks;
import epic.mychart.android.library.webapp.WebAppConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A class which manages deep links initiated from push notifications
 */
public class DeepLinkManager {

    /**
     * Whether a pending deep link is available.
     */
    public enum DeepLinkStatus {
        Unavailable,
        Available
    }

    /**
     * An enum storing all of the possible modes for MyChart deep links and their associated identifiers.
     * Each value of a mode is matched against the mode part of a link.
     */
    public enum DeepLinkMode {
        LAB("labs", "clinical/testresults") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.TEST_RESULTS_LIST; }
        },
        APPOINTMENTS("appointments", "visits") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.APPOINTMENTS_LIST; }
        },
        SCHEDULING("apptmake", "apptsched", "scheduling") {
            @Override
            public SpringboardFeature getBaseFeature() {
                // If they have web based scheduling, but no in-stack scheduling, then forward to web based scheduling.
                if (SpringboardFeature.SCHEDULE_APPOINTMENT.isFeatureEnabled()) {
                    return SpringboardFeature.SCHEDULE_APPOINTMENT;
                }
                return SpringboardFeature.WEB_SCHEDULE_APPOINTMENT;
            }
        },
        MEDICATIONS("medslist", "clinical/medications") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.MEDICATIONS_LIST; }
        },
        HEALTHMAINT("healthmaint") {
            @Override
            public SpringboardFeature getBaseFeature() {
                if (AppConfig.getWebServer().isFeatureAvailable(SupportedFeature.LAUNCH_PREVENTIVE_CARE_FOR_HEALTH_MAINT)) {
                    return SpringboardFeature.PREVENTIVE_CARE;
                } else {
                    return DeepLinkMode.TODO.getBaseFeature();
                }
            }
        },
        TODO("todo", "todochanges", "todo/changes") {
            @Override
            public SpringboardFeature getBaseFeature() {
                if (AppConfig.isFeatureEnabled(AuthenticateResponse.PatientAction.TODO)) {
                    return SpringboardFeature.TODO;
                } else {
                    return SpringboardFeature.HEALTH_REMINDERS_LIST;
                }
            }
        },
        TODO_CHANGE_DETAILS("app/todo/change") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.TODO_CHANGE_DETAIL; }
        },
        PREVENTIVE_CARE("healthadvisories") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.PREVENTIVE_CARE; }
        },
        HEALTH_SUMMARY("snapshot", "immunizations", "healthsummary", "healthissues", "clinical/healthissues", "clinical/allergies", "clinical/immunizations") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.HEALTH_SUMMARY; }
        },
        QUESTIONNAIRES("questionnairelist", "questionnaires") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.QUESTIONNAIRES; }
        },
        ASK_QUESTIONNAIRE("questionnaire/mychartquestionnaire/askquestionnaire", "questionnaire/mychartquestionnaire/askfromseries") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.ASK_QUESTIONNAIRE; }
        },
        LEGACY_GENERAL_QUESTIONNAIRE("questionnaire") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.LEGACY_GENERAL_QUESTIONNAIRE; }
        },
        HISTORY_QUESTIONNAIRE("histques") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.HISTORY_QUESTIONNAIRE; }
        },
        SCREENING("screeningdetails") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.SCREENING; }
        },
        TRACK_MY_HEALTH("pefltlst", "trackmyhealth") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.TRACK_MY_HEALTH; }
        },
        ADD_FLOWSHEET_READINGS("pefltdtl", "addflowsheetreadings") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.ADD_FLOWSHEET_READINGS; }
        },
        INSURANCE_LEGACY("htmlinsuranceidcard") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.INSURANCE_LEGACY; }
        },
        ONMYWAY("onmyway", "scheduling/onmyway/postlogin") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.ONMYWAY; }
        },
        LETTERS("letters") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.LETTERS; }
        },
        BILLING("accountsummary", "billing/summary") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.BILLING_ACCOUNTS_LIST; }
        },
        BILLING_PAYMENT("billing/payment/makepayment") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.BILLING_PAYMENTS; }
        },
        BILLING_AUTO_PAY_SIGNUP("billing/autopay/signup") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.BILLING_AUTO_PAY_SIGNUP; }
        },
        BILLING_DETAILS("billing/details") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.BILLING_DETAILS; }
        },
        PREMIUM_BILLING("premiumbilling", "insurance/premiumbilling", "insurance/premiumpayment/paymentlanding", "insurance/premiumautopay/start") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.PREMIUM_BILLING; }
        },
        ONDEMANDTELEHEALTH("ondemandtelehealth", "telehealth") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.QUICKSCHEDULE; }
        },
        DOCUMENT_CENTER("mydocs") {
            @Override
            public SpringboardFeature getBaseFeature() {
                return SpringboardFeature.DOCUMENT_CENTER;
            }
        },
        DOCUMENT_HUB("documents") {
            @Override
            public SpringboardFeature getBaseFeature() {
                return SpringboardFeature.DOCUMENT_HUB;
            }
        },
        UPCOMING_ORDERS("app/upcoming-orders") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.UPCOMING_ORDERS; }
        },
        FUTURE_APPOINTMENT("visitdetails", "startvideovisit") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.FUTURE_APPOINTMENT; }
        },
        SHORTCUT_PERSONALIZATION("menu/changeshortcuts") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.SHORTCUT_PERSONALIZATION; }
        },
        PAST_APPOINTMENT("visitsummary", "visitsummary/detail", "visitsummary/notes", "admissionsummary/detail", "admissionsummary/notes", "visits/visitdetails") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.PAST_APPOINTMENT; }
        },
        ECHECKIN("echeckin") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.ECHECKIN; }
        },
        MESSAGES("messages", "messaging") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.MESSAGES_LIST; }
        },
        LEGACY_MESSAGE_DETAIL("legacymessagedetail") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.LEGACY_MESSAGE_DETAIL; }
        },
        MESSAGE_DETAIL("messagedetail", "messaging/review", "app/communication-center/conversation") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.MESSAGE_DETAIL; }
        },
        ASK_QUESTION("askquestion") {
            @Override
            public SpringboardFeature getBaseFeature() {
                return SpringboardFeature.ASK_QUESTION;
            }
        },
        LEGACY_GET_MEDICAL_ADVICE("legacymedadvice") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.LEGACY_GET_MEDICAL_ADVICE; }
        },
        GET_MEDICAL_ADVICE("medadvice") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.GET_MEDICAL_ADVICE; }
        },
        LEGACY_SEND_CUSTOMER_SERVICE_MESSAGE("legacycustsvc") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.LEGACY_GET_CUSTOMER_SERVICE; }
        },
        SEND_CUSTOMER_SERVICE_MESSAGE("custsvc", "billingcustsvc") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.GET_CUSTOMER_SERVICE; }
        },
        LAB_DETAIL("labdetail", "testresults/detail") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.TEST_RESULTS_DETAIL; }
        },
        ACCOUNT_SETTINGS("accountsettings") {
            @Override
            public SpringboardFeature getBaseFeature() {
                return SpringboardFeature.ACCOUNT_SETTINGS;
            }
        },
        NOTIFICATION_PREFERENCES("preferences") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.NOTIFICATION_PREFERENCES; }
        },
        PATIENT_ESTIMATES("patientestimates", "estimates") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.PATIENT_ESTIMATES; }
        },
        PATIENT_ESTIMATES_DETAILS("estimates/getestimatedetails") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.PATIENT_ESTIMATE_DETAILS; }
        },
        PREGNANCY_HUB_ENROLL("pregnancyhub/enroll") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.PREGNANCY_HUB_ENROLL; }
        },
        COMMUNITY_MANAGE("communitymanage", "community/manage", "communitylinked") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.COMMUNITY_MANAGE; }
        },
        MYCHART_NOW_HOME("mychartnowhome", "mychartnow/home") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.MYCHART_NOW_HOME; }
        },
        SYMPTOM_CHECKER("symptomchecker") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.SYMPTOMCHECKER; }
        },
        CARE_TEAM("clinical/careteam", "careteam") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.CARE_TEAM_ACTIVITY; }
        },
        FDI("fdiredirect", "nativeandroidapp", "url") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.FDI_LINK_ACTIVITY; }
        },
        CUSTOM_MODE("custommode") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.CUSTOM_MODE; }
        },
        SHARE_EVERYWHERE("shareeverywhere") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.SHARE_EVERYWHERE; }
        },
        E_VISIT("evisit", "evisit/index", "evisit/landingpage", "evisitredirect") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.EVISIT; }
        },
        MOBILE_PERSONALIZE("mobilepersonalize"){
            @Override
            public SpringboardFeature getBaseFeature() {return SpringboardFeature.PERSONALIZE; }
        },
        APP_PREFERENCES("apppreferences"){
            @Override
            public SpringboardFeature getBaseFeature() {return SpringboardFeature.APP_PREFERENCES; }
        },
        MOBILE_ACCOUNT_SETTINGS("mobileaccountsettings","security"){
            @Override
            public SpringboardFeature getBaseFeature() {return SpringboardFeature.MOBILE_ACCOUNT_SETTINGS; }
        },
        CHANGE_PASSWORD("security/changepassword"){
            @Override
            public SpringboardFeature getBaseFeature() {return SpringboardFeature.CHANGE_PASSWORD; }
        },
        PAPERLESS_STATEMENTS("paperless", "billing/paperless"){
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.PAPERLESS_STATEMENTS; }
        },
        FAMILY_ACCESS("familyaccess", "proxies/familyaccess"){
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.FAMILY_ACCESS; }
        },
        FINANCIAL_ASSISTANCE("financialassistance", "billing/financialassistance"){
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.FINANCIAL_ASSISTANCE; }
        },
        Education("education") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.EDUCATION; }
        },
        TEST_APPOINTMENT_MONITORING("internal_appointment_monitoring") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.TEST_APPOINTMENT_MONITORING; }
        },
        OPEN_ATTACHMENT("attachment") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.OPEN_ATTACHMENT; }
        },
        COVID_STATUS("covidstatus") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.COVID_STATUS; }
        },
        CONTACT_VERIFICATION("personalinformation/contactverification") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.CONTACT_VERIFICATION; }
        },
        EMAIL_VERIFICATION("personalinformation/emailverification") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.EMAIL_VERIFICATION; }
        },
        MOBILE_VERIFICATION("personalinformation/mobileverification") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.MOBILE_VERIFICATION; }
        },
        LOGOUT("logout") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.LOGOUT; }
        },
        APPOINTMENT_ARRIVAL_SETUP("appointmentarrival/setup") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.APPOINTMENT_ARRIVAL_SETUP; }
        },
        APPOINTMENT_ARRIVAL_CHECKIN("appointmentarrival/checkin") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.APPOINTMENT_ARRIVAL_CHECKIN; }
        },
        TIFF_ATTACHMENT("previewtiff") {
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.TIFF_ATTACHMENT; }
        },
        MOBILE_APP_REVIEW("mobileappreview"){
            @Override
            public SpringboardFeature getBaseFeature() { return SpringboardFeature.MOBILE_APP_REVIEW; }
        },
        /**
         * UNSUPPORTED has no values, so getEnum never matches it directly; it is only the
         * fallback. Its getMode returns null.
         */
        UNSUPPORTED {
            @Override
            public SpringboardFeature getBaseFeature() {
                return SpringboardFeature.UNSUPPORTED;
            }
        };

        private final String[] _modes;

        public static DeepLinkMode getEnum(String modeName) {
            // The first mode in declaration order whose value equals modeName wins. Matching is on
            // whole values, so "visits" and "visits/visitdetails" do not clash. A value repeated
            // across modes would resolve to the earlier one.
            for (DeepLinkMode mode : DeepLinkMode.values()) {
                for (String value : mode.getValues()) {
                    if (StringChecks.areEqual(value, modeName)) {
                        return mode;
                    }
                }
            }
            return DeepLinkMode.UNSUPPORTED;
        }

        /**
         * The first value listed for a mode is treated as its canonical mode string.
         */
        public String getMode() {
            if (_modes != null && _modes.length > 0)
                return _modes[0];
            return null;
        }

        public String[] getValues() {
            return _modes;
        }

        DeepLinkMode(String... modes) {
            _modes = modes;
        }

        /**
         * Get the base {@link SpringboardFeature} bucket for this specific deep link mode
         * @return The feature
         */
        public abstract SpringboardFeature getBaseFeature();
    }

    /**
     * An enum which lists all possible results of a deep link launch attempt
     */
    public enum LaunchResult {
        LaunchSuccess,
        LaunchFailedUnknown,
        LaunchFailedUnsupported,
        LaunchFailedNoSecurity,
        LaunchFailedBadUrl,
        LaunchFailedPatientNotCurrent,
        LaunchFailedPatientNotFound,
        LaunchFailedUnable
    }

    /**
     * This is static, so one pending link is shared by the whole process. Only processDeepLinkUri
     * sets Available, and only resetDeepLinkState sets it back.
     */
    private static DeepLinkStatus deepLinkStatus = DeepLinkStatus.Unavailable;
    private static DeepLinkListener deepLinkListener = null;

    /**
     * Sets the listener for deep link invocations.
     * @param listener
     */
    public static void setDeepLinkListener(DeepLinkListener listener) {
        deepLinkListener = listener;
    }

    /**
     * Gets the listener for deep link invocations.
     * @return listener
     */
    public static DeepLinkListener getDeepLinkListener() {return deepLinkListener; }

    /**
     * Launches the app at a deep link
     * @param context App context
     * @param deepLink The string of the deep link (No internal data should be included - the current status of the system is used)
     */
    public static void launchDeepLink(Context context, String deepLink) {
        launchDeepLinkForPerson(context, null, deepLink, null);
    }

    /**
     * Returns whether the given url is supported by a deep link
     */
    public static boolean isDeepLinkSupported(String url) {
        return getFeatureForUrl(url) != null;
    }

    /**
     * Examines the deep link url stored in the PushNotificationManager and processes it.
     * @return True if there was a deep link available, false otherwise.
     */
    public static boolean handlePendingDeepLink() {
        //Grab the deep link if it exists, and continue if it does
        String deepLink = PushNotificationManager.getInstance().getDeepLinkUrl();
        // The URL is cleared before it is processed, so a link that fails to parse is not retried
        // on the next call.
        if (!StringChecks.isNullOrEmpty(deepLink)) {
            //We do not want to process it twice, so clear it out from eventData.
            PushNotificationManager.getInstance().clearDeepLinkUrl();

            //Process the deep link url
            processDeepLinkUri(Uri.parse(deepLink));
        }

        // The status is reported even when no new URL was stored. A link processed earlier, and
        // not yet reset, still makes this return true.
        return getDeepLinkStatus() == DeepLinkStatus.Available;
    }

    public static void clearDeepLinkListener() {
        deepLinkListener = null;
    }

    /**
     * Launches the app at an app URI
     */
    public static LaunchResult launchUrl(Context context, String url, String h2gOrgId) {
        // Attempt to inform host app about deep link
        boolean handledByHost = false;
        // The host app receives a read-only map whose only key is "url". If it returns true,
        // nothing else runs and the result is LaunchSuccess.
        if (deepLinkListener != null) {
            Map<String, String> deepLinkData = new HashMap<>();
            deepLinkData.put("url", url);
            Map<String, String> data = Collections.unmodifiableMap(deepLinkData);
            handledByHost = deepLinkListener.onDeepLinkInvoked(data);
        }

        if (handledByHost) {
            // The host app has let us know they've handled the deep link so we want to do nothing
            return LaunchResult.LaunchSuccess;
        }
        // Determine the feature this deep link relates to
        SpringboardFeature feature = getFeatureForUrl(url);
        // A null feature gives a null intent here, and launchFeatureIntent then reports
        // LaunchFailedUnknown.
        Intent intent = createFeatureIntent(context, feature, url, h2gOrgId);
        // Launch that feature
        return launchFeatureIntent(context, feature, intent);
    }

    /**
     * Launches the app to the feature at a deep link
     * This method will attempt to use the mode and exsitu data to build a customized intent to the correct
     * activity for the currently viewed/selected patient context.
     * @param context App context
     * @param requiresSelectedPatient Whether or not this launch requires an open patient context.
     * @return the result of the launch attempt.
     */
    public static LaunchResult launchPendingNotification(Context context, boolean requiresSelectedPatient) {
        // This consumes the stored URL. After this call the link can only be launched from the
        // event data that processDeepLinkUri saved.
        if (!handlePendingDeepLink()) {
            //Can't launch
            return LaunchResult.LaunchFailedUnknown;
        }

        String mode = PushNotificationManager.getInstance().getMode();

        //Verify that it actually is a usable link at this point
        LaunchResult validationResult = validatePendingLaunch(context, requiresSelectedPatient);
        // A non-null result ends the launch, including LaunchSuccess when the host app handled the
        // link. In every case the pending link is cleared first so it is not launched again.
        if (validationResult != null)
        {
            //clear out the pending deep link
            resetDeepLinkState();
            return validationResult;
        }

        //Grab the feature that will be launched
        SpringboardFeature feature = getFeatureForMode(mode);

        //try to build a specific intent
        Intent intent = createIntentForFeature(context, feature);

        //clear out the pending deep link
        resetDeepLinkState();
        PushNotificationManager.getInstance().onNotificationLaunched();
        //Launch it
        return launchFeatureIntent(context, feature, intent);
    }

    /**
     * Gets the status of the current deep link.
     * @return The status of the current deep link
     */
    public static DeepLinkStatus getDeepLinkStatus() {
        // These three checks override the stored status. Available is returned only if the org id,
        // account id and mode are all non-empty and processDeepLinkUri marked the link Available.
        if (StringChecks.isNullOrEmpty(PushNotificationManager.getInstance().getOrganizationId())) {
            return DeepLinkStatus.Unavailable;
        }

        if (StringChecks.isNullOrEmpty(PushNotificationManager.getInstance().getAccountId())) {
            // No account, so deep link is unavailable
            return DeepLinkStatus.Unavailable;
        }
        if (StringChecks.isNullOrEmpty(PushNotificationManager.getInstance().getMode())){
            //if the mode is not set, it's not a usable link.
            return DeepLinkStatus.Unavailable;
        }

        return deepLinkStatus;
    }

    /**
     * Gets the parameter map of the pending deep link.
     * @return The parameter map (regardless of the current status of the deep link)
     */
    public static Map<String, String> getPendingDeepLinkParams() { return PushNotificationManager.getInstance().getEventData(); }

    /**
     * Launches the app at a deep link, with a user specified
     */
    public static void launchDeepLinkForPerson(Context context, IPEPerson person, String deepLink, String h2gOrgId) {
        // Verify the given user is selected
        selectPerson(context, person);
        // Launch the given URI
        LaunchResult result = DeepLinkManager.launchUrl(context, deepLink, h2gOrgId);
        // Failures without a message return an empty string from getLaunchErrorMessage and show no
        // alert: bad URL, patient not current and patient not found.
        if (result != LaunchResult.LaunchSuccess) {
            // Launch failed; show the error message, if any
            String errorMessage = DeepLinkManager.getLaunchErrorMessage(context, result);
            if (!StringChecks.isNullOrEmpty(errorMessage)) {
                AlertDialogs.showAlert(context, context.getString(R.string.wp_generic_failure_title), errorMessage);
            }
        }
    }

    /**
     * Determines the SpringboardFeature related to a given deep link
     */
    public static SpringboardFeature getFeatureForUrl(String url) {
        if (StringChecks.isNullOrEmpty(url)) {
            return null;
        }
        // Without a signed-in user no URL maps to a feature, so isDeepLinkSupported is false and
        // launches fail as LaunchFailedUnknown.
        if (AppConfig.getAuthenticateResponse() == null) {
            return null;
        }
        String decodedUrl = StringChecks.normalize(url);
        String epicHttpMatch = "epichttp://";
        int index = decodedUrl.indexOf(epicHttpMatch);
        // Not an epic http link
        if (index != 0) {
            return null;
        }
        String withoutScheme = decodedUrl.substring(index + epicHttpMatch.length());
        // Get the pre-query mode
        String mode = withoutScheme.split("\\?")[0];
        // Get everything before a "[" if there is one
        mode = mode.split("\\[")[0];

        return getFeatureForMode(mode);

    }

    static SpringboardFeature getFeatureForMode(String mode) {
        // If we have an available deep link mode for that
        DeepLinkMode deepLinkMode = DeepLinkMode.getEnum(mode);
        // UNSUPPORTED from getEnum never reaches getBaseFeature here. An unknown mode becomes the
        // generic jump when that is allowed, and null otherwise.
        if (deepLinkMode == DeepLinkMode.UNSUPPORTED) {
            if (!AppConfig.isFeatureEnabled(AuthenticateResponse.HomeFeature.GENERIC_MO_JUMP) || !WebAppConfig.isAvailable()) {
                return null;
            }
            else {
                return SpringboardFeature.GENERIC_MO_JUMP;
            }
        }
        // Get the feature for that mode
        return deepLinkMode.getBaseFeature();
    }

    /**
     * Launches the feature at the specified url
     */
    private static LaunchResult launchFeatureIntent(final Context context, SpringboardFeature feature, Intent intent) {
        if (feature == null) {
            return LaunchResult.LaunchFailedUnknown;
        } else if (feature == SpringboardFeature.UNSUPPORTED) {
            return LaunchResult.LaunchFailedUnsupported;
        }

        // Special handling for logout deep link
        if (feature == SpringboardFeature.LOGOUT) {
            ArrayList<Parameter> parameters = intent == null ? null : intent.getParcelableArrayListExtra("queryparameters");
            for (Parameter param : parameters != null ? parameters : new ArrayList<Parameter>()) {
                if ("contactverification".equals(param.getName())) {
                    // When the reason is "contactverification", logout is delayed by 10000 ms so
                    // the alert can be read. Closing or dismissing the alert logs out at once and
                    // cancels the delayed logout. The method returns LaunchSuccess before any
                    // logout has happened.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CurrencyFormatter.logout(context, false, false);
                        }
                    }, 10000);

                    // In the case this is a 2FA reason for logout, give the user time to read the alert message:
                    // log out 10s later or when the alert is closed - whichever comes first.
                    AlertDialogs.show(context, 0, R.string.wp_alert_max_two_factor_attempts_message, 0,
                            new AlertDialogs.Callback() {
                                @Override
                                public void onButtonClick(DialogInterface dialog, int which) {
                                    CurrencyFormatter.logout(context, false, false);
                                    handler.removeCallbacksAndMessages(null);
                                }

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    CurrencyFormatter.logout(context, false, false);
                                    handler.removeCallbacksAndMessages(null);
                                }
                            });

                    return LaunchResult.LaunchSuccess;
                }
            }

            CurrencyFormatter.logout(context, false, false);
            return LaunchResult.LaunchSuccess;
        }

        // The order sets which failure is reported: missing security first, then no server
        // support, then disabled. A null intent is only reported as LaunchFailedUnknown once all
        // three checks pass.
        if (!feature.isSecurityEnabled()) {
            return LaunchResult.LaunchFailedNoSecurity;
        } else if (!feature.isServerSupported()) {
            return LaunchResult.LaunchFailedUnsupported;
        } else if (!feature.isFeatureEnabled()) {
            return LaunchResult.LaunchFailedUnable;
        }

        if (intent == null) {
            return LaunchResult.LaunchFailedUnknown;
        }
        // Start feature if for all other features
        feature.modifyIntent(intent, context);
        context.startActivity(intent);
        return LaunchResult.LaunchSuccess;
    }

    /**
     * Selects the patient account with the given account id.
     */
    private static boolean selectPatientAccount(Context context, String patientId) {
        int i = 0;
        // The index passed to selectPatient is the position in the access list, and the first
        // matching account wins.
        for (PatientAccess access : AppConfig.getPatientAccesses()) {
            if (patientId.equals(access.getAccountId())) {
                AppConfig.selectPatient(context, i);
                return true;
            }
            i++;
        }
        return false;
    }

    public static String buildAppUrl(String origUrl, HashMap<String, String> parameters) {
        String url = origUrl;
        // Parameters are appended in HashMap iteration order, so their order in the URL is not
        // fixed.
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            url = appendQueryParam(url, entry.getKey().toString(), entry.getValue().toString());
        }
        return DeepLinkManager.APP_URL_HEADER + url;
    }

    public static Intent createFeatureIntent(Context context, SpringboardFeature feature, String url, String h2gOrgId) {
        if (feature == null) {
            return null;
        }

        Intent retVal = SpringboardIntentFactory.createIntent(context, feature);
        if (retVal != null) {
            addQueryParameters(url, retVal, feature, h2gOrgId);
        }

        return retVal;
    }

    /**
     * Launches the app to the feature at a deep link.
     * This method will attempt to use the mode and exsitu data to build a customized intent to the correct
     * activity for the currently viewed/selected patient context.
     *
     * @param context Activity context
     * @param feature         The SpringboardFeature for the intent.
     * @return the intent to use to launch the proper activity for the current display context.
     */
    private static Intent createIntentForFeature(Context context, SpringboardFeature feature) {
        if (feature == null) {
            return null;
        }

        switch (feature) {
            case TEST_RESULTS_DETAIL:
                //Grab any exsitu if it's a valid lab detail.
                String labResultId = PushNotificationManager.getInstance().getEntityId();
                //If there is no detail id, just do a default launch of the base feature
                if (StringChecks.isNullOrEmpty(labResultId)) {
                    return new Intent(context, SpringboardFeature.TEST_RESULTS_LIST.getActivityClass());
                } else {
                    //If there is an id, then use that
                    return TestResultDetailActivity.createIntent(context, AppConfig.getCurrentPatient(), labResultId);
                }
            case MESSAGE_DETAIL:
                String messageId = PushNotificationManager.getInstance().getEntityId();
                if (StringChecks.isNullOrEmpty(messageId)) {
                    //open generic messages list
                    String url = buildEpicHttpUrl("messages", null);
                    return createIntentForUrl(context, url);
                } else {
                    //Create the message detail link
                    HashMap<String, String> messageDetailParams = new HashMap<>();
                    messageDetailParams.put("messageid", messageId);
                    messageDetailParams.put("isencrypted", Boolean.toString(false));
                    String messageDetailMode = "messagedetail";
                    String messageDetailLink = buildEpicHttpUrl(messageDetailMode, messageDetailParams);
                    //and make an intent out of it
                    return createIntentForUrl(context, messageDetailLink);
                }


            case WEB_SCHEDULE_APPOINTMENT:
                String schedAppointmentId = PushNotificationManager.getInstance().getEntityId();
                if (StringChecks.isNullOrEmpty(schedAppointmentId)) {
                    //open generic scheduling
                    String url = buildEpicHttpUrl("scheduling", null);
                    return createIntentForUrl(context, url);
                } else {

                    //Create the specific appointment detail link
                    HashMap<String, String> schedParams = new HashMap<>();
                    schedParams.put("workflow", "ticket");
                    schedParams.put("tktId", schedAppointmentId);
                    String schedMode = "scheduling";
                    String schedLink = buildEpicHttpUrl(schedMode, schedParams);
                    //and make an intent out of it
                    return createIntentForUrl(context, schedLink);
                }
            case FUTURE_APPOINTMENT:
                String appointmentId = PushNotificationManager.getInstance().getEntityId();
                if (StringChecks.isNullOrEmpty(appointmentId)) {
                    return new Intent(context, SpringboardFeature.APPOINTMENTS_LIST.getActivityClass());
                } else {
                    return AppointmentIntents.createAppointmentDetailIntent(context, appointmentId, false, null, null, false);
                }

            case PAST_APPOINTMENT:
                String pastAppointmentId = PushNotificationManager.getInstance().getEntityId();
                if (StringChecks.isNullOrEmpty(pastAppointmentId)) {
                    return new Intent(context, SpringboardFeature.APPOINTMENTS_LIST.getActivityClass());
                } else {
                    return AppointmentAfterVisitSummaryActivity.createIntent(context, pastAppointmentId);
                }
            case HEALTH_SUMMARY:
                Intent result = new Intent(context, feature.getActivityClass());
                return addTabParameter(result);

            case TODO:
                String ltkId = PushNotificationManager.getInstance().getParameter("ltkid");
                String overdue = PushNotificationManager.getInstance().getParameter("overdue");
                String ltkInst = PushNotificationManager.getInstance().getParameter("ltkinst");

                Boolean showChangesTab = StringUtils.isEqual(PushNotificationManager.getInstance().getMode(), "todochanges") || StringUtils.isEqual(PushNotificationManager.getInstance().getMode(), "todo/changes");

                IToDoComponentAPI toDoComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
                if (toDoComponentAPI != null) {
                    if (showChangesTab && StringChecks.isNullOrEmpty(ltkId) && StringChecks.isNullOrEmpty(ltkInst)) {
                        return ComponentActivity.createIntent(context, toDoComponentAPI.getToDoFragment(ContextProvider.get().getContext(AppConfig.getWebServer(), AppConfig.getAuthenticateResponse(), AppConfig.getCurrentPatient()), true));
                    }
                    if (!StringChecks.isNullOrEmpty(ltkId) && !StringChecks.isNullOrEmpty(ltkInst)) {
                        return ComponentActivity.createIntent(context, toDoComponentAPI.getToDoFragment(ContextProvider.get().getContext(AppConfig.getWebServer(), AppConfig.getAuthenticateResponse(), AppConfig.getCurrentPatient()), ltkId, ltkInst));
                    } else if (!StringChecks.isNullOrEmpty(overdue)) {
                        return ComponentActivity.createIntent(context, toDoComponentAPI.getToDoOverdueFragment(ContextProvider.get().getContext(AppConfig.getWebServer(), AppConfig.getAuthenticateResponse(), AppConfig.getCurrentPatient())));
                    }
                }
                return SpringboardIntentFactory.createIntent(context, feature);

            case COMMUNITY_MANAGE:
                //check if launching from push notification (from android push code)
                if (PushNotificationManager.getInstance().getMode().equals("communitylinked")) {
                    return WebCommunityManageMyAccountsActivity.createIntent(context, IH2GManageMyAccountComponentAPI.CommunityUpdateContext.MANAGEMYACCOUNT);
                } else { // launching from deep link
                    return SpringboardIntentFactory.createIntent(context, feature);
                }

            case MYCHART_NOW_HOME:
                final IMyChartNowComponentAPI myChartNowAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
                if (myChartNowAPI != null) {
                    // The MyChart Now component gets the full event data and may build its own
                    // intent. Otherwise the home page is used when access is allowed, and the main
                    // activity when it is not.
                    Intent mychartNowIntent = myChartNowAPI.getMyChartNowDeepLinkIntent(context, AppConfig.getCurrentPatientContext(), PushNotificationManager.getInstance().getEventData());
                    if (mychartNowIntent != null) {
                        return mychartNowIntent;
                    }
                }
                final IHomePageComponentAPI pageComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
                UserContext userContext = ContextProvider.get().getContext(AppConfig.getWebServer(), AppConfig.getAuthenticateResponse());
                if (userContext != null && pageComponentAPI != null && pageComponentAPI.hasAccessForHomePage(userContext) == ComponentAccessResult.ACCESS_ALLOWED) {
                    return SpringboardIntentFactory.createIntent(context, feature);
                } else {
                    return MyChartManager.getMainActivityIntentInternal(context);
                }
            case ECHECKIN:
                String appointmentIDForCheckIn = PushNotificationManager.getInstance().getEntityId();
                if (StringChecks.isNullOrEmpty(appointmentIDForCheckIn)) {
                    // open generic appointment list
                    return DeepLinkManager.createIntentForUrl(context, "epichttp://appointments");
                } else{
                    // With an appointment id the check-in link is built by WPAPIActivity.ECheckIn
                    // and passed through createIntentForUrl. This means it also goes through the
                    // host listener and the URL feature mapping.
                    String deepLink= WPAPIActivity.ECheckIn(appointmentIDForCheckIn, true);
                    return DeepLinkManager.createIntentForUrl(context, deepLink);
                }
        }

        return SpringboardIntentFactory.createIntent(context, feature);
    }

    private static Intent addTabParameter(Intent result) {
        // Only the "immunizations" and "healthissues" push modes get a tab. Other health summary
        // modes open on the default tab. The tab values here are the literal mode strings, not
        // HealthSummaryTab values.
        if (PushNotificationManager.getInstance().getMode().equals("immunizations")) {
            result.putParcelableArrayListExtra("queryparameters", new ArrayList<Parameter>() {
                {
                    add(new Parameter("tab", "immunizations"));
                }
            });
        } else if (PushNotificationManager.getInstance().getMode().equals("healthissues")) {
            result.putParcelableArrayListExtra("queryparameters", new ArrayList<Parameter>() {
                {
                    add(new Parameter("tab", "healthissues"));
                }
            });
        }
        return result;
    }

    private static void addQueryParameters(String url, Intent intent, SpringboardFeature feature, String h2gOrgId) {
        Uri uri = Uri.parse(url);
        ArrayList<Parameter> parameters = new ArrayList<>();
        if (uri != null) {
            for (String key : uri.getQueryParameterNames()) {
                // A remoteOrgID key in any letter case overrides the h2gOrgId passed in and is not
                // forwarded as a query parameter. If the URL repeats it, the last one read wins.
                if ("remoteOrgID".equalsIgnoreCase(key)) {
                    h2gOrgId = uri.getQueryParameter(key);
                } else {
                    // If we deep link to a message link via the inbox we need to pass
                    // along a query parameter so that we know to perform an H2G jump
                    if ("id".equalsIgnoreCase(key) && feature.equals(SpringboardFeature.MESSAGE_DETAIL)) {
                        parameters.add(new Parameter("MyChartWebViewFragment.KEY_LAUNCH_H2G_FROM_LOCAL_ORG", "1"));
                    }
                    parameters.add(new Parameter(key, uri.getQueryParameter(key)));
                }
            }
        }

        //Hard-coded parameter for Health Summary pages. Programatically set the tab parameter.
        if (feature == SpringboardFeature.HEALTH_SUMMARY) {
            // The tab is chosen by substring in this order, so the first match wins. For example,
            // a URL mentioning both immunizations and allergies opens Immunizations.
            if (StringChecks.normalize(url).contains("immunizations")) {
                parameters.add(new Parameter("tab", HealthSummaryTab.Immunizations.getURLQueryParameter()));
            } else if (StringChecks.normalize(url).contains("allergies")) {
                parameters.add(new Parameter("tab", HealthSummaryTab.Allergies.getURLQueryParameter()));
            } else if (StringChecks.normalize(url).contains("healthissues")) {
                parameters.add(new Parameter("tab", HealthSummaryTab.HealthIssues.getURLQueryParameter()));
            }
        }

        //Hard-coded parameter to show change tab of the ToDo page by default.
        String TAB_TODO_CHANGES = "changes";
        if (StringChecks.normalize(url).startsWith("epichttp://todo/changes")) {
            parameters.add(new Parameter("tab", TAB_TODO_CHANGES));
        }

        if (StringChecks.normalize(url).startsWith("epichttp://startvideovisit")) {
            // The returned intent replaces the local reference, and the parameters below are put
            // on that returned intent.
            intent = AppointmentIntents.addStartVideoVisit(intent);
        }
        // Override visitsummary mode if the url was visitsummary/notes or admissionsummary/notes
        if (StringChecks.normalize(url).startsWith("epichttp://visitsummary/notes")
                || StringChecks.normalize(url).startsWith("epichttp://admissionsummary/notes")) {
            parameters.add(new Parameter("submode", "notes"));
        }

        // For "epichttp://url" links, replace all parameters with the target url that follows "url=".
        if (StringChecks.normalize(url).startsWith("epichttp://url") && StringChecks.normalize(url).contains("url=")) {
            parameters = new ArrayList<>();
            parameters.add(new Parameter("url", url.substring(url.indexOf("url=") + 4)));
        }

        // The generic jump also gets the whole original URL as an extra, since no mode enum
        // describes it.
        if (feature == SpringboardFeature.GENERIC_MO_JUMP) {
            intent = ComponentActivity.addStringExtra(intent, "KEY_GENERIC_LINK", url);
        }

        if (!StringUtils.isNullOrWhiteSpace(h2gOrgId)) {
            parameters.add(new Parameter("h2g_org_id", h2gOrgId));
        }

        // This is always set, even as an empty list when the URL has no query. The logout handling
        // reads this list.
        intent.putParcelableArrayListExtra("queryparameters", parameters);
    }

    /**
     * Gets an error message corresponding to a given launch failure status
     * @param result The status
     * @return The message
     */
    public static String getLaunchErrorMessage(Context context, LaunchResult result) {
        // Results not listed below keep the empty message, and callers treat an empty message as
        // "no alert".
        String msg = "";
        switch (result) {
            case LaunchFailedNoSecurity:
                msg = context.getString(R.string.wp_deeplink_nosecurity);
                break;
            case LaunchFailedUnknown:
            case LaunchFailedUnsupported:
            case LaunchFailedUnable:
                msg = context.getString(R.string.wp_deeplink_notsupported);
                break;
            default:
                break;
        }
        return msg;
    }

    private static final String APP_URL_HEADER = "epicmychart://";

    /**
     * Parses a deep link uri and stores it as the pending deep link event data.
     */
    private static void processDeepLinkUri(Uri dlUri) {
        // Any earlier pending link is discarded first. An invalid URI therefore leaves the status
        // Unavailable with no event data.
        resetDeepLinkState();
        String mode = dlUri.getHost();
        //Make sure we have valid data
        if (StringChecks.isNullOrEmpty(mode)) {
            return;
        }

        //Patient launch validation will be done in the validatePendingLaunch() call
        //Get it all in lowercase for easier reuse
        mode = mode.toLowerCase();

        //Check if it's a valid mode
        if (DeepLinkManager.getFeatureForMode(mode) == null) {
            return;
        }

        //Grab the query parameters for the URL
        Set<String> paramNames = dlUri.getQueryParameterNames();

        //Make a mutable params map
        Map<String, String> outMap = new HashMap<>();
        //Populate the map
        for (String key : paramNames) {
            // Keys are lowercased so that "OrgId" and "orgid" both count. If two keys differ only
            // in case, one overwrites the other. getQueryParameter returns the first value of a
            // repeated key.
            outMap.put(key.toLowerCase(), dlUri.getQueryParameter(key));
        }

        // The link becomes Available only when both orgid and wprid are present. Otherwise the
        // status stays Unavailable and no event data is stored.
        if (outMap.containsKey("orgid")
                && outMap.containsKey("wprid"))
        {
            //Push the mode into the result
            outMap.put("feature", mode);
            // The mode is stored under "feature" and the full URI under "url", alongside the query
            // parameters. A query parameter named "feature" or "url" is overwritten by these.
            outMap.put("url", dlUri.toString());

            PushNotificationManager.getInstance().setEventData(outMap);

            //Populate the org id into the notification manager
            PushNotificationManager.getInstance().setOrganizationId(outMap.get("orgid"));

            //We got all needed data, so we can finish here.
            deepLinkStatus = DeepLinkStatus.Available;
        }
    }

    /**
     * Clears the existing deep link status and parameters
     */
    public static void resetDeepLinkState() {
        //Mark it as unavailable
        deepLinkStatus = DeepLinkStatus.Unavailable;
        //And clear out existing event data.
        PushNotificationManager.getInstance().clearEventData();
    }

    /**
     * Checks an active push notification, and validates it for launch either from a push notification or a deep link.
     * @return LaunchSuccess if the host app handled the link, LaunchFailedBadUrl if the pending data isn't valid, or
     *          the LaunchResult reason if the context is inadequate.
     *          If the return value is <b>null</b>, then not only is the data valid, but the context is sufficient.
     */
    private static LaunchResult validatePendingLaunch(Context context, boolean requiresSelectedPatientMatch) {
        // The host app sees the whole pending event data map, not just the URL. If it returns
        // true, the remaining checks are skipped.
        if (deepLinkListener != null) {
            boolean handledByHost = deepLinkListener.onDeepLinkInvoked(DeepLinkManager.getPendingDeepLinkParams());
            if (handledByHost) {
                return LaunchResult.LaunchSuccess;
            }
        }

        //if the mode is not set, it's not a usable link.
        if (StringChecks.isNullOrEmpty(PushNotificationManager.getInstance().getMode())) {
            return LaunchResult.LaunchFailedBadUrl;
        }

        //Check that we're just launching fresh
        if (!PushNotificationHelper.isFreshLaunch())
        {
            return LaunchResult.LaunchFailedBadUrl;
        }

        //Verify that we have a patient to open it to
        String accountId = PushNotificationManager.getInstance().getAccountId();
        if (StringChecks.isNullOrEmpty(accountId)) {
            return LaunchResult.LaunchFailedBadUrl;
        }

        //Verify that the context matches, if required
        if (requiresSelectedPatientMatch) {
            //If we need a matching patient,and they don't match, then we fail
            if (!PushNotificationHelper.isCurrentPatientMatch()) {
                return LaunchResult.LaunchFailedPatientNotCurrent;
            }
        }

        //Check for a patient account matching the accountId
        if (!selectPatientAccount(context, accountId)) {
            return LaunchResult.LaunchFailedPatientNotFound;
        }

        //They must've passed!
        return null;
    }

    /**
     * Activates / selects the account belonging to the person. Friends and Non-Patients will activate the proxy.
     * @return Whether the account was successfully selected
     */
    public static boolean selectPerson(Context context, IPEPerson person) {
        if (person == null) {
            return false;
        }
        // Patients are checked before users, so an object that is both is selected as a patient. A
        // user selects index -1 instead of a patient entry.
        if (person instanceof IPEPatient) {
            // Verify user has the given link patient selected
            return selectPatientAccount(context, ((IPEPatient) person).getWPRID());
        } else if (person instanceof IPEUser) {
            AppConfig.selectPatient(context, -1);
            return true;
        } else {
            return false;
        }
    }

    public static String buildEpicHttpUrl(String origUrl, HashMap<String, String> parameters) {
        if (parameters == null) {
            return "epichttp://" + origUrl;
        }
        String url = origUrl;
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            url = appendQueryParam(url, entry.getKey().toString(), entry.getValue().toString());
        }
        return "epichttp://" + url;
    }

    /**
     * Attempts to append a query parameter to the given url
     */
    public static String appendQueryParam(String link, String key, String value) {
        // An empty key or value drops the pair silently and returns the link unchanged.
        if (key.isEmpty() || value.isEmpty()) {
            return link;
        }

        // Only the value is encoded; the key is used as given. For example
        // appendQueryParam("a?b=1", "c", "x y") gives "a?b=1&c=x%20y".
        String encodedKeyValue = key + "=" + Uri.encode(value);
        if (!link.contains("?")) {
            return link + "?" + encodedKeyValue;
        } else {
            return link + "&" + encodedKeyValue;
        }
    }

    /**
     * Checks if the given user has access to the deep link
     */
    public static WPAccessResult checkDeepLinkAccess(String deepLink, IWPPerson person) {
        if (StringUtils.isNullOrWhiteSpace(deepLink)) {
            return WPAccessResult.UNKNOWN_ERROR;
        }

        // Force verify they are not logged out
        if (WPAPIUserManager.getAuthenticationStatus() != WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }

        // The link is normalized before mapping, and the generic-jump comparison below uses this
        // normalized form.
        deepLink = DeepLinkManager.normalizeDeepLinkUrl(deepLink);
        SpringboardFeature feature = DeepLinkManager.getFeatureForUrl(deepLink);
        if (feature == null) {
            return WPAccessResult.UNKNOWN_ERROR;
        } else if (feature == SpringboardFeature.UNSUPPORTED) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }

        if (feature == SpringboardFeature.GENERIC_MO_JUMP) {
            WPAccessResult result = WPAPIHomepage.accessResultForHomepage();
            if (result != WPAccessResult.ACCESS_ALLOWED) {
                return result;
            }

            if (!AppConfig.getWebServer().areMenusLoaded()) {
                return WPAccessResult.MENUS_NOT_LOADED;
            }
            Map<String, MenuGroup[]> menuGroups = HomePageComponentAPI.getStaticMenus();
            if (menuGroups == null || menuGroups.size() == 0) {
                return WPAccessResult.MENUS_NOT_LOADED;
            }

            // Menus are keyed by the person's account id. No entry, or an empty array, gives
            // UNKNOWN_ERROR rather than MENUS_NOT_LOADED.
            MenuGroup[] menuGroupsForPerson = menuGroups.get(person.getAccountId());

            if (menuGroupsForPerson == null || menuGroupsForPerson.length == 0) {
                return WPAccessResult.UNKNOWN_ERROR;
            }

            for (MenuGroup group : menuGroupsForPerson) {
                MenuItem[] items = group.getMenuItems();

                for (MenuItem item : items) {
                    // Access to a generic jump is allowed only if a menu item's decoded launch URI
                    // equals the normalized link, ignoring case. Without such a match the method
                    // falls through to UNKNOWN_ERROR.
                    String launchUri = Uri.decode(item.getLaunchUri());
                    if (launchUri.equalsIgnoreCase(deepLink)) {
                        return WPAccessResult.ACCESS_ALLOWED;
                    }
                }

            }
        } else {
            // These checks are per person and run in a different order from launchFeatureIntent:
            // server support first, then security, then enabled.
            if (!feature.isServerSupported()) {
                return WPAccessResult.MISSING_SERVER_UPDATE;
            } else if (!feature.isSecurityEnabled(person)) {
                return WPAccessResult.MISSING_SECURITY;
            } else if (!feature.isFeatureEnabled(person)) {
                return WPAccessResult.UNKNOWN_ERROR;
            }
            return WPAccessResult.ACCESS_ALLOWED;
        }

        // No menu item matches the deep link
        return WPAccessResult.UNKNOWN_ERROR;
    }

    /**
     * Creates an {@link android.content.Intent} for the given deep link if the user has access
     * @return The intent if accessible, null otherwise
     */
    public static Intent createIntentIfAccessible(String deepLink, Context context) {
        if (StringUtils.isNullOrWhiteSpace(deepLink)) {
            return null;
        }

        DeepLinkListener listener = DeepLinkManager.getDeepLinkListener();
        if (listener != null) {
            Map<String, String> urlMap = new HashMap<>();
            urlMap.put("url", deepLink);
            // The host listener sees the raw link before normalization. A null result here means
            // either handled by the host or access denied; the caller cannot tell which.
            boolean handledByHost = listener.onDeepLinkInvoked(Collections.unmodifiableMap(urlMap));
            if (handledByHost) {
                return null;
            }
        }

        deepLink = DeepLinkManager.normalizeDeepLinkUrl(deepLink);
        if (checkDeepLinkAccess(deepLink, WPAPIPersonManager.getCurrentPerson()) == WPAccessResult.ACCESS_ALLOWED) {
            SpringboardFeature feature = getFeatureForUrl(deepLink);
            Intent intent = createFeatureIntent(context, feature, deepLink, null);
            if (intent != null) {
                feature.modifyIntent(intent, context);
            }
            return intent;
        }
        return null;
    }

    /**
     * Creates an {@link android.content.Intent} for the given deep link.
     * <b><i>Warning! No security or access checks are made! The caller must do this themselves!</i></b>
     */
    public static Intent createIntentForUrl(Context context, String url) {
        if (url.isEmpty()) {
            return null;
        }

        // Attempt to inform host app about deep link
        DeepLinkListener listener = DeepLinkManager.getDeepLinkListener();
        if (listener != null) {
            Map<String, String> urlMap = new HashMap<>();
            urlMap.put("url", url);
            boolean handledByHost = listener.onDeepLinkInvoked(Collections.unmodifiableMap(urlMap));
            if (handledByHost) {
                // The host app has let us know they've handled the deep link so we want to do nothing
                return null;
            }
        }

        SpringboardFeature feature = getFeatureForUrl(url);
        Intent intent = createFeatureIntent(context, feature, url, null);
        if (intent != null) {
            feature.modifyIntent(intent, context);
        }
        return intent;
    }

    /**
     * If the provided url uses a different scheme, then change it to the standard "epichttp://" scheme.
     * Otherwise, return the url as it was.
     * @param url Url to normalize
     * @return normalized url
     */
    public static String normalizeDeepLinkUrl(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://") && url.contains("://")) {
            url = "epichttp://" + url.substring(url.indexOf("://") + 3);
        }
        return url;
    }


    /**
     * Listener class that helps invoke a deep link within a host app
     */
    public interface DeepLinkListener {
        boolean onDeepLinkInvoked(Map<String, String> deepLinkData);
    }
}
