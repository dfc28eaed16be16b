/*
 * Robolectric tests of PreLoginFlow's password, passcode and password-change sign-ins, using a
 * bare Host activity as the caller. Each flow call passes Host and the request code; results reach
 * Host.onActivityResult, which records the code and intent. getLoginResult then decodes the intent
 * into a LoginResult. Screens the flow starts, such as terms or password change, are built from
 * the next started intent and clicked through. Server-side effects such as accepted terms
 * versions, session counts and stored passwords are read back from the server's store.
 */
package epic.mychart.android.library.prelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.PasswordChangeActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.AppConfig;
import epic.mychart.android.library.utilities.SecondaryLoginPrefs;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.portal.PortalServer;

/**
 * Sign-in through PreLoginFlow against the portal stand-in, with a host screen as the app's
 * sign-in screen uses it. Service tasks run on the calling thread; the main looper is idled.
 */
@RunWith(RobolectricTestRunner.class)
public class PreLoginFlowTest {
    /**
     * Passed to every flow call; Host asserts each delivered result carries it.
     */
    private static final int RC = 7;
    private PortalServer server;
    private Host host;

    public static class Host extends FragmentActivity implements PreLoginFlow.LoginHost {
        /**
         * -100 means no result yet; tests reset it before a second flow so an earlier RESULT_OK
         * cannot satisfy a later check.
         */
        int resultCode = -100;
        Intent data;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Any result sent under another request code fails the test here.
            assertEquals(RC, requestCode);
            this.resultCode = resultCode;
            this.data = data;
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
        // Resetting clears accounts, sessions and terms versions changed by earlier tests.
        server = PortalServer.start();
        server.reset();
        // Service tasks run inline, so only main-looper posts are left for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    private void signIn(String user, String password) {
        PreLoginFlow.libraryLoginFromContext(host, user, password, false, RC);
        // Idling delivers the flow's result, or starts its next screen, before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowActivity.IntentForResult termsRequest;

    private TermsConditionsActivity openTerms() {
        // The request is kept so the decline test can hand this same intent back with
        // receiveResult.
        termsRequest = shadowOf(host).getNextStartedActivityForResult();
        TermsConditionsActivity terms = Robolectric.buildActivity(TermsConditionsActivity.class, termsRequest.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return terms;
    }

    private PreLoginFlow.LoginResult result() {
        // Decodes whatever intent Host last received; before any result it reads null.
        return PreLoginFlow.getLoginResult(host.data);
    }

    @Test
    public void passwordSignInLoadsPatientsAndAcceptsTerms() {
        signIn("pat.jones", "Spring#2024");
        TermsConditionsActivity terms = openTerms();
        WebView text = terms.findViewById(R.id.TermsConditions_Text);
        // The terms text names each patient whose records the account can reach.
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("records of: <b>Sam Jones</b> and <b>Alex Jones</b>."));

        terms.findViewById(R.id.TermsConditions_Accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, host.resultCode);
        assertTrue(AppConfig.isLoggedIn());
        // After accepting, the account and its proxy patients are stored, three in all, with the
        // third listed under account id WPR1003.
        assertEquals("WPR1001", AppConfig.getAuthenticateResponse().getAccountId());
        List<PatientAccess> patients = AppConfig.getPatientAccesses();
        assertEquals(3, patients.size());
        assertEquals("WPR1003", patients.get(2).getAccountId());
        // Accepting records terms version 2 for the account on the server.
        assertEquals(2, server.store().account("pat.jones").acceptedTermsVersion);
    }

    @Test
    public void wrongPasswordFails() {
        // The password differs only in the case of its first letter, so the check is
        // case-sensitive.
        signIn("pat.jones", "spring#2024");
        assertEquals(Activity.RESULT_CANCELED, host.resultCode);
        assertEquals(PreLoginFlow.LoginResult.Failed, result());
        assertEquals("The username or password you entered is incorrect.", result().getErrorMessage(host));
        assertNull(AppConfig.getAuthenticateResponse());
    }

    @Test
    public void declinedTermsCancelSignIn() {
        signIn("pat.jones", "Spring#2024");
        TermsConditionsActivity terms = openTerms();
        terms.findViewById(R.id.TermsConditions_Decline).performClick();
        // Unlike the accept path, the declined result must be delivered by hand.
        shadowOf(host).receiveResult(termsRequest.intent, shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());

        assertEquals(Activity.RESULT_CANCELED, host.resultCode);
        assertEquals(PreLoginFlow.LoginResult.TermsConditionsDeclined, result());
        assertNull(AppConfig.getAuthenticateResponse());
        // Declining leaves the accepted terms version at 0.
        assertEquals(0, server.store().account("pat.jones").acceptedTermsVersion);
    }

    @Test
    public void passcodeSignInAndFifthWrongPasscodeDisablesIt() {
        signIn("morgan.lee", "Autumn#2024");
        assertEquals(Activity.RESULT_OK, host.resultCode);
        // Passcode sign-in needs credentials saved for the account after a password sign-in.
        SecondaryLoginPrefs.enablePasscode("WELLSPAN", "WPR2001", "morgan.lee", "Autumn#2024", "2468");

        host.resultCode = -100;
        PreLoginFlow.libraryPasscodeLogin(host, "2468", RC);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, host.resultCode);
        assertEquals("WPR2001", AppConfig.getAuthenticateResponse().getAccountId());
        // Two sessions exist: one from the password sign-in and one from the passcode sign-in.
        assertEquals(2, server.store().sessionCount(server.store().account("morgan.lee")));

        for (int attempt = 1; attempt <= 5; attempt++) {
            PreLoginFlow.libraryPasscodeLogin(host, "1357", RC);
            // Attempts 1 to 4 report an incorrect passcode; the fifth reports that passcode
            // sign-in is now disabled.
            assertEquals(attempt < 5 ? PreLoginFlow.LoginResult.SecondaryLoginIncorrectPasscode
                    : PreLoginFlow.LoginResult.SecondaryLoginIncorrectPasscodeDisabled, result());
        }
        PreLoginFlow.libraryPasscodeLogin(host, "2468", RC);
        // Even the right passcode then fails, because the saved token was disabled.
        assertEquals(PreLoginFlow.LoginResult.SecondaryLoginInvalidAuthToken, result());
    }

    @Test
    public void passcodeSignInFollowsTheRedirectToTheAccountsHome() {
        signIn("morgan.lee", "Autumn#2024");
        SecondaryLoginPrefs.enablePasscode("WELLSPAN", "WPR2001", "morgan.lee", "Autumn#2024", "2468");
        // Moving the account's home makes the server redirect the passcode sign-in there.
        server.store().account("morgan.lee").homeUrl = PortalServer.BASE_URL + "north/";

        host.resultCode = -100;
        PreLoginFlow.libraryPasscodeLogin(host, "2468", RC);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, host.resultCode);
        // Web services then use the redirected home, so the URL becomes the base plus
        // north/PortalServices.
        assertEquals(PortalServer.BASE_URL + "north/PortalServices", MyChartManager.getUrlForWebServices());
    }

    @Test
    public void emptyTwoFactorStatusIsReadAsUnknown() {
        // An empty two-factor status is not treated as "none" and ends as a server error.
        server.store().account("drew.quinn").twoFactorStatus = "";
        signIn("drew.quinn", "Harbor#2027");
        assertEquals(PreLoginFlow.LoginResult.LoginServerError, result());
    }

    @Test
    public void expiredPasswordIsChangedThenSignInCompletes() {
        signIn("chris.park", "Winter#2023");
        // An expired password makes the flow start the password-change screen for a result instead
        // of finishing.
        Intent change = shadowOf(host).getNextStartedActivityForResult().intent;
        PasswordChangeActivity screen = Robolectric.buildActivity(PasswordChangeActivity.class, change).setup().get();
        ((EditText) screen.findViewById(R.id.wp_password_change_current)).setText("Winter#2023");
        ((EditText) screen.findViewById(R.id.wp_password_change_new)).setText("Summer#2025");
        ((EditText) screen.findViewById(R.id.wp_password_change_confirm)).setText("Summer#2025");
        // Submitting the change resumes sign-in, and idling delivers the final result to Host.
        screen.findViewById(R.id.wp_password_change_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, host.resultCode);
        assertEquals("Summer#2025", server.store().account("chris.park").password);
        // Sign-in completes with the new password, and its first patient access is the account
        // itself.
        assertEquals("WPR3001", AppConfig.getPatientAccesses().get(0).getAccountId());
    }
}
