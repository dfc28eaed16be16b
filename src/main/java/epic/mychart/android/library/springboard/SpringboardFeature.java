package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.shared.IWPPerson;
import epic.mychart.android.library.appointments.AppointmentsActivity;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.AppConfig;

/**
 * The features a signed-in person may start, each with its screen and the security point the
 * portal grants for it. A feature without a screen in this project is never enabled.
 */
public enum SpringboardFeature {
    APPOINTMENTS_LIST(R.string.wp_appointments_title, "APPOINTMENTS", AppointmentsActivity.class),
    /**
     * The infection-control component's status screen, for a patient the component grants it to
     * (the organization's COVID_STATUS feature); its sections check their own security points.
     */
    COVID_STATUS(R.string.wp_infection_control_covid_status_title, null, ComponentActivity.class) {
        @Override
        public boolean isSecurityEnabled(IWPPerson person) {
            PatientContext patientContext = patientContext(person);
            IInfectionControlComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);
            return api != null && patientContext != null && api.hasAccessForCovidStatus(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public void modifyIntent(Intent intent, Context context) {
            PatientContext patientContext = ContextProvider.get().getContext(AppConfig.getWebServer(), AppConfig.getAuthenticateResponse(), AppConfig.getCurrentPatient());
            Fragment fragment = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class)
                    .getCovidStatusFragment(patientContext, patientContext.getPatient().hasSecurityPoint("LABDETAILS"), getTitle(context));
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
     * Adds what the feature's screen reads from its intent; the screens listed here read nothing.
     */
    public void modifyIntent(Intent intent, Context context) {
    }

    /**
     * The session's context for the person's patient access, or null when the person has none.
     */
    static PatientContext patientContext(IWPPerson person) {
        for (PatientAccess access : AppConfig.getPatientAccesses()) {
            if (person != null && person.getAccountId().equals(access.getAccountId())) {
                return ContextProvider.get().getContext(AppConfig.getWebServer(), AppConfig.getAuthenticateResponse(), access);
            }
        }
        return null;
    }
}
