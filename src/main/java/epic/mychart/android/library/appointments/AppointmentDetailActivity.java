/*
 * Shows one upcoming appointment and lets the patient act on it. onCreate reads the CSN, its
 * encryption flag, the organization and the list's appointment from the intent. loadDetails then
 * fetches the appointment, and show rebuilds the text and the button visibility from the fields.
 * Each action calls AppointmentService, updates the loaded appointment on success and calls show
 * again; every failure writes one shared error message. The wait list entry lives in its own field
 * and is attached to each newly loaded appointment.
 */
package epic.mychart.android.library.appointments;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.appointments.Services.RespondToOfferResponse;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.StringChecks;

import java.text.DateFormat;
import java.util.Collections;

/**
 * An upcoming appointment's details, with confirm, wait list add or remove, and the answer to an
 * earlier time offered, where the appointment allows them.
 */
public class AppointmentDetailActivity extends MyChartActivity {
    private String csn;
    private boolean isCsnEncrypted;
    private OrganizationInfo organization;
    /**
     * The wait list entry from the intent's appointment; it is set to null once an offer is
     * answered and is attached to every loaded appointment.
     */
    private WaitListEntry waitListEntry;
    /**
     * Makes sure the offer is reported as viewed at most once per activity instance, even though
     * show runs after every action.
     */
    private boolean offerMarkedViewed;
    /**
     * Null until the first successful load, which is also the first time show runs.
     */
    private Appointment appointment;
    private TextView detailText;
    private TextView messageText;
    private Button confirmButton;
    private Button waitListButton;
    private Button acceptButton;
    private Button declineButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.wp_appointment_detail);
        setTitle(R.string.wp_appointment_detail_title);
        detailText = findViewById(R.id.wp_appointment_detail_text);
        messageText = findViewById(R.id.wp_appointment_detail_message);
        confirmButton = findViewById(R.id.wp_appointment_confirm);
        waitListButton = findViewById(R.id.wp_appointment_wait_list);
        acceptButton = findViewById(R.id.wp_appointment_offer_accept);
        declineButton = findViewById(R.id.wp_appointment_offer_decline);
        csn = getStringExtra(AppointmentIntents.EXTRA_CSN, "csn");
        isCsnEncrypted = getIntent().getBooleanExtra(AppointmentIntents.EXTRA_CSN_ENCRYPTED, false);
        organization = getIntent().getParcelableExtra(AppointmentIntents.EXTRA_ORGANIZATION);
        Appointment shown = getIntent().getParcelableExtra(AppointmentIntents.EXTRA_APPOINTMENT);
        // The details answer carries no wait list entry; the one the list gave is kept.
        waitListEntry = shown == null ? null : shown.getWaitListEntry();
        confirmButton.setOnClickListener(v -> confirm());
        acceptButton.setOnClickListener(v -> respondToOffer(true));
        declineButton.setOnClickListener(v -> respondToOffer(false));
        loadDetails();
    }

    private void loadDetails() {
        // On success the loaded object replaces the appointment field and gets the kept wait list
        // entry attached before show reads it.
        AppointmentService.getAppointmentDetails(csn, isCsnEncrypted, organization, new AppointmentService.AppointmentCallback() {
            @Override
            public void onSuccess(Appointment loaded) {
                appointment = loaded;
                appointment.setWaitListEntry(waitListEntry);
                show();
            }

            @Override
            public void onError(ServiceError error) {
                // A failed load leaves the previous text and buttons as they were and only shows
                // the error message.
                showMessage();
            }
        });
    }

    /**
     * Rebuilds the whole text on every call, so calling it again after an action does not
     * duplicate lines.
     */
    private void show() {
        StringBuilder text = new StringBuilder(AppointmentsActivity.describe(this, appointment));
        Department department = appointment.getPrimaryDepartment();
        // Address and phone appear only when a primary department exists, the appointment allows
        // showing that value and the value is not empty.
        if (department != null && appointment.isDepartmentAddressVisible() && !StringChecks.isNullOrEmpty(department.getAddress())) {
            text.append('\n').append(department.getAddress());
        }
        if (department != null && appointment.isDepartmentPhoneVisible() && !StringChecks.isNullOrEmpty(department.getPhone())) {
            text.append('\n').append(department.getPhone());
        }
        if (appointment.getCopay() != null && !StringChecks.isNullOrEmpty(appointment.getCopay().getAmount())) {
            text.append('\n').append(getString(R.string.wp_appointment_copay, appointment.getCopay().getAmount()));
        }
        // Any status other than Confirmed is shown as unconfirmed, while the confirm button below
        // appears only for the Unconfirmed status itself.
        boolean confirmed = appointment.getConfirmStatus() == Appointment.ConfirmStatus.Confirmed;
        text.append('\n').append(getString(confirmed ? R.string.wp_appointment_confirmed : R.string.wp_appointment_unconfirmed));
        if (appointment.isOnWaitList()) {
            text.append('\n').append(getString(R.string.wp_appointment_on_wait_list));
        }
        // The offer comes from the kept entry, not from the loaded appointment, so setting
        // waitListEntry to null hides the offer line and its buttons.
        Offer offer = waitListEntry == null ? null : waitListEntry.getOffer();
        if (offer != null && offer.getDateTime() != null) {
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            // Formatted in the appointment's display zone, as describe does, so the offered time
            // and the appointment time read in the same zone.
            format.setTimeZone(appointment.getDisplayTimeZone());
            text.append('\n').append(getString(R.string.wp_appointment_offer, format.format(offer.getDateTime())));
        }
        if (!StringChecks.isNullOrEmpty(appointment.getHtmlPatientInstructions())) {
            // The styling from Html.fromHtml is lost when the builder becomes a String, so the
            // instructions show as plain text.
            text.append("\n\n").append(Html.fromHtml(appointment.getHtmlPatientInstructions(), Html.FROM_HTML_MODE_COMPACT));
        }
        detailText.setText(text.toString());

        confirmButton.setVisibility(appointment.getConfirmStatus() == Appointment.ConfirmStatus.Unconfirmed ? View.VISIBLE : View.GONE);
        showWaitListButton();
        // Accept and decline show whenever an offer exists, even one with no date; only the
        // offer's text line needs a date.
        acceptButton.setVisibility(offer != null ? View.VISIBLE : View.GONE);
        declineButton.setVisibility(offer != null ? View.VISIBLE : View.GONE);
        // No callback is passed, and the flag is set before the call, so a failed viewed report is
        // not sent again by this screen.
        if (offer != null && !offerMarkedViewed) {
            offerMarkedViewed = true;
            AppointmentService.markWaitListOffersViewed(Collections.singletonList(waitListEntry));
        }
    }

    private void showWaitListButton() {
        // The button stays hidden unless auto wait list is enabled and the appointment is either
        // already on the list or may be added to it.
        if (!AppointmentService.isAutoWaitListEnabled() || !(appointment.isOnWaitList() || appointment.canAddToWaitList())) {
            waitListButton.setVisibility(View.GONE);
            return;
        }
        // The action is fixed when the button is drawn; show redraws after each change, so the
        // next click does the opposite.
        final AppointmentService.WaitListAction action = appointment.isOnWaitList()
                ? AppointmentService.WaitListAction.REMOVE : AppointmentService.WaitListAction.ADD;
        waitListButton.setText(action == AppointmentService.WaitListAction.ADD
                ? R.string.wp_appointment_wait_list_add : R.string.wp_appointment_wait_list_remove);
        waitListButton.setVisibility(View.VISIBLE);
        waitListButton.setOnClickListener(v -> updateWaitList(action));
    }

    private void confirm() {
        AppointmentService.confirmAppointment(appointment, new AppointmentService.ConfirmCallback() {
            @Override
            public void onSuccess() {
                // The status is set locally instead of reloading, and show then hides the confirm
                // button because the status is no longer Unconfirmed.
                appointment.setConfirmStatus(Appointment.ConfirmStatus.Confirmed);
                show();
            }

            @Override
            public void onError(ServiceError error) {
                showMessage();
            }
        });
    }

    private void updateWaitList(AppointmentService.WaitListAction action) {
        AppointmentService.updateWaitList(appointment, action, new AppointmentService.WaitListUpdateCallback() {
            @Override
            public void onAdded() {
                // The flag is updated locally without a reload, and show then turns the button
                // into a remove button.
                appointment.setOnWaitList(true);
                show();
            }

            @Override
            public void onAddError(ServiceError error) {
                showMessage();
            }

            @Override
            public void onRemoved() {
                appointment.setOnWaitList(false);
                show();
            }

            @Override
            public void onRemoveError(ServiceError error) {
                showMessage();
            }
        });
    }

    private void respondToOffer(boolean accept) {
        AppointmentService.respondToOffer(waitListEntry, accept, new AppointmentService.RespondToOfferCallback() {
            @Override
            public void onSuccess(RespondToOfferResponse response) {
                // A call that completes can still report failure in its response; in that case the
                // error shows and the offer is kept.
                if (!response.isSuccess()) {
                    showMessage();
                    return;
                }
                // The offer is answered: reload, since an accepted offer moves the appointment.
                waitListEntry = null;
                // loadDetails attaches the now-null entry, so the reloaded appointment carries no
                // wait list entry.
                loadDetails();
            }

            @Override
            public void onError(ServiceError error) {
                showMessage();
            }
        });
    }

    /**
     * Every action shares this one message, and no later success clears it.
     */
    private void showMessage() {
        messageText.setText(R.string.wp_appointment_action_error);
    }
}
