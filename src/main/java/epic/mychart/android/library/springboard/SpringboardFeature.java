/*
 * Lists every feature the app can start, each with a title resource, the security point that
 * grants it and the activity that shows it. A feature is listed only when its title resource is
 * non-zero, and it is enabled only when it has an activity and passes isSecurityEnabled for the
 * person. The no-argument constants have neither, so they are never listed or enabled. Component
 * features replace the security check with the component's own access check, and modifyIntent lets
 * each constant put its screen's extras on the intent SpringboardIntentFactory builds. Security
 * checks and component contexts all read the session from AppConfig.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.continuingcare.ContinuingCareWebListener;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IContinuingCareComponentAPI;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.shared.IWPPerson;
import epic.mychart.android.library.appointments.AppointmentAfterVisitSummaryActivity;
import epic.mychart.android.library.appointments.AppointmentDetailActivity;
import epic.mychart.android.library.appointments.AppointmentsActivity;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.googlefit.GoogleFitLauncherActivity;
import epic.mychart.android.library.medications.MedicationsActivity;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.messages.Message;
import epic.mychart.android.library.testresults.TestResultDetailActivity;
import epic.mychart.android.library.utilities.AppConfig;

import java.util.ArrayList;

/**
 * The features a signed-in person may start, each with its screen and the security point the
 * portal grants for it. A feature without a screen in this project is never enabled.
 */
public enum SpringboardFeature {
    APPOINTMENTS_LIST(R.string.wp_appointments_title, "APPOINTMENTS", AppointmentsActivity.class),
    MEDICATIONS_LIST(R.string.wp_medications_title, "MEDICATIONS", MedicationsActivity.class),
    TRACK_MY_HEALTH(R.string.wp_trackmyhealth_title, "TRACKMYHEALTH", GoogleFitLauncherActivity.class),
    LEGACY_GET_MEDICAL_ADVICE(R.string.wp_access_med_advice_title, "MEDICALADVICE", ComposeActivity.class) {
        @Override
        public void modifyIntent(Intent intent, Context context) {
            // Copies the extras of ComposeActivity's own medical-advice intent onto this intent,
            // so the shared compose screen opens with that message type.
            intent.putExtras(ComposeActivity.createIntent(context, Message.MessageType.kMessageTypeMedicalAdvice));
        }
    },
    LEGACY_GET_CUSTOMER_SERVICE(R.string.wp_access_cust_svc_title, "CUSTOMERSERVICE", ComposeActivity.class) {
        @Override
        public void modifyIntent(Intent intent, Context context) {
            // Same as medical advice, but with the customer-service message type.
            intent.putExtras(ComposeActivity.createIntent(context, Message.MessageType.kMessageTypeCustomerService));
        }
    },
    /** A component screen: the continuing-care component checks access and makes the fragment. */
    CONTINUING_CARE(R.string.wp_continuingcare_activity_title, null, ComponentActivity.class) {
        @Override
        public boolean isFeatureEnabled(IWPPerson person) {
            EncounterContext context = encounterContext(person);
            IContinuingCareComponentAPI api = continuingCareAPI();
            // With a null security point the default check would always fail, so this replaces the
            // whole enablement test. Access needs a matching patient access, a present component
            // and ACCESS_ALLOWED from it.
            return context != null && api != null && api.hasAccessForContinuingCare(context) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public void modifyIntent(Intent intent, Context context) {
            // Builds the fragment for the signed-in user's record: the authenticate response is
            // the person whose account ID is matched against the patient accesses.
            Fragment fragment = continuingCareAPI().getContinuingCareFragment(encounterContext(AppConfig.getAuthenticateResponse()), context, getTitle(context));
            intent.putExtras(ComponentActivity.createIntent(context, fragment));
        }
    },
    /**
     * The infection-control component's status screen, for a patient the component grants it to
     * (the organization's COVID_STATUS feature); its sections check their own security points.
     */
    COVID_STATUS(R.string.wp_infection_control_covid_status_title, null, ComponentActivity.class) {
        @Override
        public boolean isSecurityEnabled(IWPPerson person) {
            // Overrides only the security check, so isFeatureEnabled still requires the activity
            // class. The context is null when no patient access matches the person.
            PatientContext patientContext = encounterContext(person);
            IInfectionControlComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);
            return api != null && patientContext != null && api.hasAccessForCovidStatus(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public void modifyIntent(Intent intent, Context context) {
            // The fragment is built for AppConfig's current patient rather than a passed-in
            // person, and it is told whether that patient holds the LABDETAILS security point.
            PatientContext patientContext = ContextProvider.get().getContext(AppConfig.getWebServer(), AppConfig.getAuthenticateResponse(), AppConfig.getCurrentPatient());
            Fragment fragment = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class)
                    .getCovidStatusFragment(patientContext, patientContext.getPatient().hasSecurityPoint("LABDETAILS"), getTitle(context));
            intent.putExtras(ComponentActivity.createIntent(context, fragment));
        }
    },
    /** Detail screens: links and pushes open them for one item; the springboard does not list them. */
    FUTURE_APPOINTMENT(0, "APPOINTMENTS", AppointmentDetailActivity.class),
    /**
     * A zero title only keeps these off the list; isFeatureEnabled still passes them when the
     * person holds APPOINTMENTS or LABS, so links can open them.
     */
    PAST_APPOINTMENT(0, "APPOINTMENTS", AppointmentAfterVisitSummaryActivity.class),
    TEST_RESULTS_DETAIL(0, "LABS", TestResultDetailActivity.class),
    /**
     * A portal document a link names (dcsId, dcsExt): the portal's page for it in the session's web
     * view. A link's parameters are on the intent by the time a link's intent is modified.
     */
    OPEN_ATTACHMENT(0, null, ComponentActivity.class) {
        @Override
        public boolean isSecurityEnabled(IWPPerson person) {
            // Any non-null person passes, because no security point is checked; the activity class
            // keeps isFeatureEnabled true.
            return person != null;
        }

        @Override
        public void modifyIntent(Intent intent, Context context) {
            EncounterContext session = new EncounterContext(AppConfig.getWebServer(), AppConfig.getAuthenticateResponse(), AppConfig.getCurrentPatient(), null);
            // The link's query parameters come from the "queryparameters" extra and are handed to
            // the web page arguments as they are; the same session serves both context arguments
            // and the listener.
            ArrayList<Parameter> link = intent.getParcelableArrayListExtra("queryparameters");
            intent.putExtras(ComponentActivity.createIntent(context, MyChartWebViewFragment.newInstance(
                    new MyChartWebArgs(session, session, "attachment", link), ContinuingCareWebListener.create(session), null, null)));
        }
    },
    // Features that only links name: this project has no screen for them, so none is enabled.
    ACCOUNT_SETTINGS, ADD_FLOWSHEET_READINGS, APPOINTMENT_ARRIVAL_CHECKIN, APPOINTMENT_ARRIVAL_SETUP,
    APP_PREFERENCES, ASK_QUESTION, ASK_QUESTIONNAIRE, BILLING_ACCOUNTS_LIST, BILLING_AUTO_PAY_SIGNUP,
    BILLING_DETAILS, BILLING_PAYMENTS, CARE_TEAM_ACTIVITY, CHANGE_PASSWORD, COMMUNITY_MANAGE,
    CONTACT_VERIFICATION, CUSTOM_MODE, DOCUMENT_CENTER, DOCUMENT_HUB, ECHECKIN, EDUCATION,
    EMAIL_VERIFICATION, EVISIT, FAMILY_ACCESS, FDI_LINK_ACTIVITY, FINANCIAL_ASSISTANCE,
    GENERIC_MO_JUMP, GET_CUSTOMER_SERVICE, GET_MEDICAL_ADVICE, HEALTH_REMINDERS_LIST, HEALTH_SUMMARY,
    HISTORY_QUESTIONNAIRE, INSURANCE_LEGACY, LEGACY_GENERAL_QUESTIONNAIRE, LEGACY_MESSAGE_DETAIL, LETTERS,
    LOGOUT, MESSAGES_LIST, MESSAGE_DETAIL, MOBILE_ACCOUNT_SETTINGS, MOBILE_APP_REVIEW, MOBILE_VERIFICATION,
    MYCHART_NOW_HOME, NOTIFICATION_PREFERENCES, ONMYWAY, PAPERLESS_STATEMENTS,
    PATIENT_ESTIMATES, PATIENT_ESTIMATE_DETAILS, PERSONALIZE, PREGNANCY_HUB_ENROLL,
    PREMIUM_BILLING, PREVENTIVE_CARE, QUESTIONNAIRES, QUICKSCHEDULE, SCHEDULE_APPOINTMENT, SCREENING,
    SHARE_EVERYWHERE, SHORTCUT_PERSONALIZATION, SYMPTOMCHECKER, TEST_APPOINTMENT_MONITORING,
    TEST_RESULTS_LIST, TIFF_ATTACHMENT, TODO, TODO_CHANGE_DETAIL, UNSUPPORTED,
    UPCOMING_ORDERS, WEB_SCHEDULE_APPOINTMENT;

    /**
     * Zero marks a feature with no title, which isListed reports as unlisted; getTitle is
     * meaningful only for listed features.
     */
    private final int titleResId;
    /**
     * Null for features without a point, in which case the default isSecurityEnabled returns
     * false.
     */
    private final String securityPoint;
    /**
     * Null for the link-only constants, which keeps both isServerSupported and isFeatureEnabled
     * false for them.
     */
    private final Class<?> activityClass;

    SpringboardFeature() {
        // Link-only constants get no title, no security point and no screen.
        this(0, null, null);
    }

    SpringboardFeature(int titleResId, String securityPoint, Class<?> activityClass) {
        this.titleResId = titleResId;
        this.securityPoint = securityPoint;
        this.activityClass = activityClass;
    }

    public String getTitle(Context context) {
        return context.getString(titleResId);
    }

    public boolean isListed() {
        return titleResId != 0;
    }

    public Class<?> getActivityClass() {
        return activityClass;
    }

    /**
     * A feature with a screen is served by the portal routes this library calls; the others are
     * not.
     */
    public boolean isServerSupported() {
        return activityClass != null;
    }

    public boolean isSecurityEnabled() {
        // Checks the signed-in user by passing AppConfig's authenticate response as the person.
        return isSecurityEnabled(AppConfig.getAuthenticateResponse());
    }

    /**
     * The person's own security points: those of their patient access, else the signed-in user's.
     */
    public boolean isSecurityEnabled(IWPPerson person) {
        if (person == null || securityPoint == null) {
            return false;
        }
        // The first patient access whose account ID equals the person's decides, even when it
        // lacks the point. If account "A" matches an access without "LABS", the result is false
        // even though the signed-in user may hold "LABS". Only a person with no matching access
        // falls back to the user's points.
        for (PatientAccess access : AppConfig.getPatientAccesses()) {
            if (person.getAccountId().equals(access.getAccountId())) {
                return access.hasSecurityPoint(securityPoint);
            }
        }
        AuthenticateResponse user = AppConfig.getAuthenticateResponse();
        return user != null && user.hasSecurityPoint(securityPoint);
    }

    public boolean isFeatureEnabled() {
        return isFeatureEnabled(AppConfig.getAuthenticateResponse());
    }

    public boolean isFeatureEnabled(IWPPerson person) {
        // Requires a screen and the person's security check; constants that override
        // isSecurityEnabled change only the second part.
        return activityClass != null && isServerSupported() && isSecurityEnabled(person);
    }

    /**
     * Adds what the feature's screen reads from its intent; by default nothing.
     */
    public void modifyIntent(Intent intent, Context context) {
    }

    private static IContinuingCareComponentAPI continuingCareAPI() {
        return ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.ContinuingCare, IContinuingCareComponentAPI.class);
    }

    /**
     * The person's patient record in the signed-in session, with no particular encounter.
     */
    private static EncounterContext encounterContext(IWPPerson person) {
        // Returns a context only for a person whose account ID matches a patient access. A null
        // person, no match or an empty access list all give null.
        for (PatientAccess access : AppConfig.getPatientAccesses()) {
            if (person != null && person.getAccountId().equals(access.getAccountId())) {
                return new EncounterContext(AppConfig.getWebServer(), AppConfig.getAuthenticateResponse(), access, null);
            }
        }
        return null;
    }
}
