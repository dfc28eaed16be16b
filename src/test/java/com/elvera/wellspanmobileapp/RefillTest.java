/*
 * Drives the refill screen from start to finish. setUp opens the home screen, taps a feature row,
 * signs in, and keeps the RefillActivity that follows in the refills field, which every test and
 * helper then works on. The history helper lays the RecyclerView out before anyone reads its rows.
 * The request helper fills the open form, submits it and closes the result dialog, so a test can
 * compare the history before and after a submission. Each test starts the app with start and ends
 * with stop, so no test sees another's server or screen state.
 */
package com.elvera.wellspanmobileapp;

import static com.elvera.wellspanmobileapp.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The refill row: sign-in first, then the patient's history, new requests, and the other-person route. */
@RunWith(RobolectricTestRunner.class)
public class RefillTest
{
    /**
     * Set fresh in setUp before every test; the helpers read it directly, so they are only valid
     * after setUp has run.
     */
    private RefillActivity refills;

    @Before
    public void setUp() throws Exception
    {
        start();
        // Marks the account's terms as accepted before it signs in. In SignInTest this account
        // stops on TermsConditionsActivity when this is not set, and that would keep the test from
        // reaching the refill screen.
        portal.store().account("pat.jones").acceptedTermsVersion = 2;
        MainActivity home = launch();
        ListView rows = home.findViewById(R.id.features_list);
        // The list is clicked at position 4 with id 4. Because nobody is signed in yet, the test
        // expects LoginActivity next, and after sign-in it expects RefillActivity.
        rows.performItemClick(rows, 4, 4);
        LoginActivity login = next(home, LoginActivity.class);
        SignInTest.signIn(login, "pat.jones", "Spring#2024");
        refills = next(login, RefillActivity.class);
    }

    @After
    public void tearDown()
    {
        stop();
    }

    private RecyclerView history()
    {
        // idle lets queued work such as the history load finish first. RecyclerView only creates
        // child views during layout, so without measure and a 1000x2000 layout getChildAt(0) would
        // return null.
        RecyclerView list = idle(refills).findViewById(R.id.refill_recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static String text(View parent, int id)
    {
        // Throws ClassCastException if the id belongs to a view that is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Fills the open request form: pharmacy row, one Rx number, then submits and confirms the result. */
    private String request(int pharmacy, String rx)
    {
        ((Spinner) refills.findViewById(R.id.request_pharmacy)).setSelection(pharmacy);
        ((EditText) idle(refills).findViewById(R.id.llPrescriptionRefills).findViewWithTag("rx_number")).setText(rx);
        // Checks inside the app can block the submit. In that case no new dialog appears, and
        // getLatestAlertDialog may return an older dialog or null, so only call this helper with a
        // complete form.
        click(refills, R.id.request_submit);
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        String title = shadowOf(result).getTitle().toString();
        // Closes the result with its positive button and idles, so whatever the dismissal sets off
        // has finished before the caller reads the history.
        idle(result.getButton(AlertDialog.BUTTON_POSITIVE)).performClick();
        return title;
    }

    @Test
    public void signedInPatientSeesHistoryAndANewRequestAppearsInIt()
    {
        // The patient spinner starts on the signed-in account's own name.
        assertEquals("Pat Jones", ((Spinner) refills.findViewById(R.id.patients)).getSelectedItem().toString());
        RecyclerView list = history();
        // The server already holds one refill for this patient, and its status is In Progress.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("In Progress", text(list.getChildAt(0), R.id.refill_history_status));

        click(refills, R.id.newRequest);
        // Pharmacy row 4 with a single Rx number; the result dialog's title must be the success
        // title.
        assertEquals(refills.getString(R.string.rx_success_title), request(4, "7029999"));
        list = history();
        // The history grows from 1 to 2 entries, and the new request is the one shown at row 0,
        // with status Submitted.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("York Hospital Pharmacy", text(list.getChildAt(0), R.id.refill_history_pharmacy));
        assertEquals("Submitted", text(list.getChildAt(0), R.id.refill_history_status));
    }

    @Test
    public void incompleteRequestIsNotSent()
    {
        click(refills, R.id.newRequest);
        // Submits the blank form: the pharmacy check shows a toast, and the Rx check sets its
        // error on the TextInputLayout that is the first child of the first Rx row.
        click(refills, R.id.request_submit);
        assertEquals(refills.getString(R.string.validation_pharmacy_required), ShadowToast.getTextOfLatestToast());
        ViewGroup row = (ViewGroup) ((ViewGroup) refills.findViewById(R.id.llPrescriptionRefills)).getChildAt(0);
        assertEquals(refills.getString(R.string.validation_rxnumber_required), ((TextInputLayout) row.getChildAt(0)).getError());
        // The other-person fields stay hidden while the account holder is the selected patient.
        assertEquals(View.GONE, refills.findViewById(R.id.llOtherPerson).getVisibility());
    }

    @Test
    public void someoneElseUsesTheOtherPersonRoute()
    {
        Spinner patients = refills.findViewById(R.id.patients);
        // Row 3 is the choice that brings up the other-person fields, and it has no refill
        // history.
        patients.setSelection(3);
        assertEquals(0, history().getAdapter().getItemCount());
        click(refills, R.id.newRequest);
        assertEquals(View.VISIBLE, refills.findViewById(R.id.llOtherPerson).getVisibility());
        type(refills, R.id.request_first_name, "Ann");
        type(refills, R.id.request_last_name, "Smith");
        type(refills, R.id.request_dob, "01/30/1950");
        // The other person's first name, last name and birth date are typed before the common form
        // is filled; the submission must still succeed.
        assertEquals(refills.getString(R.string.rx_success_title), request(2, "5550002"));

        // After the submit the spinner is still on row 3, and its history now shows the one new
        // request.
        assertEquals(3, ((Spinner) idle(refills).findViewById(R.id.patients)).getSelectedItemPosition());
        RecyclerView list = history();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Ephrata Pharmacy", text(list.getChildAt(0), R.id.refill_history_pharmacy));
    }

    @Test
    public void screenReopensOnThePatientTheRequestWasFor()
    {
        ((Spinner) refills.findViewById(R.id.patients)).setSelection(1);
        // idle before the click lets the switch to row 1 settle, so the form opens for that
        // patient.
        click(idle(refills), R.id.newRequest);
        assertEquals(refills.getString(R.string.rx_success_title), request(3, "7031111"));
        // The screen comes back on the patient at row 1, not on the account holder.
        assertEquals("Sam Jones", ((Spinner) idle(refills).findViewById(R.id.patients)).getSelectedItem().toString());
        RecyclerView list = history();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Gettysburg Pharmacy", text(list.getChildAt(0), R.id.refill_history_pharmacy));
    }

    @Test
    public void patientTaskFillsItsSpinnerOnTheSelectedPatient()
    {
        Spinner spinner = new Spinner(refills);
        // Builds the task by hand with a fresh Spinner and an id, then runs it. After idle the
        // spinner has 4 rows, and the selection is the patient for that id rather than row 0.
        new com.elvera.wellspanmobileapp.Data.Patient(refills, spinner, "WPR1002").execute();
        idle(spinner);
        assertEquals(4, spinner.getCount());
        assertEquals("Sam Jones", spinner.getSelectedItem().toString());
    }

    /** A tap released at the given point of the screen, as the window hands it down. */
    private void tap(float x, float y)
    {
        // Both events use the same uptimeMillis timestamp, the clock that MotionEvent times use,
        // so the pair reads as one instant tap.
        long now = SystemClock.uptimeMillis();
        View window = refills.getWindow().getDecorView();
        // Sent through the decor view, so the window's own hit testing picks the view under the
        // point, just as a real touch would.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle(window);
    }

    @Test
    public void rxRowGoesOnlyOnATapOnItsRemoveIcon()
    {
        click(refills, R.id.newRequest);
        // Adds a second Rx row, so the count starts at 2 and the removal can be seen.
        click(refills, R.id.request_add_rx);
        ViewGroup rows = refills.findViewById(R.id.llPrescriptionRefills);
        EditText field = rows.getChildAt(0).findViewWithTag("rx_number");
        field.setText("7031111");
        int[] at = new int[2];
        field.getLocationOnScreen(at);
        // Screen x where the right compound-drawable area begins: left edge + width − total right
        // padding. For example, 16 + 300 − 48 = 268.
        int icon = at[0] + field.getWidth() - field.getTotalPaddingRight();

        // Taps 4 px left of that edge, on the text area, vertically centred in the field; no row
        // may go. The next tap is 4 px right, on the icon, and removes one row.
        tap(icon - 4, at[1] + field.getHeight() / 2f);
        assertEquals(2, rows.getChildCount());
        tap(icon + 4, at[1] + field.getHeight() / 2f);
        assertEquals(1, rows.getChildCount());
    }
}
