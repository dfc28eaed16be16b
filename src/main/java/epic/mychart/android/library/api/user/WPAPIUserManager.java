/*
 * Reports whether the session is signed in and returns the signed-in user, both read from
 * AppConfig.
 */
package epic.mychart.android.library.api.user;

import epic.mychart.android.library.utilities.AppConfig;

public final class WPAPIUserManager {
    private WPAPIUserManager() {
    }

    /**
     * Only two states exist, so any session that AppConfig does not count as logged in reads as
     * not authenticated.
     */
    public enum AuthenticationStatus {
        NOT_AUTHENTICATED,
        FULLY_AUTHENTICATED
    }

    /**
     * Fully authenticated once the sign-in flow has finished (PreLoginFlow.clearSession marks the
     * session's user authorized).
     */
    public static AuthenticationStatus getAuthenticationStatus() {
        return AppConfig.isLoggedIn() ? AuthenticationStatus.FULLY_AUTHENTICATED : AuthenticationStatus.NOT_AUTHENTICATED;
    }

    public static IWPUser getUser() {
        return AppConfig.getAuthenticateResponse();
    }
}
