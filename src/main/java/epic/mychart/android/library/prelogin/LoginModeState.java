/*
 * Keeps the sign-in mode in a process-wide static guarded by the class lock; setting null or
 * calling reset returns it to PASSWORD. The terms check reads AppConfig's state fresh on each
 * call.
 */
package epic.mychart.android.library.prelogin;

import epic.mychart.android.library.general.TermsDisclaimerState;
import epic.mychart.android.library.utilities.AppConfig;

/**
 * The sign-in mode of the sign-in under way (password unless a passcode or biometric sign-in set
 * it), and whether the terms must be shown after it.
 */
final class LoginModeState {
    private static LoginActivity.LoginMode sLoginMode = LoginActivity.LoginMode.PASSWORD;

    private LoginModeState() {
    }

    static synchronized void setLoginMode(LoginActivity.LoginMode mode) {
        sLoginMode = mode == null ? LoginActivity.LoginMode.PASSWORD : mode;
    }

    static synchronized LoginActivity.LoginMode getLoginMode() {
        return sLoginMode;
    }

    static synchronized void reset() {
        sLoginMode = LoginActivity.LoginMode.PASSWORD;
    }

    /**
     * The server asked to show new or updated terms, or the proxy disclaimer.
     */
    static boolean shouldShowTermsConditions() {
        TermsDisclaimerState state = AppConfig.getTermsDisclaimerState();
        // Any other state, null included, gives false.
        return state == TermsDisclaimerState.NEWTERMS || state == TermsDisclaimerState.UPDATEDTERMS
                || state == TermsDisclaimerState.PROXYDISCLAIMERONLY;
    }
}
