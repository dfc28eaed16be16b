/*
 * Robolectric tests that start the app from its launcher screen, sign in through the login form
 * and open the status feature from the springboard for a chosen patient. Both servers start fresh
 * for each test, and the data server is stopped afterwards. next() turns each recorded activity
 * start into a built activity, so screens are walked in order as a user would. Tests read the
 * screen as text, follow the history link, let the registry query and record download poll by
 * advancing the looper clock, open a deep link, and check the bottom button's enabled state and
 * its width as the view scrolls.
 */
package com.brivitra.patientengagement.infectioncontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.infectioncontrol.covidstatus.ViewHistoryFragment;
import com.brivitra.patientengagement.infectioncontrol.views.CovidVaccineStatusView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import com.elvera.wellspanmobileapp.LoginActivity;
import com.elvera.wellspanmobileapp.MainActivity;

import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.springboard.SpringboardActivity;
import epic.mychart.android.library.utilities.AppConfig;
import stubs.dataservice.DataServiceServer;
import stubs.portal.PortalServer;

/**
 * The infection-control status screen, opened from the springboard after signing in, against the
 * portal stand-in's patients of infectioncontrol.json. Web service tasks run on the calling
 * thread; the main looper is idled.
 */
@RunWith(RobolectricTestRunner.class)
public class CovidStatusTest {
    /**
     * board is set in setUp; activity is set by open, or by the deep-link test, before it is read.
     */
    private DataServiceServer data;
    private SpringboardActivity board;
    private ComponentActivity activity;

    /** Signs in from the home screen's portal button, as the user does, to the springboard. */
    @Before
    public void setUp() throws Exception {
        data = DataServiceServer.start();
        PortalServer.start().reset();
        // Drops any session left by an earlier test so sign-in starts from scratch.
        AppConfig.clearSession();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The MAIN/LAUNCHER intent starts the home screen the way the system would.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        idle();
        home.findViewById(com.elvera.wellspanmobileapp.R.id.mywellspan_button).performClick();
        // next() fails unless the button actually started the login screen.
        LoginActivity login = next(home, LoginActivity.class);
        ((EditText) login.findViewById(com.elvera.wellspanmobileapp.R.id.username)).setText("jamie.rivera");
        ((EditText) login.findViewById(com.elvera.wellspanmobileapp.R.id.password)).setText("Summer#2024");
        login.findViewById(com.elvera.wellspanmobileapp.R.id.login_button).performClick();
        // Lets the posted login result arrive before the springboard start is read.
        idle();
        board = next(login, SpringboardActivity.class);
    }

    @After
    public void tearDown() {
        data.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Idling first records starts posted from callbacks. Idling after setup lets the new
        // screen's loads finish.
        idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails when a different activity was started. If nothing was started, the intent is null
        // and the test throws.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T next = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return next;
    }

    /** Opens the springboard's status feature for the signed-in user's patient at that index. */
    private View open(int patient) {
        // The index picks which of the signed-in user's patients the screen shows; each test uses
        // a different index for a different case.
        AppConfig.selectPatient(board, patient);
        ListView features = (ListView) ((ViewGroup) board.findViewById(android.R.id.content)).getChildAt(0);
        // Row 0 must be the status feature.
        assertEquals("COVID-19 Status", features.getAdapter().getItem(0));
        features.performItemClick(features, 0, 0);
        activity = next(board, ComponentActivity.class);
        return shown().getView();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(epic.mychart.android.library.R.id.wp_component_fragment_container);
    }

    /** The text of every shown TextView under the view, one per line. */
    private static String text(View view) {
        StringBuilder out = new StringBuilder();
        // Hidden views are skipped, so the result is what a user sees. Any shown TextView, a
        // Button included, counts as a leaf and adds its text.
        if (view instanceof TextView && view.isShown()) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    @Test
    public void showsPatientDosesRowsAndLinksAndOpensHistory() {
        String screen = text(open(0));
        // Lines appear in view order, so each contains check tests both the texts and the order
        // they come in.
        assertTrue(screen, screen.contains("Jamie Rivera\nDate of birth: Apr 12, 1985"));
        assertTrue(screen, screen.contains("Fully vaccinated (2 of 2 doses)\nCOVID-19 mRNA, dose 1\nMar 2, 2021\nCOVID-19 mRNA, dose 2\nMar 30, 2021"));
        assertTrue(screen, screen.contains("Test: not detected\nNov 20, 2021\nLow risk: cleared to visit\nTake a screening"));
        assertTrue(screen, screen.contains("Resources\nVaccine clinics near you\nTesting sites"));

        // The history link replaces the fragment in the same container, so shown() then returns
        // the history view.
        activity.findViewById(R.id.wp_covid_status_view_history_link).performClick();
        idle();
        assertTrue(shown() instanceof ViewHistoryFragment);
        assertEquals("Test: not detected\nNov 20, 2021\nNo symptoms or exposure reported\nNov 18, 2021\n", text(shown().getView()));
    }

    @Test
    public void registryQueryPollsToNewDataOrShowsFailedBanner() {
        // Patient 1's first answer is a registry search still in progress. Advancing the looper
        // clock two seconds lets polling load the new doses.
        assertTrue(text(open(1)).contains("Searching the registry"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String screen = text(shown().getView());
        assertTrue(screen, screen.contains("COVID-19 mRNA, dose 1\n"));

        // For patient 2 the search ends with no new doses, shown as a banner.
        screen = text(open(2));
        assertTrue(screen, screen.contains("No vaccine data found\nThe registry had no new doses for you."));
    }

    @Test
    public void covidStatusLinkOpensTheScreen() {
        // Opened from the springboard, the link shows the signed-in user's own record.
        assertEquals(DeepLinkManager.LaunchResult.LaunchSuccess, DeepLinkManager.launchUrl(board, "epichttp://covidstatus", null));
        activity = next(board, ComponentActivity.class);
        assertTrue(text(shown().getView()).startsWith("Jamie Rivera\n"));
    }

    @Test
    public void recordDownloadPollsUntilGeneratedAndOpensTheRecordPage() throws Exception {
        View root = open(0);
        root.findViewById(R.id.wp_covid_status_export).performClick();
        // Item 0 of the export dialog starts the download. The loading frame stays up until
        // polling finishes within the two simulated seconds.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertTrue(root.findViewById(R.id.wp_covid_status_loading_frame).isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(root.findViewById(R.id.wp_covid_status_loading_frame).isShown());
        // The finished record opens in a new component screen whose WebView loads the generated
        // document's URL.
        ShadowWebView page = shadowOf((WebView) next(activity, ComponentActivity.class).getSupportFragmentManager()
                .findFragmentById(epic.mychart.android.library.R.id.wp_component_fragment_container).getView());
        assertEquals(PortalServer.BASE_URL + "attachment?dcsId=DCS-88231&dcsExt=PDF", page.getLastLoadedUrl());
        HttpURLConnection document = (HttpURLConnection) new URL(page.getLastLoadedUrl()).openConnection();
        // Replays the request with the WebView's Authorization header to read the served document.
        document.setRequestProperty("Authorization", page.getLastAdditionalHttpHeaders().get("Authorization"));
        assertTrue(new String(document.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<li>COVID-19 mRNA, dose 2, 2021-03-30</li>"));
    }

    @Test
    public void withoutImmunizationsTheVaccineSectionIsAbsent() {
        View root = open(3);
        ViewGroup rows = root.findViewById(R.id.wp_covid_status_detail_rows);
        // With no immunizations the screen has exactly one row, and it is not the vaccine view.
        assertEquals(1, rows.getChildCount());
        assertFalse(rows.getChildAt(0) instanceof CovidVaccineStatusView);
        assertTrue(text(root).contains("Taylor Rivera\nDate of birth: Jun 20, 2015\nTest: result pending"));
    }

    @Test
    public void bottomButtonDisabledByItsCallerStaysDisabled() {
        BottomButton button = open(0).findViewById(R.id.wp_covid_status_export);
        button.setEnabled(false);
        // Drawing must not re-enable the button. The caller's setEnabled(false) has to survive a
        // draw pass.
        button.draw(new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));
        assertFalse(button.isEnabled());
    }

    @Test
    public void scrollingPastTheThresholdShrinksTheBottomButtonAndTheTopExpandsIt() {
        View root = open(0);
        BottomButton button = root.findViewById(R.id.wp_covid_status_export);
        ScrollView scroll = root.findViewById(R.id.wp_covid_status_content_root);
        int full = buttonWidth(button);
        // Scrolling to 400 goes past the threshold, so the button's outline must shrink below half
        // its full width.
        scrollTo(scroll, 400);
        assertTrue(scroll.getScrollY() > 0);
        assertTrue(full + " > " + buttonWidth(button), buttonWidth(button) < full / 2);
        scrollTo(scroll, 0);
        // Back at the top, the width must return to exactly its starting value.
        assertEquals(full, buttonWidth(button));
    }

    /** Scrolls, then dispatches the scroll change as the window's next draw does, and lets the animation run. */
    private static void scrollTo(ScrollView scroll, int y) {
        scroll.scrollTo(0, y);
        // dispatchOnScrollChanged is not public API, hence the reflection call.
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        // One simulated second lets the resize animation finish before the width is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static int buttonWidth(BottomButton button) {
        // The width comes from the outline the button reports, not from its layout bounds.
        Outline outline = new Outline();
        button.getOutlineProvider().getOutline(button, outline);
        Rect bounds = new Rect();
        outline.getRect(bounds);
        return bounds.width();
    }
}
