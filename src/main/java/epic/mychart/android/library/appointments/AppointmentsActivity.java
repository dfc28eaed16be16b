/*
 * Lists upcoming and past appointments and the pre-visit guide. onCreate requests the first page
 * of past appointments and, when its feature is on, the guide. onResume clears and reloads the
 * upcoming list each time the screen shows. The H2G_ENABLED feature chooses how past appointments
 * page: by loading trackers passed back and forth with the service, or by a DAT token that each
 * page returns. describe builds the row text that the detail and summary screens also use.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Services.AppointmentListResponse;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.appointments.Services.GetVisitGuideResponse;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.AppConfig;
import epic.mychart.android.library.utilities.StringChecks;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The appointments list: upcoming appointments (each opens its details), past appointments (each
 * opens its visit summary, more pages on request) and the pre-visit guide.
 */
public class AppointmentsActivity extends MyChartActivity {
    private LinearLayout futureList;
    private LinearLayout pastList;
    private Button loadMoreButton;
    private TextView errorView;
    /**
     * Null before the first page; each success replaces it with the trackers the service returns,
     * and those are passed back for the next page.
     */
    private List<IncrementalLoadingTracker> loadingTrackers;
    /** The first page of past appointments is asked for with an empty DAT. */
    private String nextPastDat = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.wp_appointments_list);
        setTitle(R.string.wp_appointments_title);
        futureList = findViewById(R.id.wp_appointments_future);
        pastList = findViewById(R.id.wp_appointments_past);
        loadMoreButton = findViewById(R.id.wp_appointments_load_more);
        errorView = findViewById(R.id.wp_appointments_error);
        loadMoreButton.setOnClickListener(v -> loadPastAppointments());
        // Past appointments load here, not in onResume, because showPastAppointments only appends;
        // reloading them on every return would repeat rows.
        loadPastAppointments();
        if (AppConfig.isFeatureEnabled(AuthenticateResponse.PatientAction.VISIT_GUIDE)) {
            loadVisitGuide();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on each return, so changes made on the detail screen show here.
        loadFutureAppointments();
    }

    private void loadFutureAppointments() {
        AppointmentService.getFutureAppointments(new AppointmentService.FutureAppointmentsCallback() {
            @Override
            public void onSuccess(AppointmentListResponse response, List<OrganizationInfo> linkedOrganizations) {
                // Cleared before adding, because this runs on every resume and would otherwise
                // repeat rows.
                futureList.removeAllViews();
                for (final Appointment appointment : response.getAppointments()) {
                    // Each row opens details with the unencrypted CSN, the appointment's own
                    // organization and the appointment itself, so its wait list entry reaches the
                    // detail screen; video start stays off.
                    addRow(futureList, describe(AppointmentsActivity.this, appointment), v -> startActivity(
                            AppointmentIntents.createAppointmentDetailIntent(AppointmentsActivity.this,
                                    appointment.getContactSerialNumber(), false, appointment.getPrimaryOrganizationInfo(), appointment, false)));
                }
                addNoneRowIfEmpty(futureList);
            }

            @Override
            public void onError(ServiceError error) {
                // Errors from every load share one view that is only ever made visible, never
                // hidden again.
                errorView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void loadPastAppointments() {
        // Hidden while a page loads, so a click cannot request the same page twice; it stays
        // hidden if the load fails.
        loadMoreButton.setVisibility(View.GONE);
        if (AppConfig.isFeatureEnabled(AuthenticateResponse.PatientAction.H2G_ENABLED)) {
            AppointmentService.getPastAppointments(loadingTrackers, new AppointmentService.PastAppointmentsLoadedCallback() {
                @Override
                public void onSuccess(List<Appointment> appointments, List<IncrementalLoadingTracker> trackers,
                                      List<OrganizationInfo> linkedOrganizations, boolean hasMoreAppointmentsAvailable) {
                    loadingTrackers = trackers;
                    showPastAppointments(appointments, hasMoreAppointmentsAvailable);
                }

                @Override
                public void onError(ServiceError error) {
                    errorView.setVisibility(View.VISIBLE);
                }
            });
        } else {
            AppointmentService.loadPastAppointments(nextPastDat, new AppointmentService.PastAppointmentsPageCallback() {
                @Override
                public void onSuccess(List<Appointment> appointments, String loadMoreToken) {
                    // The token from each page is the DAT for the next request, and a null or
                    // empty token means there are no more pages. Example: the first call sends "",
                    // a page returns token T, and the next click sends T.
                    nextPastDat = loadMoreToken;
                    showPastAppointments(appointments, !StringChecks.isNullOrEmpty(loadMoreToken));
                }

                @Override
                public void onError(ServiceError error) {
                    errorView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void showPastAppointments(List<Appointment> appointments, boolean hasMore) {
        for (final Appointment appointment : appointments) {
            addRow(pastList, describe(this, appointment), v -> startActivity(
                    AppointmentAfterVisitSummaryActivity.createIntent(this, appointment.getAppointmentKey())));
        }
        // Checks the whole list, not just this page, so the none row appears only while the list
        // has no rows at all.
        addNoneRowIfEmpty(pastList);
        loadMoreButton.setVisibility(hasMore ? View.VISIBLE : View.GONE);
    }

    private void loadVisitGuide() {
        AppointmentService.getVisitGuide(new AppointmentService.VisitGuideCallback() {
            @Override
            public void onSuccess(GetVisitGuideResponse response) {
                // A null answer, or one with no questions, leaves the guide title hidden.
                if (response == null || response.getQuestions().isEmpty()) {
                    return;
                }
                findViewById(R.id.wp_appointments_visit_guide_title).setVisibility(View.VISIBLE);
                LinearLayout guideList = findViewById(R.id.wp_appointments_visit_guide);
                for (String question : response.getQuestions()) {
                    addRow(guideList, question, null);
                }
            }

            @Override
            public void onError(ServiceError error) {
                errorView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void addRow(LinearLayout list, String text, View.OnClickListener listener) {
        TextView row = new TextView(this);
        row.setText(text);
        // setPadding takes raw pixels, so this spacing is 12 pixels whatever the screen density.
        row.setPadding(0, 12, 0, 12);
        row.setOnClickListener(listener);
        list.addView(row);
    }

    private void addNoneRowIfEmpty(LinearLayout list) {
        if (list.getChildCount() == 0) {
            addRow(list, getString(R.string.wp_appointments_none), null);
        }
    }

    /**
     * Title, date and time in the appointment's zone, provider and department, one per line.
     */
    static String describe(Context context, Appointment appointment) {
        // Lines are added only for values that are present: the date and zone name when a date
        // exists, the provider when it has a name, and the department when it is not null.
        // Example: an appointment with no provider gives the title, a date line and the
        // department.
        StringBuilder text = new StringBuilder(appointment.getDisplayName(context));
        Date date = appointment.getDateWithTime();
        if (date != null) {
            // The date text and the zone name both use the appointment's display zone, so the time
            // reads as local to the appointment rather than to the device.
            TimeZone zone = appointment.getDisplayTimeZone();
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            format.setTimeZone(zone);
            text.append('\n').append(format.format(date)).append(' ')
                    .append(AppointmentService.getTimeZoneDisplayName(zone, date));
        }
        if (appointment.getPrimaryProvider() != null && !StringChecks.isNullOrEmpty(appointment.getPrimaryProvider().getName())) {
            text.append('\n').append(context.getString(R.string.wp_appointment_provider, appointment.getPrimaryProvider().getName()));
        }
        String department = appointment.getDisplayDepartmentName();
        if (department != null) {
            text.append('\n').append(department);
        }
        return text.toString();
    }
}
