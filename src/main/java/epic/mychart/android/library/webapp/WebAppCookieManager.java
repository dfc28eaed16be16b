/*
 * Does nothing when no web app URL is given. Otherwise it asks the WebView CookieManager to write
 * the cookies it holds in memory to storage. The URL only decides whether that call happens.
 */
package epic.mychart.android.library.webapp;

import android.content.Context;
import android.webkit.CookieManager;

/**
 * Keeps web-page cookies (those of the organization's web site) written to storage, so web pages
 * opened after sign-in see them.
 */
public final class WebAppCookieManager {
    private WebAppCookieManager() {
    }

    public static void syncCookies(Context context, String webAppUrl) {
        if (webAppUrl == null || webAppUrl.isEmpty()) {
            return;
        }
        CookieManager.getInstance().flush();
    }
}
