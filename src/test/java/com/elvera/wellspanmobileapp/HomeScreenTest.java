/*
 * Launches MainActivity as the launcher would and drives it through clicks, list-item clicks and
 * direct WebViewClient calls. Results are read from titles, views, shared preferences, toasts and
 * started intents. Banner text and recorded feedback come from the data-service server that
 * AppRun.start opens. Positions passed to performItemClick index rows of features_list or
 * more_list, so the tests depend on the current row order.
 */
package com.elvera.wellspanmobileapp;

import static com.elvera.wellspanmobileapp.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Map;

/** The home screen as the launcher shows it: disclosure, banner, and the rows and buttons that open pages. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest
{
    @Before
    public void setUp() throws Exception
    {
        start();
    }

    @After
    public void tearDown()
    {
        stop();
    }

    @Test
    public void disclosureShowsUntilContinueIsPressed()
    {
        MainActivity home = launch();
        AlertDialog disclosure = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) disclosure.findViewById(android.R.id.message)).getText().toString().contains("call 911"));
        // The main looper is drained before the positive button is clicked. Acceptance is stored
        // under R.string.acceptedTerms in the preferences file named by R.string.prefs.
        idle(disclosure.getButton(AlertDialog.BUTTON_POSITIVE)).performClick();
        idle(home);
        SharedPreferences prefs = home.getSharedPreferences(home.getString(R.string.prefs), Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean(home.getString(R.string.acceptedTerms), false));

        launch();
        // ShadowDialog keeps every dialog shown during the test, so a count still at one means the
        // second launch showed no disclosure.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void bannerShowsAnUnseenAlertOnceAndDismissCollapsesIt()
    {
        MainActivity home = launch();
        View card = home.findViewById(R.id.cvMessage);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("Flu shots", ((TextView) home.findViewById(R.id.tvMessageTitle)).getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.bViewMore).getVisibility());
        click(home, R.id.bDismiss);
        // The collapse is animated; idling the looper for a second lets it run to the end, leaving
        // the card 0 pixels high.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, card.getHeight());

        // A fresh launch after dismissal hides the card entirely instead of collapsing it again.
        assertEquals(View.GONE, launch().findViewById(R.id.cvMessage).getVisibility());
    }

    /**
     * Native graphics and a 240dp width make the banner text really wrap, so its measured height
     * depends on the line count.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w240dp")
    public void bannerOpensToTheHeightOfItsWrappedText()
    {
        MainActivity home = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View card = home.findViewById(R.id.cvMessage);
        View content = ((ViewGroup) card).getChildAt(0);
        // Measures the card's first child at its laid-out width with unlimited height, which gives
        // the height its wrapped text needs. The open card must equal that plus 75 pixels.
        content.measure(View.MeasureSpec.makeMeasureSpec(content.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(content.getMeasuredHeight() + 75, card.getHeight());
    }

    @Test
    public void rowsAndButtonsOpenTheirPages()
    {
        MainActivity home = launch();
        click(home, R.id.urgent_care_button);
        assertEquals(home.getString(R.string.walkin_title), home.getTitle().toString());
        // Going back from the walk-in page restores the list, so the features_list lookup below
        // finds it.
        home.getOnBackPressedDispatcher().onBackPressed();

        ListView rows = idle(home).findViewById(R.id.features_list);
        // Row 2 (position and id both 2) opens the WebView page loading R.string.coronavirus_url.
        rows.performItemClick(rows, 2, 2);
        assertEquals(home.getString(R.string.coronavirus_url), shadowOf((WebView) idle(home).findViewById(R.id.webview)).getLastLoadedUrl());
        // The toolbar home item is consumed (returns true) and leads back to the feature list.
        assertTrue(home.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));

        rows = idle(home).findViewById(R.id.features_list);
        // Row 6 opens the More list, whose row 8 then opens the newborn page.
        rows.performItemClick(rows, 6, 6);
        ListView more = idle(home).findViewById(R.id.more_list);
        assertEquals(home.getString(R.string.more_title), home.getTitle().toString());
        more.performItemClick(more, 8, 8);
        assertEquals(home.getString(R.string.newborn_title), idle(home).getTitle().toString());
    }

    @Test
    public void companionAppWithoutALauncherIsLeftAlone()
    {
        PackageInfo app = new PackageInfo();
        app.packageName = "com.elvera.wellspanonlineurgentcare";
        // The package is installed with no activities, so it has nothing to launch.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        MainActivity home = launch();
        ListView rows = home.findViewById(R.id.features_list);
        rows.performItemClick(rows, 6, 6);
        ListView more = idle(home).findViewById(R.id.more_list);
        more.performItemClick(more, 1, 1);
        // More row 1 points at that package; with no launch intent, nothing is started and the
        // More title stays.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(home.getString(R.string.more_title), idle(home).getTitle().toString());
    }

    @Test
    public void mailAndPhoneLinksWithNoAppForThemStayOnThePage()
    {
        // With checkActivities on, starting an intent that no activity resolves throws, as on a
        // device with no mail or dialer app. The client must still consume the link and keep the
        // privacy page open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MainActivity home = launch();
        ListView rows = home.findViewById(R.id.features_list);
        // Row 7 opens the privacy page inside the WebView.
        rows.performItemClick(rows, 7, 7);
        WebView web = idle(home).findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(web);
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, request("mailto:care@example.org")));
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, request("tel:5555550100")));
        assertEquals(home.getString(R.string.privacy_title), home.getTitle().toString());
    }

    @Test
    public void webPageKeepsWebLinksAndHandsOffMailAndPhone()
    {
        MainActivity home = launch();
        ListView rows = home.findViewById(R.id.features_list);
        rows.performItemClick(rows, 7, 7);
        WebView web = idle(home).findViewById(R.id.webview);
        assertEquals(home.getString(R.string.privacy_title), home.getTitle().toString());
        ShadowWebView shadow = shadowOf(web);
        // False means the WebView loads the walk-in page itself. True means the app took the link,
        // as SENDTO for mailto and DIAL for tel below.
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, request(home.getString(R.string.walkin_url))));
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, request("mailto:care@example.org")));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(home).getNextStartedActivity().getAction());
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, request("tel:5555550100")));
        assertEquals(Intent.ACTION_DIAL, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void feedbackIsSentAndThanked()
    {
        MainActivity home = launch();
        ListView rows = home.findViewById(R.id.features_list);
        rows.performItemClick(rows, 8, 8);
        // Sending with empty fields puts an error on the message field. The first record the
        // server holds is the later, filled-in send.
        click(idle(home), R.id.feedback_send);
        assertNotNull(((TextView) home.findViewById(R.id.feedback_message)).getError());

        type(home, R.id.feedback_email, "pat@example.org");
        type(home, R.id.feedback_message, "Great app");
        click(home, R.id.feedback_send);
        // data.feedback() lists the JSON bodies the server received, in order.
        assertEquals("pat@example.org", data.feedback().get(0).get("email").getAsString());
        assertTrue(data.feedback().get(0).get("body").getAsString().contains("Great app"));
        assertEquals("Thank you, your feedback is appreciated.", ShadowToast.getTextOfLatestToast());
        // After the thank-you toast, the screen starts MainActivity again.
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Builds a main-frame GET request with a user gesture for the given URL. Only getUrl carries
     * test data, and the headers are null.
     */
    private static WebResourceRequest request(String url)
    {
        return new WebResourceRequest()
        {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }
}
