/*
 * Clears the web view's cookies for one URL by overwriting each one with an empty value that has
 * already expired. It can also force the change to storage.
 */
package epic.mychart.android.library.utilities;

import android.webkit.CookieManager;

public class CookieHelper {

    /**
     * Expires every web view cookie sent to the URL; with flush the store is written at once.
     */
    public static void clearCookies(String url, boolean flush) {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(url);
        // Null means the URL has no cookies, so there is nothing to expire or flush.
        if (cookies == null) {
            return;
        }
        // A cookie string such as "a=1; b=2" is split on ";" and cut before "=", which gives the
        // names "a" and "b".
        for (String cookie : cookies.split(";")) {
            String name = cookie.split("=")[0].trim();
            cookieManager.setCookie(url, name + "=; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
        }
        if (flush) {
            cookieManager.flush();
        }
    }
}
