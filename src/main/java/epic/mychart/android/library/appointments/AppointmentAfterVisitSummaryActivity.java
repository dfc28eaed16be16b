/*
 * Shows a past appointment's visit summary from the DAT key carried in the intent. onCreate
 * fetches the appointment's details from AppointmentService and fills one text view. The text
 * starts with the shared description, followed by the HTML instructions and then the next-step
 * instructions, each after a blank line. A failed fetch replaces the text with a load error.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.PastAppointment;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.utilities.StringChecks;

/**
 * A past appointment's visit summary.
 */
public class AppointmentAfterVisitSummaryActivity extends MyChartActivity {
    /**
     * The extra key is prefixed with the class name so it does not clash with other extras on the
     * same intent.
     */
    private static final String EXTRA_DAT = "epic.mychart.android.library.appointments.AppointmentAfterVisitSummaryActivity#DAT";

    public static Intent createIntent(Context context, String dat) {
        return new Intent(context, AppointmentAfterVisitSummaryActivity.class).putExtra(EXTRA_DAT, dat);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns early when the base class has already begun finishing, so no layout is set and
        // no request is sent.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.wp_appointment_summary);
        setTitle(R.string.wp_appointment_summary_title);
        final TextView summaryText = findViewById(R.id.wp_appointment_summary_text);
        AppointmentService.getPastAppointmentDetails(getStringExtra(EXTRA_DAT, "dat"), null, null, null,
                new AppointmentService.PastAppointmentCallback() {
                    @Override
                    public void onSuccess(PastAppointment pastAppointment) {
                        Appointment appointment = pastAppointment.getAppointment();
                        StringBuilder text = new StringBuilder(AppointmentsActivity.describe(AppointmentAfterVisitSummaryActivity.this, appointment));
                        // Null or empty instruction fields add nothing, so a visit without
                        // instructions shows only the description.
                        if (!StringChecks.isNullOrEmpty(appointment.getHtmlPatientInstructions())) {
                            // Html.fromHtml returns styled text, but the final toString drops the
                            // styling, so only the plain text of the instructions is shown.
                            text.append("\n\n").append(Html.fromHtml(appointment.getHtmlPatientInstructions(), Html.FROM_HTML_MODE_COMPACT));
                        }
                        if (!StringChecks.isNullOrEmpty(appointment.getPatientNextStepInstructions())) {
                            text.append("\n\n").append(getString(R.string.wp_appointment_next_steps, appointment.getPatientNextStepInstructions()));
                        }
                        summaryText.setText(text.toString());
                    }

                    @Override
                    public void onError(ServiceError error) {
                        summaryText.setText(R.string.wp_appointments_load_error);
                    }
                });
    }
}
