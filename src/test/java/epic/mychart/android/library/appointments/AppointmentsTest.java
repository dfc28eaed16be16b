/*
 * Runs the library's appointment screens against PortalServer after a real library sign-in. setUp
 * resets the server and the session, and makes AsyncTask work run inline, so a single main-looper
 * idle finishes each screen's loading. signIn goes through PreLoginFlow on a host activity; open
 * builds an activity and idles; titles reads the first line of each row; openRow clicks a row and
 * builds whatever activity it started. Changes such as confirming, joining the wait list or
 * accepting an offer are checked twice: once on the open screen and again on a freshly built
 * screen that loads from the server.
 */
package epic.mychart.android.library.appointments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.geolocation.IWPAppointment;
import epic.mychart.android.library.api.geolocation.WPAPIAppointmentLocationManager;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.prelogin.PreLoginFlow;
import epic.mychart.android.library.prelogin.PreLoginFlowTest;
import epic.mychart.android.library.utilities.AppConfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.portal.PortalServer;

/**
 * The appointment screens and the arrival-monitoring api against the portal stand-in: robin.diaz
 * has the community-link (H2G), wait list and panel features; morgan.lee has none, so the plain
 * forms of each call are used.
 */
@RunWith(RobolectricTestRunner.class)
public class AppointmentsTest {
    /**
     * The application context, used to build intents, to call the location api and to grant
     * permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // start returns the server, and reset is applied to it before every test.
        PortalServer.start().reset();
        AppConfig.clearSession();
        // AsyncTask background work runs on the calling thread; its results still go through the
        // main looper and are delivered by idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void signIn(String user, String password) {
        PreLoginFlowTest.Host host = Robolectric.buildActivity(PreLoginFlowTest.Host.class).setup().get();
        PreLoginFlow.libraryLoginFromContext(host, user, password, false, 7);
        idle();
        // Checking here means a failed sign-in fails at once, not later inside a screen.
        assertTrue(AppConfig.isLoggedIn());
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup takes the activity to resumed, and idle delivers the data it requested.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private AppointmentsActivity list() {
        return open(AppointmentsActivity.class, new Intent(app, AppointmentsActivity.class));
    }

    private AppointmentDetailActivity detail(String csn) {
        return open(AppointmentDetailActivity.class, AppointmentIntents.createAppointmentDetailIntent(app, csn, false, null, null, false));
    }

    /** The first line (the title) of each row. */
    private static List<String> titles(Activity activity, int listId) {
        LinearLayout list = activity.findViewById(listId);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row is a TextView whose lines are separated by \n; split keeps the first line,
            // so "Office Visit\n…" gives "Office Visit". A row that is not a TextView throws
            // ClassCastException.
            titles.add(((TextView) list.getChildAt(i)).getText().toString().split("\n")[0]);
        }
        return titles;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks a row and opens the screen it starts. */
    private static <T extends Activity> T openRow(Activity activity, int listId, int row, Class<T> type) {
        ((LinearLayout) activity.findViewById(listId)).getChildAt(row).performClick();
        // getNextStartedActivity removes the intent the row started, and that same intent is used
        // to build the next screen.
        return open(type, shadowOf(activity).getNextStartedActivity());
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    @Test
    public void listShowsFutureAndPastAppointmentsWithPagesAndTheVisitGuide() {
        signIn("robin.diaz", "Summer#2024");
        AppointmentsActivity list = list();
        // Three future visits, two past visits and two visit-guide questions; load more is shown
        // because more past visits exist.
        assertEquals(List.of("Follow-Up Visit", "Annual Physical", "Physical Therapy"), titles(list, R.id.wp_appointments_future));
        assertEquals(List.of("Office Visit", "Lab Visit"), titles(list, R.id.wp_appointments_past));
        assertEquals(List.of("Should I keep taking the allergy tablets?", "Is the knee brace still needed?"),
                titles(list, R.id.wp_appointments_visit_guide));
        assertEquals(View.VISIBLE, list.findViewById(R.id.wp_appointments_load_more).getVisibility());
        click(list, R.id.wp_appointments_load_more);
        // Loading more appends a third past visit after the first two, and the button goes away
        // once nothing is left.
        assertEquals(List.of("Office Visit", "Lab Visit", "Urgent Care Visit"), titles(list, R.id.wp_appointments_past));
        assertEquals(View.GONE, list.findViewById(R.id.wp_appointments_load_more).getVisibility());

        AppointmentAfterVisitSummaryActivity summary = openRow(list, R.id.wp_appointments_past, 0, AppointmentAfterVisitSummaryActivity.class);
        String text = text(summary, R.id.wp_appointment_summary_text);
        assertTrue(text, text.contains("With Ana Ruiz, MD") && text.contains("Take ibuprofen 400 mg with food")
                && text.contains("Next steps: Return in 2 weeks"));
    }

    @Test
    public void listAndSummaryUseThePlainFormsWithoutCommunityLinks() {
        signIn("morgan.lee", "Autumn#2024");
        AppointmentsActivity list = list();
        assertEquals(List.of("Dermatology Consult"), titles(list, R.id.wp_appointments_future));
        assertEquals(List.of("Office Visit", "Skin Check"), titles(list, R.id.wp_appointments_past));
        // The account without the community-link feature gets no visit-guide heading.
        assertEquals(View.GONE, list.findViewById(R.id.wp_appointments_visit_guide_title).getVisibility());
        click(list, R.id.wp_appointments_load_more);
        assertEquals(List.of("Office Visit", "Skin Check", "New Patient Visit"), titles(list, R.id.wp_appointments_past));

        AppointmentAfterVisitSummaryActivity summary = openRow(list, R.id.wp_appointments_past, 0, AppointmentAfterVisitSummaryActivity.class);
        assertTrue(text(summary, R.id.wp_appointment_summary_text).contains("Next steps: Apply the cream twice a day."));
        // The 2014 details answer carries the visit type as a structured element.
        AppointmentDetailActivity detail = openRow(list, R.id.wp_appointments_future, 0, AppointmentDetailActivity.class);
        // The detail text's first line is the visit type.
        assertTrue(text(detail, R.id.wp_appointment_detail_text).startsWith("Dermatology Consult\n"));
    }

    @Test
    public void confirmingMarksTheAppointmentConfirmed_byCsnAndByDat() {
        signIn("robin.diaz", "Summer#2024");
        // The two accounts take the two confirm forms named in the test name, one account after
        // the other within a single test.
        assertConfirms("7002");
        signIn("morgan.lee", "Autumn#2024");
        assertConfirms("8101");
    }

    private void assertConfirms(String csn) {
        AppointmentDetailActivity detail = detail(csn);
        // The leading \n matters: "\nConfirmed" cannot match inside "\nNot confirmed", so the
        // later checks really tell the states apart.
        assertTrue(text(detail, R.id.wp_appointment_detail_text).contains("\nNot confirmed"));
        click(detail, R.id.wp_appointment_confirm);
        assertTrue(text(detail, R.id.wp_appointment_detail_text).contains("\nConfirmed"));

        // A fresh screen loads from the server, which shows the confirmation was stored; it also
        // no longer offers the confirm button.
        AppointmentDetailActivity reopened = detail(csn);
        assertTrue(text(reopened, R.id.wp_appointment_detail_text).contains("\nConfirmed"));
        assertEquals(View.GONE, reopened.findViewById(R.id.wp_appointment_confirm).getVisibility());
    }

    @Test
    public void addingToAndRemovingFromTheWaitList() {
        signIn("robin.diaz", "Summer#2024");
        AppointmentDetailActivity detail = detail("7002");
        TextView button = detail.findViewById(R.id.wp_appointment_wait_list);
        assertEquals("Add to wait list", button.getText().toString());
        click(detail, R.id.wp_appointment_wait_list);
        // The same button switches its label once the visit is on the wait list.
        assertEquals("Remove from wait list", button.getText().toString());

        AppointmentDetailActivity reopened = detail("7002");
        assertTrue(text(reopened, R.id.wp_appointment_detail_text).contains("On the wait list"));
        click(reopened, R.id.wp_appointment_wait_list);
        // The second click, made on the reopened screen, removes the visit, and a third screen
        // built from the server no longer shows it.
        assertFalse(text(detail("7002"), R.id.wp_appointment_detail_text).contains("On the wait list"));
    }

    @Test
    public void acceptingAnOfferMovesTheAppointmentToTheOfferedTime() {
        signIn("robin.diaz", "Summer#2024");
        AppointmentsActivity list = list();
        // The third future row is the visit with an earlier time on offer.
        AppointmentDetailActivity detail = openRow(list, R.id.wp_appointments_future, 2, AppointmentDetailActivity.class);
        assertTrue(text(detail, R.id.wp_appointment_detail_text).contains("Earlier time offered: "));
        click(detail, R.id.wp_appointment_offer_accept);

        assertFalse(text(detail, R.id.wp_appointment_detail_text).contains("Earlier time offered"));
        assertEquals(View.GONE, detail.findViewById(R.id.wp_appointment_offer_accept).getVisibility());
        // A freshly loaded list shows the moved visit: Annual Physical now comes after Physical
        // Therapy.
        assertEquals(List.of("Follow-Up Visit", "Physical Therapy", "Annual Physical"), titles(list(), R.id.wp_appointments_future));
    }

    @Test
    public void arrivalMonitoringNeedsThePermissionAndHandsBackTodaysAppointment() {
        // The access checks are ordered: NOT_AUTHENTICATED before sign-in, MISSING_APP_PERMISSION
        // until fine location is granted, then ACCESS_ALLOWED.
        assertEquals(WPAccessResult.NOT_AUTHENTICATED, WPAPIAppointmentLocationManager.accessResultForAppointmentMonitoring(app));
        signIn("robin.diaz", "Summer#2024");
        assertEquals(WPAccessResult.MISSING_APP_PERMISSION, WPAPIAppointmentLocationManager.accessResultForAppointmentMonitoring(app));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(WPAccessResult.ACCESS_ALLOWED, WPAPIAppointmentLocationManager.accessResultForAppointmentMonitoring(app));

        // A one-element array lets the lambda store its result, since it cannot assign a local
        // variable.
        IWPAppointment[] monitored = new IWPAppointment[1];
        WPAPIAppointmentLocationManager.requestUpdateForMonitoredAppointment(app, appointment -> monitored[0] = appointment);
        idle();
        // The callback's IWPAppointment is cast to Appointment to read its CSN; this is the
        // appointment the monitoring hands back for today.
        assertEquals("7001", ((Appointment) monitored[0]).getContactSerialNumber());
    }
}
