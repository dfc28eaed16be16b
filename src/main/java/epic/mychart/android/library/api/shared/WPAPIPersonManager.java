/*
 * Exposes the signed-in user as a plain person, taken from the session's sign-in response in
 * AppConfig.
 */
package epic.mychart.android.library.api.shared;

import epic.mychart.android.library.utilities.AppConfig;

public final class WPAPIPersonManager {
    private WPAPIPersonManager() {
    }

    /**
     * The signed-in user (the session's sign-in response), or null when no one is signed in.
     */
    public static IWPPerson getCurrentPerson() {
        return AppConfig.getAuthenticateResponse();
    }
}
