/*
 * Runs a login from a host screen and reports the final outcome back through
 * LoginHost.onActivityResult. The outcome is RESULT_OK with no data, or RESULT_CANCELED with an
 * intent that carries a LoginResult name. A call first prepares shared state in executeLogin and
 * runs the credential service call in createLoginTask. On success it moves through completeLogin,
 * then two-factor, password expiry, patient accesses, terms and conditions, push details and home
 * menus, and each step hands off through a callback or a local broadcast. Steps that wait on a
 * launched activity keep their receiver in a static field, so only one receiver of each kind is
 * live at a time. State shared between steps lives in AppConfig, MyChartManager, LoginModeState
 * and SecondaryLoginPrefs, and standalone helpers cover terms, re-authentication and affiliate
 * branding.
 */
package epic.mychart.android.library.prelogin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.brivitra.patientengagement.homepage.menu.webservice.MenusLiveModel;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsManager;
import epic.mychart.android.library.accountsettings.PasswordChangeActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.dialogs.AlertDialogs;
import epic.mychart.android.library.general.AccessErrorHelper;
import epic.mychart.android.library.general.AuthenticateRequest;
import epic.mychart.android.library.general.AuthenticateRequestImpl;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.ServerSettingsStore;
import epic.mychart.android.library.pushnotifications.PushNotificationDetails;
import epic.mychart.android.library.pushnotifications.PushNotificationHelper;
import epic.mychart.android.library.pushnotifications.PushNotificationManager;
import epic.mychart.android.library.session.SessionEventLogger;
import epic.mychart.android.library.session.SessionResetter;
import epic.mychart.android.library.utilities.AppConfig;
import epic.mychart.android.library.utilities.AppLogger;
import epic.mychart.android.library.utilities.BrandingUtil;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.DateFormatter;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.SecondaryLoginPrefs;
import epic.mychart.android.library.utilities.ServiceCallTask;
import epic.mychart.android.library.utilities.SoapRequest;
import epic.mychart.android.library.utilities.StringChecks;
import epic.mychart.android.library.webapp.WebAppCookieManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Holds only static members; the state of a login in progress lives in the static receivers below
 * and in the shared stores that the steps write.
 */
public final class PreLoginFlow {

    /*
    Receivers that handle the continuation of workflows after launched activities return a result.
     */
    private static BroadcastReceiver mTwoFactorReceiver;
    /**
     * Each field keeps the last receiver registered for its workflow, so a new start can
     * unregister a stale one before registering; each receiver also unregisters itself after its
     * first broadcast.
     */
    private static BroadcastReceiver mPasswordChangeReceiver;
    private static BroadcastReceiver mTermsReceiver;

    /**
     * True only for the five results that mean the stored passcode or biometric credentials can no
     * longer be used; executeLogin disables both secondary methods when one of these comes back.
     * Results such as SecondaryLoginIncorrectPasscode are false here because they never reach the
     * server.
     */
    public static boolean isSecondaryLoginError(PreLoginFlow.LoginResult loginResult) {
        switch (loginResult) {
            case SecondaryLoginUnknownError:
            case SecondaryLoginInvalidAuthToken:
            case SecondaryLoginPasswordChanged:
            case SecondaryLoginDeviceInActive:
            case SecondaryLoginDeviceNotFound:
                return true;
            default:
                return false;
        }
    }

    /**
     * Invoked by the two-factor receiver. When the workflow did not complete, nothing happens on
     * this path and the host gets no result from it. When it did complete, the order matches
     * completeLogin: a pending password expiry goes first, otherwise patient accesses are fetched
     * and then terms are shown.
     */
    private static void continueLoginFlow(final Context context, Boolean twoFactorComplete, final LoginHost loginHost, final int requestCode, final boolean forLibraryApp) {
        if (twoFactorComplete) {
            if (isPasswordExpiryPending()) {
                startPasswordChangeWorkflow(context, loginHost, requestCode, forLibraryApp);
                return;
            }
            fetchPatientAccesses(new PatientAccessCallback() {
                @Override
                public void onSucceeded() {
                    startTermsConditions(context, loginHost, requestCode, forLibraryApp);
                }

                @Override
                public void onError(LoginResult result) {
                    finishWithResult(loginHost, result, requestCode);
                }
            });
        }
    }

    /**
     * Inverse of createResultIntent: reads the result name from the intent and maps it back to a
     * constant. A null intent, a missing or empty extra, or a name that no constant has all give
     * UserCanceled; for example an extra of "PasswordExpired" returns PasswordExpired.
     */
    public static LoginResult getLoginResult(Intent resultIntent) {
        if (resultIntent == null) {
            return LoginResult.UserCanceled;
        }

        // This key must match the one written in createResultIntent, or every result reads back as
        // UserCanceled.
        String resultString = resultIntent.getStringExtra("epic.mychart.android.library.prelogin.AuthenticationService#KEY_LOGIN_RESULT");
        if (StringChecks.isEmpty(resultString)) {
            return LoginResult.UserCanceled;
        }

        // A linear scan over values() rather than valueOf, so an unknown name falls through to
        // UserCanceled instead of throwing IllegalArgumentException.
        for (LoginResult result : LoginResult.values()) {
            if (result.name().equals(resultString)) {
                return result;
            }
        }

        return LoginResult.UserCanceled;
    }

    /**
     * Fixes hasFedAuthId to true and isBranded to false with no mode, so createLoginTask takes its
     * tokenLogin branch.
     */
    public static AsyncTask libraryLogin(LoginHost loginHost, final String username, final String password, WebServer server, int requestCode) {
        boolean hasFedAuthId = true;
        boolean forLibraryApp = false;
        LoginActivity.LoginMode loginMode = null;
        return startLoginTask(loginHost, username, password, hasFedAuthId, server, forLibraryApp, loginMode, requestCode);
    }

    /**
     * Uses plain credentials; a BIOMETRIC or PASSCODE mode makes this a secondary login that calls
     * loginWithSecondaryToken, and any other mode, including null, calls login.
     */
    public static AsyncTask libraryLoginWithMode(LoginHost loginHost, final String username, final String password, WebServer server, LoginActivity.LoginMode loginMode, int requestCode) {
        boolean hasFedAuthId = false;
        boolean forLibraryApp = false;
        return startLoginTask(loginHost, username, password, hasFedAuthId, server, forLibraryApp, loginMode, requestCode);
    }

    /**
     * Calls executeLogin directly so the caller's libraryFlow value is forwarded; every path
     * through startLoginTask passes false instead.
     */
    public static AsyncTask libraryLoginWithFlag(LoginHost loginHost, final String username, final String password, WebServer server, int requestCode, final boolean libraryFlow) {
        boolean hasFedAuthId = false;
        boolean isBranded = false;
        LoginActivity.LoginMode loginMode = null;
        return executeLogin(loginHost, username, password, hasFedAuthId, server, isBranded, loginMode, requestCode, libraryFlow);
    }

    /**
     * Builds the server from the app's branding and throws AssertionError when none exists. It
     * sets forLibraryApp to true, which selects the libraryLogin branch in createLoginTask and
     * later makes loadMenusThenComplete require a user context and try to load home menus.
     */
    public static AsyncTask libraryLoginFromContext(LoginHost loginHost, final String username, final String password, boolean hasFedAuthId, int requestCode) {
        Context hostContext = getHostContext(loginHost);
        WebServer server = WebServer.createBrandedServer(hostContext);
        if (server == null) {
            throw new AssertionError("The method libraryLogin must be called in a branded app.");
        }
        boolean forLibraryApp = true;
        LoginActivity.LoginMode loginMode=null;
        return startLoginTask(loginHost, username, password, hasFedAuthId, server, forLibraryApp, loginMode, requestCode);
    }

    /**
     * Checks a typed passcode against the stored one for the branded organization and, on a match,
     * logs in with the stored username and password. It returns null and reports through
     * onActivityResult whenever no login task is started. The passcode must be non-null, because
     * its length is read directly.
     */
    public static AsyncTask libraryPasscodeLogin(LoginHost loginHost, String passcode, int requestCode) {
        final Context context = getHostContext(loginHost);
        WebServer webServer = WebServer.createBrandedServer(context);
        if (webServer == null) {
            throw new AssertionError("The method libraryPasscodeLogin must be called in a branded app.");
        }

        final String organizationId = webServer.getOrganizationId();
        final String username = SecondaryLoginPrefs.getUsername(organizationId);

        // Secondary login must be allowed by the server, passcode must be enabled for the
        // organization and a username must be stored; if any of these fails, the host gets
        // SecondaryLoginInvalidAuthToken with no network call.
        if (webServer.isSecondaryLoginDisabled() || !SecondaryLoginPrefs.isPasscodeEnabled(organizationId) || StringChecks.isEmpty(username)) {
            loginHost.onActivityResult(requestCode, Activity.RESULT_CANCELED, createResultIntent(LoginResult.SecondaryLoginInvalidAuthToken));
            return null;
        }

        // Only a four-character passcode equal to the stored value passes. A match resets the
        // failure counter before logging in, so earlier misses do not carry over to a later
        // attempt.
        if (passcode.length() == 4 && StringChecks.areEqual(passcode, SecondaryLoginPrefs.getPasscode(organizationId))) {
            SecondaryLoginPrefs.setFailedAttempts(0, organizationId);
            String password = SecondaryLoginPrefs.getPassword(organizationId);
            return startLoginTask(loginHost, username, password, false, webServer, true, LoginActivity.LoginMode.PASSCODE, requestCode);
        }

        // Mismatch path: the access errors for the organization are cleared, and the persisted
        // failure counter is increased by one before the host is told.
        AccessErrorHelper.resetErrors(organizationId);
        int count = SecondaryLoginPrefs.getFailedAttempts(organizationId);
        SecondaryLoginPrefs.setFailedAttempts(count + 1, organizationId);
        Intent resultIntent;
        // The fifth consecutive miss disables the passcode. For example, a stored count of 3
        // becomes 4 and reports SecondaryLoginIncorrectPasscode, while a stored count of 4 becomes
        // 5, disables the passcode and reports SecondaryLoginIncorrectPasscodeDisabled.
        if (count + 1 == 5) {
            resultIntent = createResultIntent(LoginResult.SecondaryLoginIncorrectPasscodeDisabled);
            SecondaryLoginPrefs.disablePasscode(context, organizationId);
        } else {
            resultIntent = createResultIntent(LoginResult.SecondaryLoginIncorrectPasscode);
        }
        loginHost.onActivityResult(requestCode, Activity.RESULT_CANCELED, resultIntent);

        return null;
    }

    /**
     * Copies the web-service URL held by MyChartManager into UrlProvider under the Interconnect
     * type, so code that asks UrlProvider reaches the same server. completeLogin calls it after
     * the server settings and context have been updated.
     */
    private static void applyWebServiceUrl() {
        String urlForWebServices = MyChartManager.getUrlForWebServices();
        UrlProvider.getInstance().setUrl(UrlType.Interconnect, urlForWebServices);
    }

    /**
     * Biometric version of the passcode login, with the same three preconditions; any of them
     * failing reports SecondaryLoginIncorrectBiometricDisabled. It returns nothing, so the caller
     * gets no task handle even when a login starts from the success callback.
     */
    public static void libraryBiometricLogin(final LoginHost loginHost, int requestCode) {

        final Context context = getHostContext(loginHost);
        final WebServer webServer = WebServer.createBrandedServer(context);
        if (webServer == null) {
            throw new AssertionError("The method libraryBiometricLogin must be called in a branded app.");
        }

        final String organizationId = webServer.getOrganizationId();
        final String username = SecondaryLoginPrefs.getUsername(organizationId);

        if (webServer.isSecondaryLoginDisabled() || !SecondaryLoginPrefs.isBiometricEnabled(organizationId) || StringChecks.isEmpty(username)) {
            loginHost.onActivityResult(requestCode, Activity.RESULT_CANCELED, createResultIntent(LoginResult.SecondaryLoginIncorrectBiometricDisabled));
            return;
        }
        // onSuccess logs in with the stored password in BIOMETRIC mode. onRetry reports
        // UserCanceled and keeps biometrics enabled. onError disables biometrics for the
        // organization before reporting, so the next call fails the precondition check.
        BiometricAuth.BiometricCallback biometricCallback = new BiometricAuth.BiometricCallback() {
            @Override
            public void onSuccess() {
                startLoginTask(loginHost, username, SecondaryLoginPrefs.getPassword(organizationId), false, webServer, true, LoginActivity.LoginMode.BIOMETRIC, requestCode);
            }

            @Override
            public void onRetry() {
                Intent resultIntent = createResultIntent(LoginResult.UserCanceled);
                loginHost.onActivityResult(requestCode, Activity.RESULT_CANCELED, resultIntent);
            }

            @Override
            public void onError() {
                SecondaryLoginPrefs.disableBiometric(context, organizationId);
                Intent resultIntent = createResultIntent(LoginResult.SecondaryLoginIncorrectBiometricDisabled);
                loginHost.onActivityResult(requestCode, Activity.RESULT_CANCELED, resultIntent);
            }
        };
        // Shows the prompt against the fragment when the host has one, and otherwise against its
        // activity, matching the order used by getHostContext.
        if (loginHost.getFragment() != null) {
            BiometricAuth.authenticateFragment(loginHost.getFragment(), biometricCallback);
        } else {
            BiometricAuth.authenticateActivity(loginHost.getFragmentActivity(), biometricCallback);
        }
    }

    /**
     * Runs once the server has accepted the credentials. It records the login and persists the
     * server settings and user context before deciding the next step, because later steps read
     * them from AppConfig and ContextProvider. The next step is chosen in order: two-factor first,
     * then password expiry, then patient accesses followed by terms.
     */
    private static void completeLogin(LoginHost loginHost,
                                      final String username,
                                      final WebServer webServer,
                                      final int requestCode,
                                      final boolean forLibraryApp,
                                      final boolean isSecondaryLogin) {
        final Context context = getHostContext(loginHost);
        IMyChartRefComponentAPI mcrComponentAPI = ComponentAPIProvider.getComponentAPIProvider()
            .get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        // The component may not be registered, in which case the login counter is simply not
        // incremented.
        if (mcrComponentAPI != null) {
            mcrComponentAPI.incrementLoginCounter();
        }
        if (MyChartManager.isSelfSubmittedApp() && BrandingUtil.isTestLibrary()) {
            Toast.makeText(context, BrandingUtil.getTestLibraryNotice(), Toast.LENGTH_LONG).show();
        }

        // A secondary login clears its failure counter, while a primary login stores the typed
        // username on the server record; the two are exclusive.
        if (isSecondaryLogin) {
            SecondaryLoginPrefs.setFailedAttempts(0, webServer.getOrganizationId());
        } else {
            webServer.storeUsername(username);
        }

        // Resets the LoginModeState that executeLogin set for secondary logins, now that the
        // credential step has succeeded.
        LoginModeState.reset();

        // The response may be absent; allowed hosts are copied onto the server only when it
        // exists, and before saveServerSettings persists the server.
        AuthenticateResponse authenticateResponse = AppConfig.getAuthenticateResponse();
        if (authenticateResponse != null) {
            webServer.setAllowedHosts(authenticateResponse.getAllowedHosts());
        }
        saveServerSettings(context, webServer);
        updateContextUser(webServer, authenticateResponse);

        applyWebServiceUrl();

        // Affiliate branding is sent without waiting for a reply, so its outcome never affects the
        // login.
        if (AppConfig.isFeatureEnabled(AuthenticateResponse.HomeFeature.H2GAffiliateBranding)) {
            setAffiliateBranding();
        }

        final AuthenticateResponse.TwoFactorStatus twoFactorStatus = AppConfig.getTwoFactorStatus();

        // A null status or Disabled/NotRequired falls through to the password check. Unknown with
        // two-factor options present aborts with LoginServerError, and Unknown without options
        // continues. Every other status starts two-factor, where EnrollmentRequired selects
        // enrollment, and the flow then resumes in continueLoginFlow.
        if (twoFactorStatus != null) {
            switch (twoFactorStatus) {
                case Disabled:
                case NotRequired:
                    break;

                case Unknown:
                    if (AppConfig.getTwoFactorOptions() != null) {
                        finishWithResult(loginHost, PreLoginFlow.LoginResult.LoginServerError, requestCode);
                        return;
                    }
                    break;

                default:
                    boolean isEnrollment = twoFactorStatus == AuthenticateResponse.TwoFactorStatus.EnrollmentRequired;
                    startTwoFactorAuthentication(context, loginHost, requestCode, isEnrollment, forLibraryApp);
                    return;
            }
        }

        // The password change step comes before patient accesses. After a completed change its
        // receiver goes straight to terms, so fetchPatientAccesses is not called on that path.
        if (isPasswordExpiryPending()) {
            startPasswordChangeWorkflow(context, loginHost, requestCode, forLibraryApp);
            return;
        }

        // Success moves on to terms; an error finishes with the LoginResult the service returned,
        // or PatientsLoadFailed when the call itself failed.
        PreLoginFlow.fetchPatientAccesses(new PatientAccessCallback() {
                    @Override
                    public void onSucceeded() {
                        startTermsConditions(context, loginHost, requestCode, forLibraryApp);
                    }

                    @Override
                    public void onError(LoginResult errorType) {
                        finishWithResult(loginHost, errorType, requestCode);
                    }
                }
        );
    }

    
    /**
     * Wrapper that always passes false for libraryFlow; every public entry point except
     * libraryLoginWithFlag goes through it.
     */
    private static AsyncTask startLoginTask(LoginHost loginHost,
                                           String username,
                                           String password,
                                           boolean hasFedAuthId,
                                           WebServer webServer,
                                           boolean isBranded,
                                           LoginActivity.LoginMode loginMode,
                                           int requestCode) {

         return executeLogin(loginHost, username, password, hasFedAuthId, webServer, isBranded, loginMode, requestCode, false);
    }


    /**
     * Validates input and prepares global state, then starts the credential call and turns its
     * outcome into either completeLogin or finishWithResult. It returns null without a network
     * call when the request code is rejected by throwing, or when a test library has expired.
     */
    private static AsyncTask executeLogin(final LoginHost loginHost, final String strUsername, final String strPassword, boolean hasFedAuthId, WebServer webServer, final boolean isBranded, LoginActivity.LoginMode loginMode, final int requestCode, final boolean libraryFlow) {
        // The request code is later passed to startActivityForResult and echoed to
        // onActivityResult, so it is limited to 0..65535 and checked before any state changes.
        if (requestCode < 0 || requestCode >= 65536) {
            throw new IllegalArgumentException("The request code must be a non-negative integer smaller than 65536");
        }

        final Context context = getHostContext(loginHost);

        // In a branded test-library build, an expiration date before now shows an alert and
        // reports LibraryExpired instead of logging in.
        if (MyChartManager.isBrandedApp() && BrandingUtil.isTestLibrary()) {
            String expireDateString = BrandingUtil.getExpirationDate();
            Date expireDate = DateFormatter.parseDate(expireDateString);
            Date today = new Date();
            if (expireDate.before(today)) {
                String expiredTitle = "Test Library";
                String expiredMessage = BrandingUtil.getExpiredMessage();
                AlertDialogs.showAlert(context, expiredTitle, expiredMessage);

                loginHost.onActivityResult(requestCode, Activity.RESULT_CANCELED, createResultIntent(LoginResult.LibraryExpired));
                return null;
            }
        }

        // Only BIOMETRIC and PASSCODE count as secondary; a null or other mode is a primary login
        // and leaves LoginModeState untouched.
        final boolean isSecondaryLogin = loginMode == LoginActivity.LoginMode.BIOMETRIC
                || loginMode == LoginActivity.LoginMode.PASSCODE;
        if (isSecondaryLogin) {
            LoginModeState.setLoginMode(loginMode);
        }

        // The server URL, organization and login labels are set globally before the task runs. The
        // LoginResult messages read these labels from MyChartManager, so error text built later
        // uses this server's wording.
        MyChartManager.setServerUrl(webServer.getDecodedServerUrl());
        MyChartManager.setOrganization(webServer);
        MyChartManager.setLoginIdLabel(webServer.getUsernameLabel(context));
        MyChartManager.setLoginPasswordLabel(webServer.getLoginPwLabel(context));

        // Clears any earlier access errors for the organization, so they are not shown with this
        // attempt.
        AccessErrorHelper.resetErrors(webServer.getOrganizationId());

        // Applies the server's locale to the host's resources before any message for this attempt
        // is built.
        LocaleUtil.applyLocale(webServer, context.getResources());

        // On failure, a secondary-login error disables both the passcode and biometrics for the
        // organization, because the stored credentials behind either are no longer accepted.
        return createLoginTask(strUsername, strPassword, hasFedAuthId, webServer, isBranded, isSecondaryLogin, libraryFlow, new LoginAttemptCallback() {
            @Override
            public void onLoginFailed(LoginResult result) {
                if (isSecondaryLogin) {
                    if (isSecondaryLoginError(result)) {
                        SecondaryLoginPrefs.disablePasscode(context, webServer.getOrganizationId());
                        SecondaryLoginPrefs.disableBiometric(context, webServer.getOrganizationId());
                    }

                    // createLoginTask reports Success as a failure when AppConfig records
                    // PasswordExpired on a secondary login. This check turns that case into
                    // SecondaryLoginPasswordExpired when password services are enabled. For
                    // example, a passcode login whose service result is Success, with
                    // PasswordExpired stored, reaches the host as SecondaryLoginPasswordExpired.
                    if (result == LoginResult.Success
                            && AppConfig.getLoginResult() == LoginResult.PasswordExpired
                            && AppConfig.isFeatureEnabled(AuthenticateResponse.PatientAction.PASSWORD_SERVICES)) {
                        result = LoginResult.SecondaryLoginPasswordExpired;
                    }
                }

                finishWithResult(loginHost, result, requestCode);
            }

            @Override
            public void onLoginSucceeded() {
                // isBranded is passed as completeLogin's forLibraryApp, which later decides
                // whether home menus are loaded.
                completeLogin(loginHost, strUsername, webServer, requestCode, isBranded, isSecondaryLogin);
            }
        });
    }

    /**
     * The receiver is registered before the activity starts, so the "twoFactorFinished" broadcast
     * cannot arrive unheard. Any earlier two-factor receiver is removed first, so an abandoned
     * workflow cannot resume an old login. The receiver captures this call's host and request
     * code.
     */
    private static void startTwoFactorWorkflow(Context context,
                                               Intent workflowIntent,
                                               final LoginHost loginHost,
                                               final int requestCode,
                                               final boolean forLibraryApp) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("twoFactorFinished");

        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        if (mTwoFactorReceiver != null) {
            localBroadcastManager.unregisterReceiver(mTwoFactorReceiver);
        }
        mTwoFactorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isComplete = intent.getBooleanExtra("twoFactorWorkflowComplete", false);
                continueLoginFlow(context, isComplete, loginHost, requestCode, forLibraryApp);
                localBroadcastManager.unregisterReceiver(this);
            }
        };
        localBroadcastManager.registerReceiver(mTwoFactorReceiver, intentFilter);
        loginHost.startActivityForResult(workflowIntent, requestCode);

        SessionEventLogger.logSessionEvent();
    }

    /**
     * True only when the last login result is PasswordExpired and password services are enabled.
     * For example, PasswordExpired with the feature off gives false, so the flow continues to
     * patient accesses.
     */
    private static boolean isPasswordExpiryPending() {
        boolean result = false;
        boolean isPasswordExpiredPresent = AppConfig.getLoginResult() == LoginResult.PasswordExpired;
        boolean isPasswordServicesEnabled = AppConfig.isFeatureEnabled(AuthenticateResponse.PatientAction.PASSWORD_SERVICES);
        if (isPasswordExpiredPresent && isPasswordServicesEnabled) {
            result = true;
        }
        return result;
    }

    /**
     * Opens the password change screen for expiry and waits for the "passwordChangeFinished"
     * broadcast. An incomplete change finishes with the result carried by the broadcast, where a
     * missing extra reads as UserCanceled. A completed change continues to terms.
     */
    private static void startPasswordChangeWorkflow(final Context context, final LoginHost loginHost, final int requestCode, final boolean forLibraryApp) {
        Intent passwordChangeIntent = PasswordChangeActivity.makeIntent(context, PasswordChangeActivity.ChangeReason.PasswordExpiry);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("passwordChangeFinished");

        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        if (mPasswordChangeReceiver != null) {
            localBroadcastManager.unregisterReceiver(mPasswordChangeReceiver);
        }
        mPasswordChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isComplete = intent.getBooleanExtra("passwordChangeWorkflowComplete", false);
                if (!isComplete) {
                    finishWithResult(loginHost, getLoginResult(intent), requestCode);
                }
                // When the change did not complete, this call does nothing because the flag is
                // false; the result has already been sent above.
                startTermsIfAccepted(context, isComplete, loginHost, requestCode, forLibraryApp);
                localBroadcastManager.unregisterReceiver(this);
            }
        };
        localBroadcastManager.registerReceiver(mPasswordChangeReceiver, intentFilter);
        loginHost.startActivityForResult(passwordChangeIntent, requestCode);
    }

    /**
     * Gate that continues to terms only after a completed password change.
     */
    private static void startTermsIfAccepted(Context context, Boolean passwordReset, LoginHost loginHost, int requestCode, boolean forLibraryApp) {
        if (passwordReset) {
            startTermsConditions(context, loginHost, requestCode, forLibraryApp);
        }
    }

    /**
     * When terms must be shown, launches TermsConditionsActivity and waits for
     * "termsConditionsFinished". A decline or failure finishes with the broadcast's result, and
     * acceptance continues to loadMenusThenComplete. Otherwise it loads push details first and
     * then continues, so push details are fetched only on the path without terms.
     */
    private static void startTermsConditions(final Context context, final LoginHost loginHost, final int requestCode, boolean forLibraryApp) {
        if (LoginModeState.shouldShowTermsConditions()) {
            Intent termsIntent = new Intent(context, TermsConditionsActivity.class);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("termsConditionsFinished");

            final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            if (mTermsReceiver != null) {
                localBroadcastManager.unregisterReceiver(mTermsReceiver);
            }
            mTermsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    boolean isTermsComplete = intent.getBooleanExtra("termsConditionsWorkflowComplete", false);
                    if (!isTermsComplete) {
                        finishWithResult(loginHost, getLoginResult(intent), requestCode);
                    }
                    loadMenusThenComplete(receiverContext, isTermsComplete, loginHost, requestCode, forLibraryApp);
                    localBroadcastManager.unregisterReceiver(this);
                }
            };
            localBroadcastManager.registerReceiver(mTermsReceiver, intentFilter);
            loginHost.startActivityForResult(termsIntent, requestCode);
        } else {
            // Fixed to true because no terms were shown; the anonymous callback below captures it
            // as effectively final.
            boolean isTermsConditionsAccepted = true;

            fetchPushDetails(new PushLookupCallback() {
                @Override
                public void onDetailsLoaded(String details) {
                    loadMenusThenComplete(context, isTermsConditionsAccepted, loginHost, requestCode, forLibraryApp);
                }
            });
        }
    }

    /**
     * Last step. A false flag returns silently, because the caller has already sent a result. A
     * library app with no user context fails with LoginServerError. On success the host gets
     * RESULT_OK with null data, so hosts must branch on resultCode: getLoginResult(null) gives
     * UserCanceled.
     */
    private static void loadMenusThenComplete(Context context, boolean isTermsConditionsAccepted, final LoginHost loginHost, final int requestCode, boolean forLibraryApp) {
        if (!isTermsConditionsAccepted) {
            return;
        }
        final UserContext userContext = AppConfig.getUserContext();
        if (forLibraryApp && userContext == null) {
            finishWithResult(loginHost, LoginResult.LoginServerError, requestCode);
            return;
        }

        IHomePageComponentAPI api = ComponentAPIProvider.getComponentAPIProvider()
                .get(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        // A missing HomePage component counts as no access.
        boolean hasHomeAccess = api != null && api.hasAccessForHomePage(userContext) == ComponentAccessResult.ACCESS_ALLOWED;

        boolean hasMenuService = AppConfig.getWebServer() != null && AppConfig.getWebServer().isLoadHomepageMenus();
        // Menus are loaded only for a library app that has home access and a server that asks for
        // homepage menus; in every other case the session is finished straight away.
        if (!forLibraryApp || !hasHomeAccess || !hasMenuService) {
            clearSession(context);
            loginHost.onActivityResult(requestCode, Activity.RESULT_OK, null);
            return;
        }
        // clearSession runs before RESULT_OK on both success paths; a menu failure reports
        // LoginServerError and skips clearSession.
        new MenusLiveModel() {
            @Override
            public void onMenuLoadSucceeded() {
                clearSession(context);
                loginHost.onActivityResult(requestCode, Activity.RESULT_OK, null);
            }

            @Override
            public void onMenuLoadFailed() {
                finishWithResult(loginHost, LoginResult.LoginServerError, requestCode);
            }
        }.getMenus(context, userContext);
    }

    /**
     * Stores the constant's name under the key that getLoginResult reads, so renaming a constant
     * changes what hosts receive.
     */
    public static Intent createResultIntent(LoginResult result) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("epic.mychart.android.library.prelogin.AuthenticationService#KEY_LOGIN_RESULT", result.name());
        return resultIntent;
    }

    /**
     * Starts the credential call and classifies its result. Success, or PasswordExpired with
     * password services enabled, counts as success, except when AppConfig records PasswordExpired
     * on a secondary login. In that case onLoginFailed receives the raw result, for executeLogin
     * to rewrite.
     */
    private static AsyncTask createLoginTask(String strUsername,
                                            String strPassword,
                                            boolean hasFedAuthId,
                                            WebServer webServer,
                                            boolean fromBrandedLogin,
                                            boolean fromBiometricOrPasscodeLogin,
                                            boolean libraryFlow,
                                            final PreLoginFlow.LoginAttemptCallback callback) {
        ServiceCallTask loginServiceTask;
        loginServiceTask = new ServiceCallTask<>(new ResponseCallback<PreLoginFlow.LoginResult>() {
            @Override
            public void onResponse(final PreLoginFlow.LoginResult loginResult) {
                if (loginResult == LoginResult.Success || (loginResult == LoginResult.PasswordExpired && AppConfig.isFeatureEnabled(AuthenticateResponse.PatientAction.PASSWORD_SERVICES))) {
                    if (AppConfig.getLoginResult() == LoginResult.PasswordExpired && fromBiometricOrPasscodeLogin) {
                        AppLogger.getInstance().log("execLoginTask result " + loginResult.name());
                        callback.onLoginFailed(loginResult);
                        return;
                    }
                    AppLogger.getInstance().log("execLoginTask OK result " + loginResult.name());
                    callback.onLoginSucceeded();
                } else {
                    AppLogger.getInstance().log("execLoginTask result " + loginResult.name());
                    callback.onLoginFailed(loginResult);
                }
            }

            @Override
            public void onError(ServiceError error) {
                AppLogger.getInstance().logError(error, "execLoginTask failed");
                // HTTP 429 (Too Many Requests) maps to ServerOverload; every other service error
                // maps to LoginServerError.
                if (error.getStatusCode() == 429) {
                    callback.onLoginFailed(LoginResult.ServerOverload);
                } else {
                    callback.onLoginFailed(LoginResult.LoginServerError);
                }
            }
        });
        // Branch order sets priority: secondary, then branded, then federated token, then plain.
        // The branded call receives !hasFedAuthId, so libraryLoginFromContext with hasFedAuthId
        // true sends false there.
        if (fromBiometricOrPasscodeLogin) {
            loginServiceTask.loginWithSecondaryToken(strUsername, strPassword, webServer.getOrganizationId(), webServer.getWebsiteName());
        } else if (fromBrandedLogin) {
            loginServiceTask.libraryLogin(strUsername, strPassword, !hasFedAuthId, webServer.getOrganizationId(), webServer.getWebsiteName());
        } else if (hasFedAuthId) {
            loginServiceTask.tokenLogin(strUsername, strPassword, webServer.getOrganizationId(), webServer.getWebsiteName(), false);
        } else {
            loginServiceTask.login(strUsername, strPassword, webServer.getOrganizationId(), webServer.getWebsiteName());
        }


        return loginServiceTask;
    }

    /**
     * Always reports RESULT_CANCELED, even when the result given is Success. LoginModeState is
     * reset only after the host is notified, so a host that builds a secondary-login message
     * inside onActivityResult still sees the mode.
     */
    private static void finishWithResult(LoginHost loginHost, LoginResult result, int requestCode) {
        Context context = getHostContext(loginHost);
        CurrencyFormatter.reset(context);
        loginHost.onActivityResult(requestCode, Activity.RESULT_CANCELED, createResultIntent(result));
        LoginModeState.reset();
    }

    /**
     * Runs on every successful finish. It loads account settings, syncs web cookies to the web app
     * URL, marks the authenticate response authorized, logs a session event and resets the
     * session. AppConfig must hold an authenticate response here, because it is dereferenced
     * directly.
     */
    public static void clearSession(Context context) {
        AccountSettingsManager.loadSettings(context, false, null);
        WebAppCookieManager.syncCookies(context, AppConfig.getWebAppUrl());
        AppConfig.getAuthenticateResponse().setAuthorized(true);
        SessionEventLogger.logSessionEvent();
        SessionResetter.reset();
    }

    /**
     * Enrollment first loads two-factor information asynchronously and builds the enrollment
     * intent in its callback; a load error finishes with LoginServerError. Authentication builds
     * its intent at once and expects the Authentication component and the two-factor options to be
     * present.
     */
    private static void startTwoFactorAuthentication(final Context context, final PreLoginFlow.LoginHost loginHost, final int requestCode, boolean isEnrollment, final boolean forLibraryApp) {
        final IAuthenticationComponentAPI twoFactorAPI = ComponentAPIProvider.getComponentAPIProvider()
                .get(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);

        final UserContext userContext = ContextProvider.get().getContext(AppConfig.getWebServer(), AppConfig.getAuthenticateResponse());

        if (isEnrollment) {
            final OnWebServiceCompleteListener<IAuthenticationComponentAPI.ITwoFactorInformation> onTwoFactorSetupCompleteListener = new OnWebServiceCompleteListener<IAuthenticationComponentAPI.ITwoFactorInformation>() {
                @Override
                public void onWebServiceComplete(IAuthenticationComponentAPI.ITwoFactorInformation twoFactorInformation) {
                    Intent workflowIntent = twoFactorAPI.getIntentForTwoFactorEnrollment(context, userContext, twoFactorInformation);
                    startTwoFactorWorkflow(context, workflowIntent, loginHost, requestCode, forLibraryApp);
                }

            };

            final OnWebServiceErrorListener onWebServiceErrorListener = new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException exception) {
                    finishWithResult(loginHost, LoginResult.LoginServerError, requestCode);
                }
            };
            twoFactorAPI.loadTwoFactorInformation(userContext, onTwoFactorSetupCompleteListener, onWebServiceErrorListener);
        } else {
            // Skipping is offered only when AppConfig allows it and no password expiry is pending,
            // so an expired password cannot be bypassed through two-factor.
            boolean canSkipTwoFactor = AppConfig.canSkipTwoFactor() && !isPasswordExpiryPending();
            // The options string is split on a literal comma, which Pattern.quote makes explicit;
            // for example "a,b" becomes ["a", "b"].
            Intent workflowIntent = twoFactorAPI.getIntentForTwoFactorAuthentication(context, userContext, AppConfig.getTwoFactorOptions().split(Pattern.quote(",")),canSkipTwoFactor);
            startTwoFactorWorkflow(context, workflowIntent, loginHost, requestCode, forLibraryApp);
        }
    }

    /**
     * Enum that describes all of Login Results possible
     */
    public enum LoginResult {
        /**
         * Constants travel between this flow and hosts by name() through result intents, so their
         * names act as stored values. Success, UserCanceled, TermsConditionsDeclined,
         * LibraryExpired and the Incorrect* results return an empty message.
         */
        Success {
            @Override
            public String getErrorMessage(Context context) {
                return "";
            }
        },
        Failed {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alertloginfailed);
            }
        },
        PasswordExpired {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alertpasswordexpired);
            }
        },
        LoginInactive {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alertlogininactive);
            }
        },
        LoginDeleted {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alert_login_deleted_error);
            }
        },
        LoginExpired {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alert_login_expired_error);
            }
        },
        /**
         * This and several later constants reuse LoginServerError's generic message instead of
         * having text of their own.
         */
        UnauthorizedWebsite {
            @Override
            public String getErrorMessage(Context context) {
                return LoginServerError.getErrorMessage(context);
            }
        },
        NonHomeAccess {
            @Override
            public String getErrorMessage(Context context) {
                return LoginServerError.getErrorMessage(context);
            }
        },
        ReHomeOrMergeInProgress {
            @Override
            public String getErrorMessage(Context context) {
                return LoginServerError.getErrorMessage(context);
            }
        },
        RemotelyAuthorized {
            @Override
            public String getErrorMessage(Context context) {
                return LoginServerError.getErrorMessage(context);
            }
        },
        RemoteAuthorizationFailed {
            @Override
            public String getErrorMessage(Context context) {
                return LoginServerError.getErrorMessage(context);
            }
        },
        RemoteProxyLogin {
            @Override
            public String getErrorMessage(Context context) {
                return LoginServerError.getErrorMessage(context);
            }
        },
        RemoteProxySelfLogin {
            @Override
            public String getErrorMessage(Context context) {
                return LoginServerError.getErrorMessage(context);
            }
        },
        PointerMisMatch {
            @Override
            public String getErrorMessage(Context context) {
                return LoginServerError.getErrorMessage(context);
            }
        },
        ProxyOnly {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alert_proxy_account_only_error);
            }
        },
        MaxAttemptsExceeded {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alert_maximum_attampts_exceeded_error);
            }
        },
        RedirectToHome {
            @Override
            public String getErrorMessage(Context context) {
                return LoginServerError.getErrorMessage(context);
            }
        },
        LoginServerError {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_generic_alert_servererror);
            }
        },
        /**
         * The only constant that overrides getErrorTitle; every other constant returns the empty
         * default title.
         */
        AppVersionTooLow {
            @Override
            public String getErrorMessage(Context context) {
               return context.getString(R.string.wp_login_customersetminversionerror);
            }

            @Override
            public String getErrorTitle(Context context) {
                return context.getString(R.string.wp_login_phonebookminversiontitle);
            }
        },
        /**
         * Delegates to SecondaryLoginInvalidAuthToken; SecondaryLoginDeviceInActive and
         * SecondaryLoginDeviceNotFound delegate here, so all four show the same mode-dependent
         * text.
         */
        SecondaryLoginUnknownError {
            @Override
            public String getErrorMessage(Context context) {
                return SecondaryLoginInvalidAuthToken.getErrorMessage(context);
            }
        },
        /**
         * The text depends on the current LoginModeState: a passcode or biometric message, or a
         * general alert for any other mode.
         */
        SecondaryLoginInvalidAuthToken {
            @Override
            public String getErrorMessage(Context context) {
                switch (LoginModeState.getLoginMode()) {
                    case PASSCODE:
                        return context.getString(R.string.wp_login_alert_passcode_error);
                    case BIOMETRIC:
                        return context.getString(R.string.wp_login_alert_biometric_error);
                    default:
                        return context.getString(R.string.wp_login_alertgeneral);
                }
            }
        },
        /**
         * The secondary-method messages are formatted with the login ID and password labels that
         * executeLogin stored in MyChartManager.
         */
        SecondaryLoginPasswordChanged {
            @Override
            public String getErrorMessage(Context context) {
                switch (LoginModeState.getLoginMode()) {
                    case PASSCODE:
                        return context.getString(R.string.wp_login_alertpasswordchanged_passcode,
                                MyChartManager.getLoginIdLabel(), MyChartManager.getLoginPasswordLabel());
                    case BIOMETRIC:
                        return context.getString(R.string.wp_login_alertpasswordchanged_biometric,
                                MyChartManager.getLoginIdLabel(), MyChartManager.getLoginPasswordLabel());
                    default:
                        return context.getString(R.string.wp_login_alertgeneral);
                }
            }
        },
        SecondaryLoginDeviceInActive {
            @Override
            public String getErrorMessage(Context context) {
                return SecondaryLoginUnknownError.getErrorMessage(context);
            }
        },
        SecondaryLoginDeviceNotFound {
            @Override
            public String getErrorMessage(Context context) {
                return SecondaryLoginUnknownError.getErrorMessage(context);
            }
        },
        ServerOverload {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alert_server_overload);
            }
        },
        /**
         * The text comes from AccessErrorHelper rather than from a fixed string resource.
         */
        NoPatientAccess {
            @Override
            public String getErrorMessage(Context context) {
                return AccessErrorHelper.resolveString(context, AccessErrorHelper.AccessErrorType.NO_PATIENT_ACCESS);
            }
        },
        ReadOnlyServer {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alertreadonly);
            }
        },
        SecurityException {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_generic_badsecurityerror);
            }
        },
        UserCanceled {
            @Override
            public String getErrorMessage(Context context) {
                return "";
            }
        },
        PatientsLoadFailed {
            @Override
            public String getErrorMessage(Context context) {
                return LoginServerError.getErrorMessage(context);
            }
        },
        TermsConditionsDeclined {
            @Override
            public String getErrorMessage(Context context) {
                return "";
            }
        },
        TermsConditionsLoadFailed {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_termsconditions_couldnotload);
            }
        },
        LibraryExpired {
            @Override
            public String getErrorMessage(Context context) {
                return "";
            }
        },
        SecondaryLoginIncorrectPasscode {
            @Override
            public String getErrorMessage(Context context) {
                return "";
            }
        },
        SecondaryLoginIncorrectPasscodeDisabled {
            @Override
            public String getErrorMessage(Context context) {
                return "";
            }
        },
        SecondaryLoginIncorrectBiometricDisabled {
            @Override
            public String getErrorMessage(Context context) {
               return "";
            }
        },
        SecondaryLoginIncorrectBiometric {
            @Override
            public String getErrorMessage(Context context) {
                return "";
            }
        },
        /**
         * Produced only by executeLogin's rewrite of a secondary login whose stored result is
         * PasswordExpired.
         */
        SecondaryLoginPasswordExpired {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alertpasswordexpired_secondarylogin,
                        MyChartManager.getLoginIdLabel(), MyChartManager.getLoginPasswordLabel());
            }
        },
        MaxAttemptsExceededCanResetPassword {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_max_attempts_exceeded_canresetpassword);
            }
        },
        MaxAttemptsExceededCannotResetPassword {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_max_attempts_exceeded_cannotresetpassword,
                        MyChartManager.getLoginPasswordLabel());
            }
        },
        IncorrectPasswordCannotResetPassword {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_wrong_password_cannotresetpassword,
                        MyChartManager.getLoginIdLabel(), MyChartManager.getLoginPasswordLabel());
            }
        };

        /**
         * Every constant must supply a message; an empty string is used where no alert text
         * applies.
         */
        public abstract String getErrorMessage(Context context);

        /**
         * Default empty title; only AppVersionTooLow overrides it.
         */
        public String getErrorTitle(Context context) {
            return "";
        }
    }

    /**
     * Fetch terms and conditions from server.
     */
    static AsyncTask fetchTermsConditions(boolean forProxies, final TermsConditionsCallback callback) {
        @SuppressWarnings("unchecked")
        ServiceCallTask task = new ServiceCallTask<>(new ResponseCallback<TermsConditions>() {
            @Override
            public void onResponse(TermsConditions terms) {
                // A null response or empty text counts as failure, so the callback receives terms
                // only when they have text to show. Every callback call is guarded, so a null
                // callback just drops the outcome.
                if (terms == null || StringChecks.isEmpty(terms.getText())) {
                    if (callback != null) {
                        callback.onFailed();
                    }
                } else {
                    if (callback != null) {
                        callback.onTermsLoaded(terms);
                    }
                }
            }

            @Override
            public void onError(ServiceError error) {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        });

        String[] paramSet = null;
        // When locale support is needed, the request switches service version and passes the
        // locale as its only parameter; otherwise no parameters are sent.
        if (LocaleUtil.needsLocaleService()) {
            task.setServiceVersion(ServiceCallTask.ServiceVersion.MyChart_2011_Service);
            paramSet = new String[]{LocaleUtil.getLocale()};
        }

        // Proxy accounts fetch the proxy disclaimer through the same path instead of the standard
        // terms.
        String command = forProxies ? "proxyDisclaimer" : "termsConditions";
        task.getObjectForAccount(command, paramSet, TermsConditions.class, "string", -1);
        return task;
    }

    /**
     * Accept terms and conditions on the server.
     */
    static AsyncTask acceptTermsConditions(final TermsAcceptCallback callback) {
        @SuppressWarnings("unchecked")
        ServiceCallTask task = new ServiceCallTask<>(new ResponseCallback<String>() {
            @Override
            public void onResponse(String result) {
                // Acceptance is recognised by the raw response text containing ">true<", meaning
                // an element whose content is true; any other text counts as failure.
                if (result.contains(">true<")) {
                    if (callback != null) {
                        callback.onSucceeded();
                    }
                } else {
                    if (callback != null) {
                        callback.onFailed();
                    }
                }
            }

            @Override
            public void onError(ServiceError error) {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        });

        task.getResourceDefault("acceptTermsConditions",-1);
        return task;
    }

    /**
     * Used by completeLogin and continueLoginFlow. Only a Success result counts as success; any
     * other status is passed to onError unchanged, and a failed call becomes PatientsLoadFailed.
     */
    public static AsyncTask fetchPatientAccesses(final PatientAccessCallback callback) {
        @SuppressWarnings("unchecked")
        ServiceCallTask task = new ServiceCallTask<>(new ResponseCallback<PreLoginFlow.LoginResult>() {
            @Override
            public void onResponse(final PreLoginFlow.LoginResult loginResult) {
                if (loginResult == LoginResult.Success) {
                    AppLogger.getInstance().log("getPatientAccesses OK!");
                    if (callback != null) {
                        callback.onSucceeded();
                    }
                } else {
                    AppLogger.getInstance().log("getPatientAccesses result " + loginResult.name());
                    if (callback != null) {
                        callback.onError(loginResult);
                    }
                }
            }

            @Override
            public void onError(ServiceError error) {
                AppLogger.getInstance().logError(error, "getPatientAccesses failed");
                if (callback != null) {
                    callback.onError(LoginResult.PatientsLoadFailed);
                }
            }
        });
        task.getPatientAccesses();
        return task;
    }

    static void fetchPushDetails(final PushLookupCallback callback) {
        String token = PushNotificationManager.getInstance().getToken();
        String forwardingAddress = PushNotificationManager.getInstance().getForwardingAddress();

        // Details are fetched only when a push token exists and the forwarding address is valid.
        boolean fetchDetails = !StringChecks.isEmpty(token) && PushNotificationHelper.isForwardingAddressValid(forwardingAddress);
        if (fetchDetails) {
            PushNotificationHelper.loadDetails(
                    token,
                    new PushNotificationHelper.PushDetailsCallback() {
                        @Override
                        public void onResult(PushNotificationDetails details) {
                            AppLogger.getInstance().log("getPushNotificationDetails OK!");
                            // Null details give an empty device ID, and then the stored ID is
                            // kept; save runs in both cases.
                            String deviceID = details == null ? "" : details.getDeviceId();
                            if (!StringChecks.isEmpty(deviceID)) {
                                PushNotificationManager.getInstance().setDeviceId(deviceID);
                            }
                            PushNotificationManager.getInstance().save();
                            if (callback != null) {
                                callback.onDetailsLoaded(deviceID);
                            }
                        }
                    }
            );
        } else {
            // Without a lookup, a device ID is initialised only if none exists yet, and the
            // callback always receives "".
            if (StringChecks.isEmpty(PushNotificationManager.getInstance().getDeviceId())) {
                PushNotificationManager.getInstance().initializeDeviceId();
            }
            if (callback != null) {
                callback.onDetailsLoaded("");
            }
        }
    }

    /**
     * Checks credentials against the authenticate service on its own, without touching login
     * state. The service's status drives the callback: Success calls onSucceeded, and any other
     * status is passed to onError. A failed call or a body that cannot be built reports
     * LoginServerError.
     */
    public static AsyncTask authenticate(String username, String password, final LoginResultCallback callback) {
        @SuppressWarnings("unchecked")
        ServiceCallTask task = new ServiceCallTask<>(new ResponseCallback<String>() {
            @Override
            public void onResponse(String responseXml) {
                AuthenticateResponse webResponse = JsonUtil.parseElement(responseXml, "AuthenticateResponse", AuthenticateResponse.class);
                if (webResponse.getStatus() == LoginResult.Success) {
                    if (callback != null) {
                        callback.onSucceeded();
                    }
                } else {
                    if (callback != null) {
                        callback.onError(webResponse.getStatus());
                    }
                }
            }

            @Override
            public void onError(ServiceError error) {
                if (callback != null) {
                    callback.onError(LoginResult.LoginServerError);
                }
            }
        });

        // Sends the configured server's website name, or null when no server is configured.
        String organizationID = null;
        if(AppConfig.getWebServer() != null){
            organizationID = AppConfig.getWebServer().getWebsiteName();
        }

        AuthenticateRequest webRequest = new AuthenticateRequestImpl(username, password, organizationID);
        try {
            task.postDefault("authenticate", webRequest.buildBody(ServiceCallTask.ServiceVersion.MyChart_2010_Service));
        } catch (IOException e) {
            // This error fires synchronously, before the task is returned to the caller.
            if (callback != null) {
                callback.onError(LoginResult.LoginServerError);
            }
        }
        return task;
    }

    /**
     * Persists the server's colour, brand name, website name and secondary-login flag. It then
     * saves the server itself and pushes it into ContextProvider and ServerSettingsStore.
     * completeLogin calls it before updateContextUser.
     */
    private static void saveServerSettings(Context context, WebServer webServer) {
        AppConfig.saveSetting("keep_defaultcolor", webServer.getDefaultColor());
        AppConfig.saveSetting("keep_mychartbrandname", webServer.getMyChartBrandName());
        AppConfig.saveSetting("keep_websitename", webServer.getWebsiteName());
        AppConfig.saveSetting("keep_secondarylogindisabled", Boolean.valueOf(webServer.isSecondaryLoginDisabled()));
        AppConfig.saveWebServer(context, webServer);
        ContextProvider.get().updateOrganization(webServer);
        ServerSettingsStore.setThemeColor(webServer.getThemeColor());
    }

    /**
     * Updates the current context organization and user information.
     *
     * @param webServer           server information
     * @param authenticateResponse user authentication response
     */
    private static void updateContextUser(IPEOrganization webServer, IPEUser authenticateResponse) {
        // A null server changes nothing; a null response updates only the organization, leaving
        // the user untouched.
        if (webServer == null) {
            return;
        }

        ContextProvider.get().updateOrganization(webServer);

        if (authenticateResponse == null) {
            return;
        }

        // The authenticated response is passed as the only user for the organization.
        List<IPEUser> users = new ArrayList<>();
        users.add(authenticateResponse);
        ContextProvider.get().updateUser(webServer, users);

        IMyChartNowComponentAPI api = ComponentAPIProvider.getComponentAPIProvider()
                .get(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        // When the component is registered, it is told the patient context changed, and its shown
        // flag is cleared for the new patient.
        if (api != null) {
            api.onPatientContextChanged();
            api.setMyChartNowHasShownForCurrPatient(false);
        }
    }

    /**
     * Sends the affiliate website name to the server without waiting for a reply. Both callbacks
     * ignore the outcome, and any exception while building or posting is swallowed, so login never
     * waits on or fails because of it.
     */
    public static void setAffiliateBranding() {
        ServiceCallTask task = new ServiceCallTask<>(new ResponseCallback<String>() {
            @Override
            public void onResponse(String data) {

            }

            @Override
            public void onError(ServiceError error) {

            }
        });
        try {
            SoapRequest request = new SoapRequest(ServiceCallTask.ServiceVersion.MyChart_2019_Service);
            request.startDocument();
            request.startElement("SetAffiliateBrandingWebsiteRequest");
            request.addElement("WebsiteName", AppConfig.getAffiliateWebsiteName());
            request.endElement("SetAffiliateBrandingWebsiteRequest");
            request.endDocument();

            task.setServiceVersion(ServiceCallTask.ServiceVersion.MyChart_2019_Service);
            task.postDefault("setaffiliatebranding", request.toString());

        } catch (Exception e) {

        }

    }

    //region Callbacks
    public interface LoginResultCallback {
        void onSucceeded();

        void onError(LoginResult error);
    }

    /**
     * Outcome of fetchPatientAccesses; onError receives the server's LoginResult, or
     * PatientsLoadFailed.
     */
    public interface PatientAccessCallback {
        void onSucceeded();

        void onError(LoginResult errorType);
    }


    /**
     * Receives the device ID from the push lookup, or "" when none was found or no lookup ran.
     */
    public interface PushLookupCallback {
        void onDetailsLoaded(String deviceID);
    }

    /**
     * Callback interface for accepting terms and conditions results.
     */
    interface TermsAcceptCallback {
        void onSucceeded();

        void onFailed();
    }

    /**
     * Callback interface for terms and conditions load.
     */
    interface TermsConditionsCallback {
        void onTermsLoaded(TermsConditions terms);

        void onFailed();
    }

    /**
     * The flow launches its workflow screens through startActivityForResult, and reports its final
     * outcome by calling onActivityResult directly with the caller's request code. Hosts supply
     * either a fragment or an activity for context and prompts.
     */
    public interface LoginHost {
        public void startActivityForResult(Intent intent, int requestCode);

        public void onActivityResult(int requestCode, int resultCode, Intent data);

        @Deprecated
        default Context getContext() {
            // Uses the fragment's context when a fragment exists, otherwise the activity, which
            // may be null.
            return getFragment() != null ? getFragment().getContext() : getFragmentActivity();
        }

        public FragmentActivity getFragmentActivity();

        public Fragment getFragment();
    }

    /**
     * Internal link between createLoginTask and executeLogin; onLoginFailed may receive Success
     * for a secondary login whose stored result is PasswordExpired.
     */
    interface LoginAttemptCallback {
        void onLoginSucceeded();

        void onLoginFailed(PreLoginFlow.LoginResult loginResult);
    }

    /**
     * Retrieves the host Context from the given LoginHost.
     * @param loginHost The LoginHost
     * @return The host Context
     */
    private static Context getHostContext(LoginHost loginHost) {
        // Prefers the fragment's context, then the activity, and falls back to getContext only
        // when both are null, so only a host overriding getContext can supply a context that way.
        if (loginHost.getFragment() != null) {
            return loginHost.getFragment().getContext();
        } else if (loginHost.getFragmentActivity() != null) {
            return loginHost.getFragmentActivity();
        } else {
            return loginHost.getContext();
        }
    }
}
