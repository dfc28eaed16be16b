/*
 * Drives a medication refill from the springboard's medications list through MedRefillActivity to
 * PortalServer and back. Each test signs in with a different account, so it starts from that
 * account's list, pharmacies, delivery methods and payment options. Helpers build each activity
 * from the intent the previous screen queued, and idle the main looper after every click. With the
 * inline AsyncTask executor set in setUp, that finishes all server calls before the next
 * assertion. Activity results are handed back by hand with receiveResult.
 */
package epic.mychart.android.library.medications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.billing.BillPaymentActivity;
import epic.mychart.android.library.billing.PaymentConfirmationActivity;
import epic.mychart.android.library.prelogin.PreLoginFlow;
import epic.mychart.android.library.prelogin.PreLoginFlowTest;
import epic.mychart.android.library.springboard.SpringboardActivity;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.portal.MedicationsFeature;
import stubs.portal.PortalServer;

/**
 * A refill chosen on the medications list, sent through MedRefillActivity to the portal stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MedRefillTest {
    private PreLoginFlowTest.Host host;
    /**
     * Medications list opened by openRefill, kept so a test can deliver the refill screen's result
     * back to it.
     */
    private MedicationsActivity list;
    /**
     * Intent the list started the refill screen with; it serves as the request when that result is
     * delivered.
     */
    private Intent refillIntent;

    @Before
    public void setUp() throws Exception {
        PortalServer.start().reset();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = Robolectric.buildActivity(PreLoginFlowTest.Host.class).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Idles after setup so loads posted during creation finish before the caller reads views.
        idle();
        return activity;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String alertMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void pickRow(int listId, int position) {
        // The list lives in the newest dialog, not in the activity, so it is looked up there.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(listId)).performItemClick(position);
        idle();
    }

    /**
     * The intent the springboard starts for the feature with that title.
     */
    public static Intent fromSpringboard(String title) {
        // A fresh springboard is built on each call; the first child of its content is the feature
        // list.
        SpringboardActivity board = Robolectric.buildActivity(SpringboardActivity.class).setup().get();
        ListView features = (ListView) ((ViewGroup) board.findViewById(android.R.id.content)).getChildAt(0);
        // There is no break: every row with the title is clicked, but only the first launch is
        // returned, and with no match the result is null.
        for (int i = 0; i < features.getCount(); i++) {
            if (title.equals(features.getItemAtPosition(i))) {
                shadowOf(features).performItemClick(i);
            }
        }
        idle();
        return shadowOf(board).getNextStartedActivity();
    }

    /**
     * Signs in, ticks the first medication of the list and opens the refill screen for it.
     */
    private MedRefillActivity openRefill(String user, String password) {
        PreLoginFlow.libraryLoginFromContext(host, user, password, false, 7);
        idle();
        list = open(MedicationsActivity.class, fromSpringboard("Medications"));
        ((LinearLayout) list.findViewById(R.id.wp_medications_list)).getChildAt(0).performClick();
        click(list, R.id.wp_medications_request);
        // Saved for the result hand-back in the mailed-refill test.
        refillIntent = shadowOf(list).getNextStartedActivity();
        return open(MedRefillActivity.class, refillIntent);
    }

    @Test
    public void refillFromTheListIsStoredAndTheListShowsItPending() {
        MedRefillActivity refill = openRefill("casey.moore", "Valley#2024");
        // The refill screen starts with a default pharmacy; row 1 of the pharmacy dialog replaces
        // it.
        assertEquals("WellSpan Pharmacy York", text(refill, R.id.medicationrefill_pharmacyName));
        click(refill, R.id.medicationrefill_selectPharmacy);
        pickRow(R.id.medicationpharmacylist_list, 1);
        assertEquals("WellSpan Pharmacy Gettysburg", text(refill, R.id.medicationrefill_pharmacyName));

        click(refill, R.id.medicationrefill_requestButton);
        // Sending starts a fresh medications list, built here from the refill screen's queued
        // intent.
        MedicationsActivity list = open(MedicationsActivity.class, shadowOf(refill).getNextStartedActivity());
        LinearLayout rows = list.findViewById(R.id.wp_medications_list);
        // The refilled first row is marked pending and disabled, and the second row is disabled as
        // well.
        assertEquals("Atorvastatin 20 mg tablet (refill pending)", ((CheckBox) rows.getChildAt(0)).getText().toString());
        assertFalse(rows.getChildAt(0).isEnabled());
        assertFalse(rows.getChildAt(1).isEnabled());
    }

    @Test
    public void medicationLevelCommentsTypedOnTheListShowOnTheRefillScreenAndReachThePortal() {
        PreLoginFlow.libraryLoginFromContext(host, "avery.lane", "Cedar#2024", false, 7);
        idle();
        list = open(MedicationsActivity.class, fromSpringboard("Medications"));
        // Rows alternate: each medication's checkbox is followed by its comment box, so children 1
        // and 3 hold the comments for the checkboxes at 0 and 2.
        LinearLayout rows = list.findViewById(R.id.wp_medications_list);
        rows.getChildAt(0).performClick();
        ((EditText) rows.getChildAt(1)).setText("Running low");
        rows.getChildAt(2).performClick();
        ((EditText) rows.getChildAt(3)).setText("New dose since May");
        click(list, R.id.wp_medications_request);
        MedRefillActivity refill = open(MedRefillActivity.class, shadowOf(list).getNextStartedActivity());

        // With comments given per medication, the screen's general comment box is hidden and each
        // comment shows in the medication table.
        assertEquals(View.GONE, refill.findViewById(R.id.medicationrefill_comments).getVisibility());
        TableLayout meds = refill.findViewById(R.id.medicationrefill_medsTable);
        assertEquals("Comment: New dose since May", ((TextView) meds.getChildAt(1).findViewById(R.id.medcomment)).getText().toString());
        click(refill, R.id.medicationrefill_requestButton);
        // Both comments reach the first stored refill, in list order.
        assertEquals(Arrays.asList("Running low", "New dose since May"), MedicationsFeature.refills().get(0).orderComments);
    }

    private static AlertDialog picker(MedRefillActivity refill, String tag) {
        // Idles first so the shown DialogFragment is attached and can be found by its tag.
        idle();
        return (AlertDialog) ((DialogFragment) refill.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void pickupTimeTooSoonShowsItsError() {
        MedRefillActivity refill = openRefill("riley.fox", "Harbor#2024");
        click(refill, R.id.medicationrefill_selectPickupTime);

        // Ten minutes ahead of now: 14:55 gives 15:05 the same day, while 23:55 gives the next
        // day's date. The date and time pickers are set from it field by field.
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 10);
        AlertDialog date = picker(refill, "MedRefillActivity#launchDatePicker");
        ((DatePicker) date.findViewById(R.id.wp_date_picker)).updateDate(soon.get(Calendar.YEAR), soon.get(Calendar.MONTH), soon.get(Calendar.DAY_OF_MONTH));
        // Confirming the date is what brings up the time picker that is read just below.
        date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog time = picker(refill, "MedRefillActivity#launchTimePicker");
        TimePicker timePicker = time.findViewById(R.id.wp_time_picker);
        timePicker.setHour(soon.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(soon.get(Calendar.MINUTE));
        time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        click(refill, R.id.medicationrefill_requestButton);
        assertEquals(refill.getString(R.string.wp_medications_pickup_time_too_soon_error), alertMessage());
    }

    @Test
    public void mailedRefillWithACardIsDeclinedUntilPaidThenShowsPendingBackOnTheList() {
        MedRefillActivity refill = openRefill("riley.fox", "Harbor#2024");
        click(refill, R.id.medicationrefill_selectDeliveryMethod);
        // Delivery row 1 mails the refill and brings a charge of $12.50.
        pickRow(R.id.Simple_List, 1);
        assertEquals("$12.50", text(refill, R.id.medicationrefill_paymentAmount));

        click(refill, R.id.medicationrefill_selectPaymentMethod);
        // The card screen is started for result; it is built from that request, and its result is
        // fed back with receiveResult using the same intent.
        ShadowActivity.IntentForResult cardRequest = shadowOf(refill).getNextStartedActivityForResult();
        BillPaymentActivity card = open(BillPaymentActivity.class, cardRequest.intent);
        ((TextView) card.findViewById(R.id.wp_billing_card_number)).setText("4111111111111111");
        ((TextView) card.findViewById(R.id.wp_billing_card_month)).setText("12");
        ((TextView) card.findViewById(R.id.wp_billing_card_year)).setText("2030");
        ((TextView) card.findViewById(R.id.wp_billing_card_cvv)).setText("123");
        click(card, R.id.wp_billing_card_done);
        shadowOf(refill).receiveResult(cardRequest.intent, Activity.RESULT_OK, shadowOf(card).getResultIntent());
        // The refill screen shows the card by its last four digits, 1111.
        assertEquals("Visa ending in 1111", text(refill, R.id.medicationrefill_paymentMethodName));

        click(refill, R.id.medicationrefill_requestButton);
        // Payments are declined until MedicationsFeature approves them, and the screen stays open
        // for another try.
        assertEquals(refill.getString(R.string.wp_billing_paymentdeclined), alertMessage());
        assertFalse(refill.isFinishing());

        MedicationsFeature.setPaymentsApproved(true);
        click(refill, R.id.medicationrefill_requestButton);
        assertTrue(refill.isFinishing());
        // Once payment is approved, the refill screen finishes and queues a confirmation screen
        // showing the amount, the card and the confirmation number.
        PaymentConfirmationActivity done = open(PaymentConfirmationActivity.class, shadowOf(refill).getNextStartedActivity());
        assertTrue(text(done, R.id.wp_billing_confirmation_text).contains("$12.50 was charged to Visa ending in 1111. Confirmation number: PAY-1001"));

        // The refill screen's result code and data go back to the list under the intent it was
        // started with, which refreshes the first row to pending.
        shadowOf(list).receiveResult(refillIntent, shadowOf(refill).getResultCode(), shadowOf(refill).getResultIntent());
        idle();
        CheckBox row = (CheckBox) ((LinearLayout) list.findViewById(R.id.wp_medications_list)).getChildAt(0);
        assertEquals("Metformin 500 mg tablet (refill pending)", row.getText().toString());
        assertFalse(row.isEnabled());
    }

    @Test
    public void paymentMethodTappedForACourierWithSeveralPaymentCategoriesKeepsTheScreen() {
        MedRefillActivity refill = openRefill("riley.fox", "Harbor#2024");
        click(refill, R.id.medicationrefill_selectDeliveryMethod);
        // Delivery row 2 swaps in the courier pharmacy and keeps the same $12.50 charge.
        pickRow(R.id.Simple_List, 2);
        assertEquals("WellSpan Courier Pharmacy", text(refill, R.id.medicationrefill_pharmacyName));
        assertEquals("$12.50", text(refill, R.id.medicationrefill_paymentAmount));

        click(refill, R.id.medicationrefill_selectPaymentMethod);
        // With several payment categories, the tap starts no card screen and the refill screen
        // stays open.
        assertNull(shadowOf(refill).getNextStartedActivity());
        assertFalse(refill.isFinishing());
    }

    @Test
    public void noPharmacyAndNoFreeTextShowsTheNoPharmaciesText() {
        // This account has no pharmacy and no free-text entry, so the screen shows the empty text
        // and hides the request button.
        MedRefillActivity refill = openRefill("jamie.cole", "Meadow#2024");
        assertEquals(View.VISIBLE, refill.findViewById(R.id.medicationrefill_pharmaciesEmpty).getVisibility());
        assertEquals(refill.getString(R.string.wp_access_rx_refill_no_available_pharmacies), text(refill, R.id.medicationrefill_pharmaciesEmpty));
        assertEquals(View.GONE, refill.findViewById(R.id.medicationrefill_requestButton).getVisibility());
    }
}
