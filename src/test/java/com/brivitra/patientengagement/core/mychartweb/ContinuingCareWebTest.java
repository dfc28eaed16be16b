/*
 * Robolectric tests that sign a patient in through the authentication API, open the
 * continuing-care entry from the springboard and drive its WebView screen. PortalServer, reset for
 * each test, answers logins and serves the pages. AsyncTasks run inline and idle() drains the main
 * looper, so each step finishes before the next assertion. The tests cover the loaded URL and its
 * Authorization header, the JavaScript bridge's title and close calls, the back-button exchange
 * with the page, and the access results for patients without the feature.
 */
package com.brivitra.patientengagement.core.mychartweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IContinuingCareComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import epic.mychart.android.library.R;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.api.authentication.WPAPIAuthentication;
import epic.mychart.android.library.api.springboard.WPAPISpringboard;
import epic.mychart.android.library.springboard.SpringboardActivity;
import epic.mychart.android.library.utilities.AppConfig;
import stubs.portal.PortalServer;

/**
 * The continuing-care screen against the portal stand-in: its page, the page-to-app bridge and
 * back, and the access check.
 */
@RunWith(RobolectricTestRunner.class)
public class ContinuingCareWebTest {
    /**
     * A minimal activity to serve as the login listener. It supplies itself as context and
     * activity, and no fragment, so getFragment returns null.
     */
    public static class Host extends FragmentActivity implements WPAPIAuthentication.IWPOnLoginListener {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public Context getContext() {
            return this;
        }

        @Override
        public FragmentActivity getFragmentActivity() {
            return this;
        }

        @Override
        public Fragment getFragment() {
            return null;
        }
    }

    /**
     * Assigned in signIn after login, so it can be used only once signIn has run.
     */
    private IContinuingCareComponentAPI api;

    @Before
    public void setUp() throws Exception {
        // reset() restores the server's starting data for every test. Running AsyncTasks on the
        // calling thread makes service calls complete inside the call that starts them.
        PortalServer.start().reset();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static void idle() {
        // Runs every task waiting on the paused main looper, such as posted callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Signs in through the app's api and opens the springboard; returns its rows.
     */
    private ListView signIn(String username, String password) {
        // The login result is posted to the main looper, hence the idle() before the component API
        // is read.
        WPAPIAuthentication.login(Robolectric.buildActivity(Host.class).setup().get(), username, password, 1);
        idle();
        api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.ContinuingCare, IContinuingCareComponentAPI.class);
        // The springboard is built from the library's own intent. The first child of its content
        // root is taken as the feature list.
        board = Robolectric.buildActivity(SpringboardActivity.class, WPAPISpringboard.makeSpringboardIntent(RuntimeEnvironment.getApplication())).setup().get();
        return (ListView) ((ViewGroup) board.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static EncounterContext session() {
        // Built from whatever AppConfig holds after the latest signIn, for patient 0.
        return new EncounterContext(AppConfig.getWebServer(), AppConfig.getAuthenticateResponse(), AppConfig.getPatient(0), null);
    }

    private SpringboardActivity board;
    private ComponentActivity screen;
    private ShadowWebView web;

    private MyChartJavascriptInterface openContinuingCare() {
        ListView features = signIn("dana.ward", "Harbor#2024");
        // Row 1 must be the continuing-care entry. Clicking it only records the activity start,
        // which is then built by hand below.
        assertEquals("Continuing Care", features.getAdapter().getItem(1));
        features.performItemClick(features, 1, 1);
        // The intent goes through a parcel, as the system hands it over.
        Parcel parcel = Parcel.obtain();
        shadowOf(board).getNextStartedActivity().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        // The extras come out of a parcel, so they need the test's class loader to find the app's
        // Parcelable classes.
        intent.setExtrasClassLoader(getClass().getClassLoader());
        screen = Robolectric.buildActivity(ComponentActivity.class, intent).setup().get();
        idle();
        // The fragment's root view is the WebView itself, hence the cast.
        web = shadowOf((WebView) screen.getSupportFragmentManager().findFragmentById(R.id.wp_component_fragment_container).getView());
        // The bridge is the object the fragment registered under its interface name. Calling it
        // directly acts as the page calling it.
        return (MyChartJavascriptInterface) web.getJavascriptInterface(MyChartWebViewFragment.JAVASCRIPT_INTERFACE_NAME);
    }

    /**
     * The connection comes back unopened. getResponseCode or getInputStream sends the request.
     */
    private static HttpURLConnection get(String url, String authorization) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        return connection;
    }

    @Test
    public void pageLoadsWithSessionTokenAndItsBridgeCallsReachTheScreen() throws Exception {
        MyChartJavascriptInterface bridge = openContinuingCare();
        assertEquals("Continuing Care", screen.getTitle().toString());
        String url = web.getLastLoadedUrl();
        assertEquals(PortalServer.BASE_URL + "continuingcare", url);
        // Fetches the page again with the same Authorization header the WebView sent, showing that
        // the session token grants access. The same URL without the header must get 401.
        HttpURLConnection page = get(url, web.getLastAdditionalHttpHeaders().get("Authorization"));
        assertEquals(200, page.getResponseCode());
        try (InputStream in = page.getInputStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The page text is the failure message, so a failing check prints what was served.
            assertTrue(html, html.contains("<li>Walk 20 minutes each day</li>") && html.contains("AppBridge.closeWindow('"));
        }
        assertEquals(401, get(url, null).getResponseCode());

        // Markup in the title is dropped, so the screen shows plain "Care plan".
        bridge.setWebViewTitle("Care <b>plan</b>");
        idle();
        assertEquals("Care plan", screen.getTitle().toString());
        // closeWindow shows its argument as a toast and finishes the screen.
        bridge.closeWindow("done");
        idle();
        assertEquals("done", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backAsksThePageFirst() {
        openContinuingCare();
        // The first back press asks the page, by running script, whether it has an onMobileBack
        // handler. Answering "true" makes the screen call that handler and stay open.
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(web.getLastEvaluatedJavascript().contains("window.EpicPx.MobileIntegration.onMobileBack) { return true }"));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals("(function(){window.EpicPx.MobileIntegration.onMobileBack()})();", web.getLastEvaluatedJavascript());
        assertFalse(screen.isFinishing());

        // A page with neither its own back nor a popup and no history: back closes the screen.
        screen.getOnBackPressedDispatcher().onBackPressed();
        // When the answer is "false", the screen next runs a script that checks for popups.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(web.getLastEvaluatedJavascript().contains("getElementsByClassName('Popup')"));
        // A count of "0" means there is no popup to close, so the screen finishes.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void accessIsRefusedWithoutSecurityOrWebFeature() {
        // The springboard offers these patients no continuing care: riley.ward appointments only,
        // morgan.lee appointments, medical questions and customer service.
        assertEquals(1, signIn("riley.ward", "Meadow#2024").getCount());
        // riley.ward lacks the security needed, so the result is MISSING_SECURITY.
        assertEquals(ComponentAccessResult.MISSING_SECURITY, api.hasAccessForContinuingCare(session()));
        assertEquals(3, signIn("morgan.lee", "Autumn#2024").getCount());
        // morgan.lee passes that check but gets MISSING_SERVER_UPDATE, the web-feature case.
        assertEquals(ComponentAccessResult.MISSING_SERVER_UPDATE, api.hasAccessForContinuingCare(session()));
    }
}
