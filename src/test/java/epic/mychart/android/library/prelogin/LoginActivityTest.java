/*
 * Robolectric tests that drive LoginActivity's pager of sign-in pages, with native username and
 * password fields on one page and web-view sign-in on the others. Before each test the cookie
 * store is replaced, server state is reset, async tasks run inline and the activity is built and
 * idled. Web pages are fetched over real HTTP by fetch, which sends and stores the web view's
 * cookies. It routes each 302 back through browse so the page's WebViewClient can claim the next
 * URL, reports error statuses to that client, and fires page-start and page-finish callbacks
 * before returning the body. Tests then check dialogs, view visibility, the activity result and
 * the stored sign-in.
 */
package epic.mychart.android.library.prelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.general.SamlLogoutSession;
import epic.mychart.android.library.utilities.AppConfig;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import stubs.portal.PortalServer;

/**
 * The library's sign-in screen against the portal stand-in. The web views are driven the way a
 * browser would: pages are fetched with the web view's cookies, redirects and links go through
 * the page's WebViewClient first.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Every web URL in the tests is built from this prefix, so pages and cookie lookups share one
     * host.
     */
    private static final String BASE = PortalServer.BASE_URL;
    private LoginActivity activity;
    private ViewPager pager;

    /** The web view's cookie store; as in the browser, a cookie set already expired is deleted. */
    static class BrowserCookies extends RoboCookieManager {
        @Override
        public void setCookie(String url, String value) {
            // The cookie is stored first and only then removed again, so an expired cookie never
            // stays behind after this call returns.
            super.setCookie(url, value);
            // Only this exact expiry text triggers removal; a cookie with any other Expires value
            // is stored as given.
            if (value.contains("Expires=Thu, 01 Jan 1970")) {
                // The name is everything before the first '=' with spaces trimmed; for "Sid=;
                // Path=/" it is "Sid".
                String name = value.split("=")[0].trim();
                // Reads the superclass's private cookie list by field name, so this depends on
                // that field and the cookie class's "getName" and "mHostname" members existing.
                List<Object> store = ReflectionHelpers.getField(this, "store");
                // Removes every stored cookie with that name whose host equals the URL's host; a
                // cookie of the same name on another host survives.
                store.removeIf(cookie -> name.equals(ReflectionHelpers.callInstanceMethod(cookie, "getName"))
                        && Uri.parse(url).getHost().equals(ReflectionHelpers.getField(cookie, "mHostname")));
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        // Makes CookieManager.getInstance() return BrowserCookies; it must run before the activity
        // is built so its web views and fetch share this store.
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", new BrowserCookies());
        // Clears server-side accounts and sessions so one test's sign-ins, terms choices or
        // passwords don't leak into the next.
        PortalServer.start().reset();
        // AsyncTask bodies then run on the calling thread, so service calls finish inside
        // performClick, while work they post to the main looper still waits for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Runs work the activity posted during setup, such as building the pager's pages, before
        // the pager is looked up.
        idle();
        pager = activity.findViewById(R.id.wp_login_pager);
    }

    private static void idle() {
        // Runs only tasks due at the looper's current time; delayed posts need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LoginItemHelper.ViewHolder page(int index) {
        // Switching without animation plus idle() makes the pager attach the page before its
        // children are searched.
        pager.setCurrentItem(index, false);
        idle();
        String title = pager.getAdapter().getPageTitle(index).toString();
        // Child order need not follow adapter positions, and only nearby pages are attached, so
        // the holder is matched by its name text against the page title.
        for (int i = 0; i < pager.getChildCount(); i++) {
            LoginItemHelper.ViewHolder holder = (LoginItemHelper.ViewHolder) pager.getChildAt(i).getTag();
            if (holder.name.getText().toString().equals(title)) {
                return holder;
            }
        }
        // Reached when no attached child shows that title, e.g. if selecting the index did not
        // attach its page.
        throw new AssertionError("No page for " + title);
    }

    private static WebResourceRequest request(final String url) {
        // A main-frame GET with a user gesture and no headers; the same shape is passed to
        // shouldOverrideUrlLoading and to onReceivedHttpError.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /** Follows a link (or a form post) in the web view; null when the app took the URL. */
    private static String browse(WebView view, String url, String form) throws IOException {
        // The client is asked first, as a browser would; when it returns true the URL is not
        // fetched and null is returned.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request(url)) ? null : fetch(view, url, form);
    }

    /** Loads what the app last asked the web view to load. */
    private static String load(WebView view) throws IOException {
        // Uses the URL of the last loadUrl call and sends no form.
        return fetch(view, shadowOf(view).getLastLoadedUrl(), null);
    }

    private static String fetch(WebView view, String url, String form) throws IOException {
        CookieManager cookies = CookieManager.getInstance();
        // The result is the final page body, or null when the chain ends in an error status or in
        // a URL the client takes.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed by the connection, so each hop goes back through browse and
        // the client can intercept it.
        connection.setInstanceFollowRedirects(false);
        // A Cookie header is sent only when the store has cookies for this URL.
        if (cookies.getCookie(url) != null) {
            connection.setRequestProperty("Cookie", cookies.getCookie(url));
        }
        if (form != null) {
            // Turning on output makes HttpURLConnection send a POST; the form must already be
            // URL-encoded, e.g. "%40" for '@'.
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the status sends the request; error statuses are returned as codes here rather
        // than thrown.
        int code = connection.getResponseCode();
        List<String> setCookies = connection.getHeaderFields().get("Set-cookie");
        // Cookies from this response are stored before any redirect is followed, so the next hop
        // carries them.
        for (String cookie : setCookies == null ? List.<String>of() : setCookies) {
            cookies.setCookie(url, cookie);
        }
        WebViewClient client = shadowOf(view).getWebViewClient();
        if (code == 302) {
            // Recurses with the Location header, so redirect chains run until a page, an error or
            // a URL the client claims.
            return browse(view, connection.getHeaderField("Location"), null);
        } else if (code >= 400) {
            // The error body is never read; the client only sees the status code, and fetch
            // returns null.
            client.onReceivedHttpError(view, request(url), new WebResourceResponse("text/plain", "utf-8", code, "Error", null, null));
            return null;
        }
        // Start and finish callbacks fire before the body is read, so the app reacts to the URL
        // before the test inspects the page.
        client.onPageStarted(view, url, null);
        client.onPageFinished(view, url);
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String alertMessage() {
        // Reads the most recently shown dialog's message view, so it must run after the dialog was
        // shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void assertSignedIn(String accountId) {
        // Signed in means the activity is finishing with RESULT_OK and the stored authenticate
        // response carries the expected account id.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(accountId, AppConfig.getAuthenticateResponse().getAccountId());
    }

    @Test
    public void pagerShowsBrandedServerThenDirectoryAndSignsInWithFields() {
        // Three pages come from the server list; page 0 uses native fields and the others use web
        // sign-in.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("WellSpan Health", pager.getAdapter().getPageTitle(0));
        assertEquals("Valley Health Partners", pager.getAdapter().getPageTitle(1));
        assertEquals("Riverside Clinics", pager.getAdapter().getPageTitle(2));

        LoginItemHelper.ViewHolder branded = page(0);
        // The native-field page keeps its web view hidden and shows the username hint from the
        // server.
        assertEquals(View.GONE, branded.webView.getVisibility());
        assertEquals("MyWellSpan Username", branded.username.getHint().toString());
        // new terms declined: signed out, the page can be used again
        branded.username.setText("pat.jones");
        branded.password.setText("Spring#2024");
        branded.loginButton.performClick();
        idle();
        // The first account must take new terms, so the click starts the terms screen for a result
        // instead of finishing.
        ShadowActivity.IntentForResult terms = shadowOf(activity).getNextStartedActivityForResult();
        TermsConditionsActivity termsScreen = Robolectric.buildActivity(TermsConditionsActivity.class, terms.intent).setup().get();
        idle();
        termsScreen.findViewById(R.id.TermsConditions_Decline).performClick();
        idle();
        // Robolectric does not deliver results between separately built activities, so the terms
        // screen's code and intent are handed back by hand.
        shadowOf(activity).receiveResult(terms.intent, shadowOf(termsScreen).getResultCode(), shadowOf(termsScreen).getResultIntent());
        // After the decline the spinner is hidden and the activity stays open, which is what lets
        // the second sign-in below run on the same page.
        assertEquals(View.GONE, branded.loadingIndicator.getVisibility());
        assertFalse(activity.isFinishing());

        branded.username.setText("morgan.lee");
        branded.password.setText("Autumn#2024");
        branded.loginButton.performClick();
        idle();
        // This account has no pending terms, so one click ends the whole flow.
        assertSignedIn("WPR2001");
    }

    @Test
    public void samlSignInEndsSignedInAndLogoutEndsTheWebSession() throws Exception {
        LoginItemHelper.ViewHolder valley = page(1);
        // Selecting the page makes it load the mobile login URL; load then fetches that page so
        // its cookies are set.
        assertEquals(BASE + "mobilelogin", shadowOf(valley.webView).getLastLoadedUrl());
        load(valley.webView);
        // The SAML login URL redirects on to the identity provider's page, which the test does not
        // need to read.
        browse(valley.webView, BASE + "Authentication/SAML/Login", null);
        // The posted form's redirect chain ends at a URL the client claims, so browse returns null
        // and the app completes sign-in.
        assertNull(browse(valley.webView, BASE + "idp/signin", "username=morgan%40valley.example&password=Harbor%232024"));
        idle();
        assertSignedIn("WPR2001");
        assertTrue(SamlLogoutSession.hasSession());
        // No portal cookie remains after sign-in; the server expires them and BrowserCookies
        // deletes the expired entries.
        assertNull(CookieManager.getInstance().getCookie(BASE));

        // The app's own logout (its logout link) ends the web session too.
        DeepLinkManager.launchDeepLink(activity, "epichttp://logout");
        // The logout link signs the app out at once, while ending the web session is left to a
        // hidden web view.
        assertFalse(AppConfig.isLoggedIn());
        // Reaches into the private singleton to get that hidden web view, since nothing public
        // exposes it.
        WebView hidden = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(SamlLogoutSession.class, "instance"), "webView");
        assertEquals("http://127.0.0.1:8766/portal/Authentication/SAML/Logout", shadowOf(hidden).getLastLoadedUrl());
        // Robolectric fetches nothing on its own, so loading the logout page here is what fires
        // the callbacks that end the saved session.
        assertTrue(load(hidden).contains("You are signed out."));
        assertFalse(SamlLogoutSession.hasSession());
        assertNull(CookieManager.getInstance().getCookie(BASE));
    }

    @Test
    public void errorPagesShowTheErrorAndStaySignedOut() throws Exception {
        LoginItemHelper.ViewHolder valley = page(1);
        browse(valley.webView, BASE + "Authentication/SAML/Login", null);
        browse(valley.webView, BASE + "idp/signin", "username=former%40valley.example&password=Harbor%232019");
        // A disabled account comes back as the localized disabled-account text followed by the
        // server's error code.
        assertEquals(activity.getString(R.string.wp_saml_error_accountdisabled) + " (code 2)", alertMessage());

        // signed in at the provider, but no portal account: the error arrives on default.asp
        browse(valley.webView, BASE + "Authentication/SAML/Login", null);
        browse(valley.webView, BASE + "idp/signin", "username=jamie%40valley.example&password=Harbor%232025");
        assertEquals("No portal account is linked to jamie@valley.example.", alertMessage());
        // After that error the web view reloads the mobile login page with the samlloggedin flag
        // set.
        assertEquals(BASE + "mobilelogin?samlloggedin=1", shadowOf(valley.webView).getLastLoadedUrl());
        // The provider session survives the error, so the page shows the user as signed in and a
        // SAML session is still recorded.
        assertTrue(load(valley.webView).contains("You are signed in with"));
        assertTrue(SamlLogoutSession.hasSession());
        assertFalse(activity.isFinishing());

        // a server down for maintenance: its page offers retry
        LoginItemHelper.ViewHolder riverside = page(2);
        // The server answers this page with an error status, so load returns null after
        // onReceivedHttpError.
        assertNull(load(riverside.webView));
        idle();
        // The load-failure alert is a fragment added after the error callback, so it is looked up
        // by tag only after idling.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("loadFailedErrorAlertFragmentTag"));
    }

    @Test
    public void openLoginLinkShowsTheFieldsAndBackReturnsToTheWebPage() throws Exception {
        LoginItemHelper.ViewHolder valley = page(1);
        assertEquals(View.GONE, valley.loginView.getVisibility());
        // The custom-scheme link is claimed by the client and never fetched, hence null.
        assertNull(browse(valley.webView, "epicmychart://openlogin", null));
        // Advances the main looper's clock by a second so delayed posts also run, which plain
        // idle() would not do.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, valley.loginView.getVisibility());
        assertEquals(View.GONE, valley.webView.getVisibility());

        // Back first leaves the fields and shows the web page again rather than closing the
        // activity.
        activity.onBackPressed();
        assertEquals(View.GONE, valley.loginView.getVisibility());
        assertEquals(View.VISIBLE, valley.webView.getVisibility());
        assertFalse(activity.isFinishing());
    }
}
