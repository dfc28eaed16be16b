package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IContinuingCareComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.shared.IWPPerson;
import epic.mychart.android.library.appointments.AppointmentsActivity;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.googlefit.GoogleFitLauncherActivity;
import epic.mychart.android.library.medications.MedicationsActivity;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.messages.Message;
import epic.mychart.android.library.utilities.AppConfig;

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
            intent.putExtras(ComposeActivity.createIntent(context, Message.MessageType.kMessageTypeMedicalAdvice));
        }
    },
    LEGACY_GET_CUSTOMER_SERVICE(R.string.wp_access_cust_svc_title, "CUSTOMERSERVICE", ComposeActivity.class) {
        @Override
        public void modifyIntent(Intent intent, Context context) {
            intent.putExtras(ComposeActivity.createIntent(context, Message.MessageType.kMessageTypeCustomerService));
        }
    },
    /** A component screen: the continuing-care component checks access and makes the fragment. */
    CONTINUING_CARE(R.string.wp_continuingcare_activity_title, null, ComponentActivity.class) {
        @Override
        public boolean isFeatureEnabled(IWPPerson person) {
            EncounterContext context = encounterContext(person);
            IContinuingCareComponentAPI api = continuingCareAPI();
            return context != null && api != null && api.hasAccessForContinuingCare(context) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public void modifyIntent(Intent intent, Context context) {
            Fragment fragment = continuingCareAPI().getContinuingCareFragment(encounterContext(AppConfig.getAuthenticateResponse()), context, getTitle(context));
            intent.putExtras(ComponentActivity.createIntent(context, fragment));
        }
    };

    private final int titleResId;
    private final String securityPoint;
    private final Class<?> activityClass;

    SpringboardFeature(int titleResId, String securityPoint, Class<?> activityClass) {
        this.titleResId = titleResId;
        this.securityPoint = securityPoint;
        this.activityClass = activityClass;
    }

    public String getTitle(Context context) {
        return context.getString(titleResId);
    }

    public Class<?> getActivityClass() {
        return activityClass;
    }

    /**
     * Every feature listed here is served by the portal routes this library calls.
     */
    public boolean isServerSupported() {
        return true;
    }

    public boolean isSecurityEnabled() {
        return isSecurityEnabled(AppConfig.getAuthenticateResponse());
    }

    /**
     * The person's own security points: those of their patient access, else the signed-in user's.
     */
    public boolean isSecurityEnabled(IWPPerson person) {
        if (person == null) {
            return false;
        }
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
        for (PatientAccess access : AppConfig.getPatientAccesses()) {
            if (person != null && person.getAccountId().equals(access.getAccountId())) {
                return new EncounterContext(AppConfig.getWebServer(), AppConfig.getAuthenticateResponse(), access, null);
            }
        }
        return null;
    }
}
