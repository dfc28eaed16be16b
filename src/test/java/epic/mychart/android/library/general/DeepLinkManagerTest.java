/*
 * Drives DeepLinkManager end to end after a real sign-in through WPAPIAuthentication against
 * PortalServer. It covers epichttp links launched directly, the same links mapped through the
 * registered IDeepLinkComponentAPI, pending push links taken from PushNotificationManager, and a
 * home page menu row. setUp resets the server and session and makes AsyncTask work run inline, so
 * a single main-looper idle finishes each load. Results are read back from the host's queue of
 * started intents and from the message text of the newest dialog.
 */
package epic.mychart.android.library.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.homepage.HomePageActivity;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.authentication.WPAPIAuthentication;
import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.shared.WPAPIPersonManager;
import epic.mychart.android.library.api.springboard.WPAPIHomepage;
import epic.mychart.android.library.appointments.AppointmentsActivity;
import epic.mychart.android.library.general.DeepLinkManager.LaunchResult;
import epic.mychart.android.library.prelogin.TermsConditionsActivity;
import epic.mychart.android.library.pushnotifications.PushNotificationManager;
import epic.mychart.android.library.testresults.TestResultDetailActivity;
import epic.mychart.android.library.utilities.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.portal.PortalServer;

/**
 * Links after a sign-in through the library's entry (WPAPIAuthentication), against the portal
 * stand-in: epichttp:// links, the deep-link component, push links and logout.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkManagerTest {
    /**
     * Activity every launch goes through; started() reads its queue of started intents.
     */
    private Host host;

    /**
     * Public and static so Robolectric can build it by reflection; it serves as its own context
     * and fragment activity and reports no fragment to the login.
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

    @Before
    public void setUp() throws Exception {
        // Server and session are cleared before the host is built, so no sign-in carries over from
        // an earlier test.
        PortalServer.start().reset();
        AppConfig.clearSession();
        // AsyncTask bodies now run on the calling thread, which leaves only posted callbacks for
        // the looper idles that follow.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    private void signIn(String user, String password) {
        WPAPIAuthentication.login(host, user, password, 7);
        shadowOf(Looper.getMainLooper()).idle();
        // Any activity the login started is taken to be the terms screen, and accepting it lets
        // the sign-in finish. Popping the intent here also keeps it out of later started() calls.
        Intent terms = shadowOf(host).getNextStartedActivity();
        if (terms != null) {
            Robolectric.buildActivity(TermsConditionsActivity.class, terms).setup().get().findViewById(R.id.TermsConditions_Accept).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String started() {
        Intent intent = shadowOf(host).getNextStartedActivity();
        // Pops one intent per call, so successive calls walk the launches in order; returns null
        // when nothing is left.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private String alert() {
        // Expects a dialog to have been shown, and reads the text of the newest one.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void epicHttpLinksOpenEnabledFeaturesRefuseOthersAndLogoutEndsTheSession() {
        signIn("morgan.lee", "Autumn#2024");
        DeepLinkManager.launchDeepLink(host, "epichttp://appointments");
        assertEquals(AppointmentsActivity.class.getName(), started());

        // Fetched by key from ComponentAPIProvider, so this also checks that DeepLinkManager is
        // registered there.
        IDeepLinkComponentAPI links = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        // A visits link with a query maps to the same appointments screen, while the billing link
        // gets no intent at all.
        assertEquals(AppointmentsActivity.class.getName(), links.makeIntentForActivity("epichttp://visits?csn=42", host).getComponent().getClassName());
        assertNull(links.makeIntentForActivity("epichttp://billing/summary", host));
        // The access check names the reason the launch below turns into the no-security alert.
        assertEquals(WPAccessResult.MISSING_SERVER_UPDATE, DeepLinkManager.checkDeepLinkAccess("epichttp://billing/summary", WPAPIPersonManager.getCurrentPerson()));
        DeepLinkManager.launchDeepLink(host, "epichttp://billing/summary");
        assertEquals(host.getString(R.string.wp_deeplink_nosecurity), alert());

        // Without the epichttp scheme, the same feature name that opened above is an unknown
        // error.
        assertEquals(WPAccessResult.UNKNOWN_ERROR, DeepLinkManager.checkDeepLinkAccess("appointments", WPAPIPersonManager.getCurrentPerson()));
        DeepLinkManager.launchDeepLink(host, "epichttp://no/such/page");
        assertEquals(host.getString(R.string.wp_deeplink_notsupported), alert());
        // Null here also shows that the refused billing link started nothing, because any earlier
        // launch would still be queued ahead.
        assertNull(started());

        DeepLinkManager.launchDeepLink(host, "epichttp://logout");
        assertFalse(AppConfig.isLoggedIn());
        // Logout clears the session and starts the app's main activity, matched by its class name
        // string.
        assertEquals("com.elvera.wellspanmobileapp.MainActivity", started());
    }

    @Test
    public void pushLinkNeedsOrgAndAccountAndOpensForThatPatient() {
        signIn("pat.jones", "Spring#2024");
        PushNotificationManager push = PushNotificationManager.getInstance();
        // This link lacks wprid; the result-link push test below accepts lower-case orgid, so the
        // missing account is what makes it fail.
        push.setDeepLinkUrl("wellspanmychart://appointments?orgid=WELLSPAN");
        assertEquals(LaunchResult.LaunchFailedUnknown, DeepLinkManager.launchPendingNotification(host, false));
        assertNull(started());

        push.setDeepLinkUrl("wellspanmychart://appointments?OrgID=WELLSPAN&wprid=WPR1003");
        // With true, the call stops at LaunchFailedPatientNotCurrent instead of changing patients;
        // with false, it switches the current patient to the link's wprid and opens the screen.
        assertEquals(LaunchResult.LaunchFailedPatientNotCurrent, DeepLinkManager.launchPendingNotification(host, true));
        // The link is set again rather than relying on it still being pending after the refused
        // launch.
        push.setDeepLinkUrl("wellspanmychart://appointments?OrgID=WELLSPAN&wprid=WPR1003");
        assertEquals(LaunchResult.LaunchSuccess, DeepLinkManager.launchPendingNotification(host, false));
        assertEquals("WPR1003", AppConfig.getCurrentPatient().getAccountId());
        assertEquals(AppointmentsActivity.class.getName(), started());
        // A successful launch leaves no pending link behind.
        assertEquals(DeepLinkManager.DeepLinkStatus.Unavailable, DeepLinkManager.getDeepLinkStatus());
    }

    @Test
    public void pushLinkToAResultOpensItsDetail() {
        signIn("morgan.lee", "Autumn#2024");
        // The eid parameter picks the result whose detail screen opens.
        PushNotificationManager.getInstance().setDeepLinkUrl("wellspanmychart://labdetail?orgid=WELLSPAN&wprid=WPR2001&eid=R500");
        assertEquals(LaunchResult.LaunchSuccess, DeepLinkManager.launchPendingNotification(host, false));
        assertEquals(TestResultDetailActivity.class.getName(), started());
    }

    @Test
    public void resultLinkOpensTheResultItNames() {
        signIn("morgan.lee", "Autumn#2024");
        DeepLinkManager.launchDeepLink(host, "epichttp://labdetail?eid=R500");
        // The detail screen is built from the intent the link queued, and the idle lets its result
        // load finish before the name is read.
        TestResultDetailActivity detail = Robolectric.buildActivity(TestResultDetailActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Complete Blood Count", ((TextView) detail.findViewById(R.id.wp_testdetail_name)).getText().toString());
    }

    @Test
    public void homePageItemThatCannotOpenShowsTheLaunchError() throws Exception {
        // The feature value is stored on the account before signing in, so the login reads it.
        PortalServer.start().store().account("pat.jones").features.put("2018", 0x400002L);
        signIn("pat.jones", "Spring#2024");
        // Waits up to 10000 ms for each live thread named menus to end; the idle after the loop
        // then runs whatever they posted, so the home page is built after that work is done.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("menus")) {
                thread.join(10000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class, WPAPIHomepage.makeHomepageIntent(host)).setup().get();
        ListView menus = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        // Row 5 is the indented Account Settings entry; clicking it fails the launch and shows the
        // no-security alert.
        assertEquals("    Account Settings", menus.getAdapter().getItem(5));
        menus.performItemClick(menus, 5, 5);
        assertEquals(host.getString(R.string.wp_deeplink_nosecurity), alert());
    }
}
