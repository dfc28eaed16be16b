/*
 * Turns the session's patient accesses held by AppConfig into IWPPatient views. getPatients wraps
 * every access in order. getCurrentPatient picks the access at the current account index, or else
 * falls back to the first access marked as self. Both go through wrap, which maps null to null and
 * whose getters call the access on every use instead of storing its values.
 */
package epic.mychart.android.library.api.patient;

import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.AppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The patient accesses the sign-in flow loaded into the session.
 */
public final class WPAPIPatientManager {
    private WPAPIPatientManager() {
    }

    /**
     * Returns a new list on each call, so callers may change it; when there are no accesses, the
     * list is empty.
     */
    public static List<IWPPatient> getPatients() {
        List<IWPPatient> patients = new ArrayList<>();
        for (PatientAccess access : AppConfig.getPatientAccesses()) {
            patients.add(wrap(access));
        }
        return patients;
    }

    /**
     * The patient service calls act for: the user's own access while the account index is -1.
     * Null when there is none.
     */
    public static IWPPatient getCurrentPatient() {
        int index = AppConfig.getCurrentAccountIndex();
        if (index >= 0) {
            return wrap(AppConfig.getPatient(index));
        }
        for (PatientAccess access : AppConfig.getPatientAccesses()) {
            if (access.isSelf()) {
                return wrap(access);
            }
        }
        return null;
    }

    private static IWPPatient wrap(final PatientAccess access) {
        if (access == null) {
            return null;
        }
        return new IWPPatient() {
            @Override
            public String getAccountId() {
                return access.getAccountId();
            }

            @Override
            public String getName() {
                return access.getFullname();
            }
        };
    }
}
