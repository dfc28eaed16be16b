/*
 * Builds a browser intent for the sign-up page of the server the app is branded for; nothing here
 * needs a signed-in user.
 */
package epic.mychart.android.library.api.prelogin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import epic.mychart.android.library.prelogin.WebServer;

/**
 * Pages the app offers before sign-in.
 */
public final class WPAPIPrelogin {
    private WPAPIPrelogin() {
    }

    /**
     * Opens the branded server's sign-up page in the browser.
     */
    public static Intent makeSignUpIntent(Context context) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(WebServer.createBrandedServer(context).getSignupUrl()));
    }
}
