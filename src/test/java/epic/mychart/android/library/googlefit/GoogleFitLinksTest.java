/*
 * Opens the fitness-data links screen the way a user does: from the springboard row, through
 * GoogleFitLauncherActivity, after setUp signs in through PreLoginFlow against PortalServer. Tests
 * read the rows, the device lines and the link state text. They also check that backing out with a
 * link that was not saved is stopped once by a dialog.
 */
package epic.mychart.android.library.googlefit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.medications.MedRefillTest;
import epic.mychart.android.library.prelogin.PreLoginFlow;
import epic.mychart.android.library.prelogin.PreLoginFlowTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.portal.PortalServer;

/**
 * The fitness-data connections screen, loaded from the portal stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleFitLinksTest {

    @Before
    public void setUp() throws Exception {
        // Server reset and inline AsyncTasks come before the login, so its requests complete on
        // the idle that follows; the host is needed only for the login call.
        PortalServer.start().reset();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PreLoginFlowTest.Host host = Robolectric.buildActivity(PreLoginFlowTest.Host.class).setup().get();
        PreLoginFlow.libraryLoginFromContext(host, "riley.fox", "Harbor#2024", false, 7);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * trySignIn is put on the launcher's intent. The launcher's next started activity is the links
     * screen, which is then built and idled so its load has finished.
     */
    private static GoogleFitLinksActivity open(boolean trySignIn) {
        Intent start = MedRefillTest.fromSpringboard("Track my health").putExtra(GoogleFitLauncherActivity.EXTRA_TRY_SIGN_IN, trySignIn);
        GoogleFitLauncherActivity launcher = Robolectric.buildActivity(GoogleFitLauncherActivity.class, start).setup().get();
        idle();
        GoogleFitLinksActivity screen = Robolectric.buildActivity(GoogleFitLinksActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        idle();
        return screen;
    }

    private static String line(GoogleFitLinksActivity screen, int listId, int index) {
        // Reads the child at index of the LinearLayout with listId as text; that child must be a
        // TextView.
        return ((TextView) ((LinearLayout) screen.findViewById(listId)).getChildAt(index)).getText().toString();
    }

    private static String linkState(GoogleFitLinksActivity screen) {
        return ((TextView) screen.findViewById(R.id.wp_googlefit_link_state)).getText().toString();
    }

    @Test
    public void screenListsTheAllowedRowsWithTheBloodPressurePairLastAndTheDevices() {
        GoogleFitLinksActivity screen = open(false);
        // Five rows, with the blood pressure pair at the end, at indexes 3 and 4.
        assertEquals(5, ((LinearLayout) screen.findViewById(R.id.wp_googlefit_rows)).getChildCount());
        assertEquals("Weight (lb, 1 decimal places)", line(screen, R.id.wp_googlefit_rows, 0));
        assertEquals("Pulse (bpm, 0 decimal places)", line(screen, R.id.wp_googlefit_rows, 1));
        assertEquals("Systolic blood pressure (mmHg, 0 decimal places)", line(screen, R.id.wp_googlefit_rows, 3));
        assertEquals("Diastolic blood pressure (mmHg, 0 decimal places)", line(screen, R.id.wp_googlefit_rows, 4));
        assertEquals("Bathroom scale, last synced 12/10/2026", line(screen, R.id.wp_googlefit_devices, 1));
        assertEquals("Not connected to Google Fit", linkState(screen));
    }

    @Test
    public void signInLinksAndBackWithTheUnsavedLinkIsInterceptedOnce() {
        GoogleFitLinksActivity screen = open(true);
        assertEquals("Connected to Google Fit as fit.user@example.org", linkState(screen));

        // The first back press with an unsaved link shows a dialog and keeps the screen open; the
        // second one goes through.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());

        GoogleFitLinksActivity again = open(true);
        // After saving, back finishes at once, and a fresh screen opened without sign-in still
        // shows the link, so the save was stored.
        again.findViewById(R.id.wp_googlefit_save).performClick();
        idle();
        again.onBackPressed();
        assertTrue(again.isFinishing());
        assertEquals("Connected to Google Fit as fit.user@example.org", linkState(open(false)));
    }
}
