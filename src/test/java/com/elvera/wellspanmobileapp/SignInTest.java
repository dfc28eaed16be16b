/*
 * Covers signing in from the home screen's portal button and the different places a sign-in can
 * lead. signInScreen and signIn are package-level static helpers, and RefillTest reuses them to
 * reach its own screen. The tests cover the blank-field errors and the sign-up and reset links,
 * the springboard with device registration, sign-in with no push token, terms followed by
 * home-page menus, a wrong password, passcode and biometric sign-in, declined terms, a cancelled
 * password change, and two-factor screens. Server accounts are adjusted through portal before the
 * sign-in that reads them, and data holds what the app sent back to the server.
 */
package com.elvera.wellspanmobileapp;

import static com.elvera.wellspanmobileapp.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.biometrics.BiometricManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.authentication.TwoFactorStandInActivity;
import com.brivitra.patientengagement.homepage.HomePageActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import epic.mychart.android.library.accountsettings.PasswordChangeActivity;
import epic.mychart.android.library.appointments.AppointmentsActivity;
import epic.mychart.android.library.prelogin.TermsConditionsActivity;
import epic.mychart.android.library.springboard.SpringboardActivity;
import epic.mychart.android.library.utilities.AppConfig;
import epic.mychart.android.library.utilities.KeyValueStore;
import epic.mychart.android.library.utilities.SecondaryLoginPrefs;

/** Signing in from the home screen's portal button, and where a sign-in leads. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest
{
    @Before
    public void setUp() throws Exception
    {
        start();
    }

    @After
    public void tearDown()
    {
        // One test turns the installation servers off; resetting here means every later test
        // starts with them reachable.
        FirebaseInstallations.setServersReachable(true);
        stop();
    }

    /**
     * Returns the LoginActivity that the portal button starts from a freshly launched home screen.
     */
    static LoginActivity signInScreen()
    {
        MainActivity home = launch();
        click(home, R.id.mywellspan_button);
        return next(home, LoginActivity.class);
    }

    static void signIn(LoginActivity login, String user, String password)
    {
        type(login, R.id.username, user);
        type(login, R.id.password, password);
        click(login, R.id.login_button);
    }

    private static ListView list(android.app.Activity screen)
    {
        // Some library screens put a single ListView as the only child of their content frame.
        // This helper throws ClassCastException on any screen that does not.
        return (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void emptyFieldsShowBothErrorsAndTheLinksOpenTheServersPages()
    {
        LoginActivity login = signInScreen();
        // A blank submit must set both layout errors and start no activity.
        click(login, R.id.login_button);
        assertEquals(login.getString(R.string.validation_username_required), ((TextInputLayout) login.findViewById(R.id.usernameLayout)).getError());
        assertEquals(login.getString(R.string.validation_password_required), ((TextInputLayout) login.findViewById(R.id.passwordLayout)).getError());
        assertNull(shadowOf(login).getNextStartedActivity());

        click(login, R.id.sign_up);
        // Sign-up is handed off as a view intent carrying the server's sign-up page, not opened
        // inside the app.
        assertEquals("http://127.0.0.1:8766/portal/signup", shadowOf(login).getNextStartedActivity().getDataString());
        click(login, R.id.forgot);
        ForgotActivity forgot = next(login, ForgotActivity.class);
        click(forgot, R.id.forgot_password);
        // idle first so the WebView has already been given the reset page when its last loaded URL
        // is read.
        assertEquals("http://127.0.0.1:8766/portal/passwordreset", shadowOf((WebView) idle(forgot).findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void goodPasswordOpensSpringboardRegistersDeviceAndAsksForLocation()
    {
        // Adds a feature entry to the account before sign-in; the springboard expectations below
        // are written for the account with this entry.
        portal.store().account("morgan.lee").features.put("2017", 4L);
        LoginActivity login = signInScreen();
        signIn(login, "morgan.lee", "Autumn#2024");

        // The sign-in path requests fine location from the LoginActivity itself.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
        SpringboardActivity board = next(login, SpringboardActivity.class);
        // LoginActivity is finishing, so it does not stay under the springboard.
        assertTrue(login.isFinishing());
        ListView features = list(board);
        assertEquals("Appointments", features.getAdapter().getItem(0));
        features.performItemClick(features, 0, 0);
        assertEquals(AppointmentsActivity.class.getName(), shadowOf(board).getNextStartedActivity().getComponent().getClassName());

        // The registration the app sent must carry the account's user id and the Firebase
        // installation id. The push token begins with that id followed by a colon.
        JsonObject device = data.devices().get(0);
        String id = FirebaseInstallations.getInstance().getId().getResult();
        assertEquals("WPR2001", device.get("EpicUserId").getAsString());
        assertEquals(id, device.get("UniqueIdentifier").getAsString());
        assertTrue(device.get("PushNotificationToken").getAsString().startsWith(id + ":"));
    }

    @Test
    public void signInWithoutAPushTokenStillOpensTheSpringboard()
    {
        // With the installation servers unreachable, no push token can be fetched; no device is
        // registered, but the springboard still opens.
        FirebaseInstallations.setServersReachable(false);
        LoginActivity login = signInScreen();
        signIn(login, "morgan.lee", "Autumn#2024");
        next(login, SpringboardActivity.class);
        assertTrue(data.devices().isEmpty());
    }

    @Test
    public void homePageFeatureOpensTheMenusAfterTerms() throws Exception
    {
        // The feature value is set before sign-in. Only after the terms are accepted and "menus"
        // has been awaited does HomePageActivity have its list to read.
        portal.store().account("pat.jones").features.put("2018", 0x400002L);
        LoginActivity login = signInScreen();
        signIn(login, "pat.jones", "Spring#2024");
        click(next(login, TermsConditionsActivity.class), epic.mychart.android.library.R.id.TermsConditions_Accept);
        await("menus");

        ListView menus = list(next(login, HomePageActivity.class));
        assertEquals("My Record", menus.getAdapter().getItem(0));
        // An indented entry is a sub-item under a heading. It is started from the application
        // context, so the application's shadow holds the started intent, not an activity's.
        assertEquals("    Appointments", menus.getAdapter().getItem(2));
        menus.performItemClick(menus, 2, 2);
        assertEquals(AppointmentsActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsItsMessage()
    {
        LoginActivity login = signInScreen();
        // The password differs from the right one only in case; the server's message is shown as a
        // toast and no screen opens.
        signIn(login, "pat.jones", "spring#2024");
        assertEquals("The username or password you entered is incorrect.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void passcodeOnceEnabledSignsIn()
    {
        // Stores a passcode for the account, so opening the sign-in screen shows a passcode prompt
        // instead of waiting for a username and password.
        SecondaryLoginPrefs.enablePasscode("WELLSPAN", "WPR2001", "morgan.lee", "Autumn#2024", "2468");
        LoginActivity login = signInScreen();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) prompt.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("2468");
        // The prompt's entry field is the first child of the dialog's custom frame. Entering the
        // stored passcode and pressing OK must be enough to reach the springboard.
        idle(prompt.getButton(AlertDialog.BUTTON_POSITIVE)).performClick();
        next(idle(login), SpringboardActivity.class);
    }

    @Test
    public void biometricOnceEnabledSignsInOnItsOwn()
    {
        // The sensor has to report that it can authenticate, and a passcode has to be stored too;
        // the biometric flag's key ends in the same value that was passed first to enablePasscode.
        ShadowBiometricManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(true);
        SecondaryLoginPrefs.enablePasscode("WELLSPAN", "WPR2001", "morgan.lee", "Autumn#2024", "2468");
        KeyValueStore.putBoolean("SecondaryLogin_BiometricEnabledWELLSPAN", true);
        LoginActivity login = signInScreen();
        // Finishing the biometric prompt alone signs the user in, with nothing typed.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        next(idle(login), SpringboardActivity.class);
    }

    @Test
    public void declinedTermsEndTheSignInOnAUsableScreen()
    {
        LoginActivity login = signInScreen();
        signIn(login, "pat.jones", "Spring#2024");
        click(next(login, TermsConditionsActivity.class), epic.mychart.android.library.R.id.TermsConditions_Decline);
        // After a decline no "Loading" fragment remains, and the same LoginActivity can take a
        // second, complete sign-in.
        assertNull(login.getFragmentManager().findFragmentByTag("Loading"));
        signIn(login, "morgan.lee", "Autumn#2024");
        next(login, SpringboardActivity.class);
    }

    @Test
    public void cancelledPasswordChangeEndsTheSignInSignedOut()
    {
        LoginActivity login = signInScreen();
        signIn(login, "chris.park", "Winter#2023");
        click(next(login, PasswordChangeActivity.class), epic.mychart.android.library.R.id.wp_password_change_cancel);
        assertNull(login.getFragmentManager().findFragmentByTag("Loading"));
        // Cancelling the required password change leaves no stored authenticate response, so the
        // session ends signed out.
        assertNull(AppConfig.getAuthenticateResponse());
    }

    @Test
    public void twoFactorEnrolmentOpensItsScreenThenSignsIn()
    {
        LoginActivity login = signInScreen();
        signIn(login, "dana.hart", "Harbor#2026");
        next(login, TwoFactorStandInActivity.class);
        // idle after the two-factor screen opens lets the login carry on to the springboard.
        next(idle(login), SpringboardActivity.class);
    }

    @Test
    public void twoFactorCodeSentOpensItsScreenThenSignsIn()
    {
        LoginActivity login = signInScreen();
        signIn(login, "drew.quinn", "Harbor#2027");
        next(login, TwoFactorStandInActivity.class);
        next(idle(login), SpringboardActivity.class);
    }
}
