/*
 * Gives the host app a small sign-in API over PreLoginFlow. It covers password, biometric and
 * passcode sign-in, checks of whether the quick methods may be offered, and the translation of the
 * flow's result into WPLoginResult. Each sign-in wraps the listener in a LoginHost that forwards
 * every call but replaces the request code of each screen it starts. The static block runs on the
 * first use of this class, so the component APIs are registered before any sign-in starts. The
 * caller passes the result intent it receives to getLoginResult to learn the outcome.
 */
package epic.mychart.android.library.api.authentication;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.authentication.AuthenticationComponentAPI;
import com.brivitra.patientengagement.continuingcare.ContinuingCareComponentAPI;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.homepage.HomePageComponentAPI;
import com.brivitra.patientengagement.infectioncontrol.InfectionControlComponentAPI;

import epic.mychart.android.library.general.DeepLinkComponentAPI;
import epic.mychart.android.library.prelogin.BiometricAuth;
import epic.mychart.android.library.prelogin.PreLoginFlow;
import epic.mychart.android.library.prelogin.PreLoginFlow.LoginResult;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.SecondaryLoginPrefs;
import epic.mychart.android.library.utilities.StringChecks;

/**
 * Sign-in for the branded app, through PreLoginFlow. The result reaches the listener's
 * onActivityResult under the request code it passed.
 */
public final class WPAPIAuthentication {
    /**
     * Screens the flow opens on the way (terms, two-factor, password change) report under this
     * code, so the listener's request code carries only the flow's own result.
     */
    private static final int SUBFLOW_REQUEST_CODE = 0xE5E5;

    static {
        // The app enters the library here: the sign-in flow and the access checks find the
        // home-page, continuing-care, infection-control, deep-link and two-factor components through the provider.
        ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.HomePage, new HomePageComponentAPI());
        ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.InfectionControl, new InfectionControlComponentAPI());
        ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.ContinuingCare, new ContinuingCareComponentAPI());
        ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.DeepLinkManager, new DeepLinkComponentAPI());
        ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.Authentication, new AuthenticationComponentAPI());
    }

    private WPAPIAuthentication() {
    }

    /**
     * host() wraps this listener instead of handing it to the flow directly, so screens the flow
     * starts never use the listener's own request codes.
     */
    public interface IWPOnLoginListener extends PreLoginFlow.LoginHost {
        Context getContext();
    }

    public static void login(IWPOnLoginListener listener, String username, String password, int requestCode) {
        // requestCode goes to the flow unchanged. Only the screens the flow opens have their codes
        // replaced by host().
        PreLoginFlow.libraryLoginFromContext(host(listener), username, password, false, requestCode);
    }

    public static void loginWithBiometric(IWPOnLoginListener listener, int requestCode) {
        PreLoginFlow.libraryBiometricLogin(host(listener), requestCode);
    }

    public static void loginWithPasscode(IWPOnLoginListener listener, String passcode, int requestCode) {
        PreLoginFlow.libraryPasscodeLogin(host(listener), passcode, requestCode);
    }

    /**
     * The same guards PreLoginFlow applies before a biometric sign-in, plus a usable sensor.
     */
    public static boolean isBiometricEnabled(Context context) {
        // Reads the branded server from the context, not the organization currently signed in to.
        // Unlike AccountSettingsManager's check, it also needs a non-empty saved username for that
        // organization.
        WebServer server = WebServer.createBrandedServer(context);
        String orgId = server.getOrganizationId();
        return !server.isSecondaryLoginDisabled() && SecondaryLoginPrefs.isBiometricEnabled(orgId)
                && !StringChecks.isEmpty(SecondaryLoginPrefs.getUsername(orgId))
                && BiometricAuth.canUseBiometrics(context);
    }

    /**
     * The same guards PreLoginFlow applies before a passcode sign-in.
     */
    public static boolean isPasscodeEnabled(Context context) {
        WebServer server = WebServer.createBrandedServer(context);
        String orgId = server.getOrganizationId();
        // The biometric check minus the sensor: secondary login allowed, the passcode preference
        // on and a non-empty saved username.
        return !server.isSecondaryLoginDisabled() && SecondaryLoginPrefs.isPasscodeEnabled(orgId)
                && !StringChecks.isEmpty(SecondaryLoginPrefs.getUsername(orgId));
    }

    public static WPLoginResult getLoginResult(Intent data) {
        // Scans for the API value that wraps the flow's result. The first match in declaration
        // order wins, and a result with no match falls back to USER_CANCELED.
        LoginResult result = PreLoginFlow.getLoginResult(data);
        for (WPLoginResult value : WPLoginResult.values()) {
            if (value.result == result) {
                return value;
            }
        }
        return WPLoginResult.USER_CANCELED;
    }

    private static PreLoginFlow.LoginHost host(final IWPOnLoginListener listener) {
        return new PreLoginFlow.LoginHost() {
            @Override
            public void startActivityForResult(Intent intent, int requestCode) {
                // Ignores the code the flow asks for: a flow request with code 7 reaches the
                // listener as SUBFLOW_REQUEST_CODE.
                listener.startActivityForResult(intent, SUBFLOW_REQUEST_CODE);
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Passes results on with their request and result codes unchanged.
                listener.onActivityResult(requestCode, resultCode, data);
            }

            @Override
            public Context getContext() {
                // The remaining methods delegate to the listener as they are.
                return listener.getContext();
            }

            @Override
            public androidx.fragment.app.FragmentActivity getFragmentActivity() {
                return listener.getFragmentActivity();
            }

            @Override
            public androidx.fragment.app.Fragment getFragment() {
                return listener.getFragment();
            }
        };
    }

    /**
     * The flow's results under the api's names.
     */
    public enum WPLoginResult {
        SUCCESS(LoginResult.Success),
        FAILED(LoginResult.Failed),
        PASSWORD_EXPIRED(LoginResult.PasswordExpired),
        LOGIN_INACTIVE(LoginResult.LoginInactive),
        LOGIN_DELETED(LoginResult.LoginDeleted),
        LOGIN_EXPIRED(LoginResult.LoginExpired),
        UNAUTHORIZED_WEBSITE(LoginResult.UnauthorizedWebsite),
        NON_HOME_ACCESS(LoginResult.NonHomeAccess),
        REHOME_OR_MERGE_IN_PROGRESS(LoginResult.ReHomeOrMergeInProgress),
        REMOTELY_AUTHORIZED(LoginResult.RemotelyAuthorized),
        REMOTE_AUTHORIZATION_FAILED(LoginResult.RemoteAuthorizationFailed),
        REMOTE_PROXY_LOGIN(LoginResult.RemoteProxyLogin),
        REMOTE_PROXY_SELF_LOGIN(LoginResult.RemoteProxySelfLogin),
        POINTER_MISMATCH(LoginResult.PointerMisMatch),
        PROXY_ONLY(LoginResult.ProxyOnly),
        MAX_ATTEMPTS_EXCEEDED(LoginResult.MaxAttemptsExceeded),
        REDIRECT_TO_HOME(LoginResult.RedirectToHome),
        LOGIN_SERVER_ERROR(LoginResult.LoginServerError),
        APP_VERSION_TOO_LOW(LoginResult.AppVersionTooLow),
        SECONDARY_LOGIN_UNKNOWN_ERROR(LoginResult.SecondaryLoginUnknownError),
        SECONDARY_LOGIN_INVALID_AUTH_TOKEN(LoginResult.SecondaryLoginInvalidAuthToken),
        SECONDARY_LOGIN_PASSWORD_CHANGE(LoginResult.SecondaryLoginPasswordChanged),
        SECONDARY_LOGIN_DEVICE_INACTIVE(LoginResult.SecondaryLoginDeviceInActive),
        SECONDARY_LOGIN_DEVICE_NOT_FOUND(LoginResult.SecondaryLoginDeviceNotFound),
        SERVER_OVERLOAD(LoginResult.ServerOverload),
        NO_PATIENT_ACCESS(LoginResult.NoPatientAccess),
        READ_ONLY_SERVER(LoginResult.ReadOnlyServer),
        SECURITY_EXCEPTION(LoginResult.SecurityException),
        USER_CANCELED(LoginResult.UserCanceled),
        PATIENTS_LOAD_FAILED(LoginResult.PatientsLoadFailed),
        TERMS_CONDITIONS_DECLINED(LoginResult.TermsConditionsDeclined),
        TERMS_CONDITIONS_LOAD_FAILED(LoginResult.TermsConditionsLoadFailed),
        LIBRARY_EXPIRED(LoginResult.LibraryExpired),
        SECONDARY_LOGIN_INCORRECT_PASSCODE(LoginResult.SecondaryLoginIncorrectPasscode),
        SECONDARY_LOGIN_PASSCODE_NOT_SET(LoginResult.SecondaryLoginIncorrectPasscodeDisabled),
        SECONDARY_LOGIN_BIOMETRIC_NOT_AVAILABLE(LoginResult.SecondaryLoginIncorrectBiometricDisabled),
        SECONDARY_LOGIN_INCORRECT_BIOMETRIC(LoginResult.SecondaryLoginIncorrectBiometric),
        SECONDARY_LOGIN_PASSWORD_EXPIRED(LoginResult.SecondaryLoginPasswordExpired),
        MAX_ATTEMPTS_EXCEEDED_CAN_RESET_PASSWORD(LoginResult.MaxAttemptsExceededCanResetPassword),
        MAX_ATTEMPTS_EXCEEDED_CANNOT_RESET_PASSWORD(LoginResult.MaxAttemptsExceededCannotResetPassword),
        INCORRECT_PASSWORD_CANNOT_RESET_PASSWORD(LoginResult.IncorrectPasswordCannotResetPassword);

        /**
         * The flow result each value stands for. The API names differ from it in places: for
         * example, SECONDARY_LOGIN_PASSCODE_NOT_SET wraps SecondaryLoginIncorrectPasscodeDisabled.
         */
        private final LoginResult result;

        WPLoginResult(LoginResult result) {
            this.result = result;
        }

        /**
         * Asks the wrapped flow result for its text, so the API and the flow show the same
         * message.
         */
        public String getErrorMessage(Context context) {
            return result.getErrorMessage(context);
        }
    }
}
