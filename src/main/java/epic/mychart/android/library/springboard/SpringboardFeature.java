package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.shared.IWPPerson;
import epic.mychart.android.library.appointments.AppointmentsActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.AppConfig;

/**
 * The features a signed-in person may start, each with its screen and the security point the
 * portal grants for it. A feature without a screen in this project is never enabled.
 */
public enum SpringboardFeature {
    APPOINTMENTS_LIST(R.string.wp_appointments_title, "APPOINTMENTS", AppointmentsActivity.class);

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
}
