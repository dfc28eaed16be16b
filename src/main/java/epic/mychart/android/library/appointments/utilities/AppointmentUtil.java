/*
 * Holds a static check on appointments; the private constructor keeps the class from being
 * instantiated.
 */
package epic.mychart.android.library.appointments.utilities;

import epic.mychart.android.library.appointments.Models.Appointment;

public final class AppointmentUtil {
    private AppointmentUtil() {
    }

    /**
     * eCheck-In is offered for an appointment when the server gave it an eCheck-In status.
     */
    public static boolean isECheckInAvailable(Appointment appointment) {
        // Any status other than Unknown counts, whatever its value.
        return appointment.getEcheckinStatus() != Appointment.EcheckinStatus.Unknown;
    }
}
