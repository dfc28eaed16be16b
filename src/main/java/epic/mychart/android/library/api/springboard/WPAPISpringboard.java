/*
 * Offers the springboard screen: access needs only full sign-in with no per-feature check, and the
 * intent opens SpringboardActivity directly.
 */
package epic.mychart.android.library.api.springboard;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.user.WPAPIUserManager;
import epic.mychart.android.library.springboard.SpringboardActivity;

public final class WPAPISpringboard {
    private WPAPISpringboard() {
    }

    public static WPAccessResult accessResultForSpringboard() {
        if (WPAPIUserManager.getAuthenticationStatus() != WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * The intent is built without any access check, so it does not depend on
     * accessResultForSpringboard having been called.
     */
    public static Intent makeSpringboardIntent(Context context) {
        return new Intent(context, SpringboardActivity.class);
    }
}
