/*
 * Builds the intents that open AppointmentDetailActivity and holds the extra keys that both sides
 * use, which are package-private. createAppointmentDetailIntent puts every argument under its key,
 * nulls included. addStartVideoVisit sets the video flag on an intent that already exists.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

/**
 * Intents that open an upcoming appointment's details.
 */
public final class AppointmentIntents {
    static final String EXTRA_CSN = "epic.mychart.android.library.appointments.AppointmentIntents#CSN";
    static final String EXTRA_CSN_ENCRYPTED = "epic.mychart.android.library.appointments.AppointmentIntents#CSN_ENCRYPTED";
    static final String EXTRA_ORGANIZATION = "epic.mychart.android.library.appointments.AppointmentIntents#ORGANIZATION";
    static final String EXTRA_APPOINTMENT = "epic.mychart.android.library.appointments.AppointmentIntents#APPOINTMENT";
    static final String EXTRA_START_VIDEO_VISIT = "epic.mychart.android.library.appointments.AppointmentIntents#START_VIDEO_VISIT";

    private AppointmentIntents() {
    }

    /**
     * @param csn          the appointment's contact serial number
     * @param isCsnEncrypted whether csn is the server's encrypted form (as in a link)
     * @param organization the organization that holds the appointment, or null for the patient's own
     * @param appointment  the appointment as a list showed it, or null; its wait list entry is kept
     * @param startVideoVisit whether the visit is to be started on opening
     */
    public static Intent createAppointmentDetailIntent(Context context, String csn, boolean isCsnEncrypted,
                                                       OrganizationInfo organization, Appointment appointment, boolean startVideoVisit) {
        Intent intent = new Intent(context, AppointmentDetailActivity.class);
        intent.putExtra(EXTRA_CSN, csn);
        intent.putExtra(EXTRA_CSN_ENCRYPTED, isCsnEncrypted);
        intent.putExtra(EXTRA_ORGANIZATION, organization);
        // The appointment travels as a Parcelable, and the detail screen reads only its wait list
        // entry from it.
        intent.putExtra(EXTRA_APPOINTMENT, appointment);
        intent.putExtra(EXTRA_START_VIDEO_VISIT, startVideoVisit);
        return intent;
    }

    /**
     * Returns the same intent it changes, so the call can be chained; it overwrites any earlier
     * value of the flag.
     */
    public static Intent addStartVideoVisit(Intent intent) {
        return intent.putExtra(EXTRA_START_VIDEO_VISIT, true);
    }
}
