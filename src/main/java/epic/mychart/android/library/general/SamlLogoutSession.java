/*
 * Keeps one static logout session for a SAML login. initialize() records the cookie strings that
 * the WebView CookieManager holds for the given URLs and the base URL, and it persists the
 * configured cookies per organization. logout() later writes those cookies back into the
 * CookieManager, then loads the server's logout page in a new, unshown WebView. It reports
 * completion through LogoutCallback, and it clears the instance when the page navigates to
 * default.asp with action=logout. The session cookie URL set, the fallback URL and the logout URL
 * are static and independent of the instance.
 */
package epic.mychart.android.library.general;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.KeyValueStore;
import epic.mychart.android.library.utilities.StringChecks;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles logging out of a session using Singleton Pattern
 */

public class SamlLogoutSession {

    /**
     * Replaced by every initialize() call and set to null once the logout navigation is seen.
     */
    private static SamlLogoutSession instance;
    /**
     * Static, so URLs added here survive initialize() and apply to every session.
     */
    private static Set<String> sessionCookieUrls = new HashSet<>();
    /**
     * Returned by getUrl() when no session instance exists.
     */
    private static String fallbackUrl;
    /**
     * Maps each cookie URL to the raw cookie string read from CookieManager; performLogout replays
     * these strings.
     */
    private Map<String, String> cookieValues = new HashMap<>();
    private static String logoutUrl = null;
    private String currentUrl;
    private WebView webView;
    private WeakReference<LogoutCallback> callback;
    private String baseUrl;
    /**
     * Set when a logout starts and never reset on this instance; a later initialize() creates a
     * fresh instance with it false.
     */
    private boolean loggingOut = false;


    private SamlLogoutSession(){
    }

    /**
     * Only the first call on an instance performs the logout. With no instance, or with a logout
     * already running, the callback fires at once so the caller is never left waiting.
     */
    public static void logout(final Context context, final LogoutCallback callback, final boolean samlSessionExpired) {
        if (instance != null && !instance.loggingOut){
            instance.loggingOut = true;
            instance.performLogout(context, callback, samlSessionExpired);
        } else {
            if (callback != null) {
                callback.onComplete();
            }
        }
    }

    public static boolean isSessionCookie(String url) {
        return sessionCookieUrls.contains(url);
    }

    private String getCurrentUrl(){
        return this.currentUrl;
    }

    private void setCurrentUrl(String url){
        this.currentUrl = url;
    }

    public static String getUrl() {
        if (instance == null) return fallbackUrl;
        return instance.getCurrentUrl();
    }

    /**
     * Also overwrites the current URL of a live instance, so getUrl() returns this value either
     * way.
     */
    public static void setFallbackUrl(String url) {
        fallbackUrl = url;
        if (instance == null) {
            return;
        }
        instance.setCurrentUrl(url);
    }

    public static void addSessionCookie(String url) {
        sessionCookieUrls.add(url);
    }

    public static void removeSessionCookie(String url) { sessionCookieUrls.remove(url); }

    /**
     * The session cookie URL entry is stored even when its value is null, so it counts toward the
     * size here.
     */
    public static boolean hasSession(){
        return instance != null
                && !StringUtils.isNullOrWhiteSpace(instance.baseUrl)
                && instance.cookieValues.size() > 0;
    }

    /**
     * The cookie URLs are passed to CookieManager.getCookie; a URL with no cookies is skipped.
     */
    public static void initialize(List<String> cookieUrls, String sessionCookieUrl, String baseUrl, WebServer server) {
        // Creates a new instance, which drops the previous instance's cookies and its loggingOut
        // flag.
        SamlLogoutSession samlLogoutSession = instance = new SamlLogoutSession();
        CookieManager cookieManager = CookieManager.getInstance();
        samlLogoutSession.cookieValues.clear();
        // The persisted set is removed first, so persistCookies only merges values read during
        // this call.
        KeyValueStore.remove(server.getIdentifier() + "PERSISTEDCOOKIESKEY");
        for (String key : cookieUrls) {
            String value = cookieManager.getCookie(key);
            if (value == null) continue;
            samlLogoutSession.cookieValues.put(key, value);
            persistCookies(server, key, value);
        }
        // This entry is stored even when null. performLogout skips null values.
        String sessionCookieValue = cookieManager.getCookie(sessionCookieUrl);
        samlLogoutSession.cookieValues.put(sessionCookieUrl, sessionCookieValue);
        samlLogoutSession.baseUrl = baseUrl;
    }

    /**
     * Merges the filtered cookies for one URL into the organization's stored set. The set is
     * written only when the filter returns at least one cookie.
     */
    private static  void persistCookies(IPEOrganization organization, String url, String cookieString) {
        ArrayList<String> persistValues = filterCookiesToPersist(organization, url, cookieString);
        if(persistValues != null && persistValues.size() > 0) {
            // Added to what the session's earlier URLs persisted, not in place of it
            Set<String> persisted = KeyValueStore.getStringSet(organization.getIdentifier() + "PERSISTEDCOOKIESKEY");
            if (persisted != null) {
                persistValues.addAll(persisted);
            }
            KeyValueStore.putStringSet(organization.getIdentifier() + "PERSISTEDCOOKIESKEY", new HashSet<>(persistValues));
        }
    }

    /**
     * The callback is held weakly, so it is skipped if its listener has been collected.
     */
    private void notifyCallback() {
        if (callback != null){
            LogoutCallback listener = callback.get();
            if (listener != null){
                listener.onComplete();
            }
        }
    }

    public static void setLogoutUrl(String path) {
        logoutUrl = path.substring(0, path.indexOf("/authentication/saml/login")) + "/Authentication/Saml/Logout";
    }

    public static String getLogoutUrl() {
        return logoutUrl;
    }

    private void performLogout(Context context, final LogoutCallback callback, final boolean samlSessionExpired) {
        final LogoutCallback logoutCallback = callback;

        if (logoutCallback != null){
            this.callback = new WeakReference<>(logoutCallback);
        }

        // Without a base URL there is no page to load, so completion is reported straight away.
        if (StringUtils.isNullOrWhiteSpace(baseUrl)){
            notifyCallback();
            return;
        }

        CookieManager cookieManager = CookieManager.getInstance();
        // Each stored string is split on ";" and set piece by piece. For example, "a=1; b=2"
        // becomes setCookie(url, "a=1") and setCookie(url, " b=2").
        Set<String> cookiesToApply = cookieValues.keySet();
        for (String key : cookiesToApply) {
            String cookieString = this.cookieValues.get(key);
            // The session URL may have had no cookies when the session was stored
            if (cookieString == null) continue;
            String[] cookieValues = cookieString.split(";");
            for (String value : cookieValues) {
                cookieManager.setCookie(key, value);
            }
        }

        // The WebView is held in a field for as long as the instance lives.
        webView = new WebView(context);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (isLogoutUri(uri)) {
                    if (logoutCallback != null){
                        logoutCallback.onComplete();
                    }
                    instance = null;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }

            // Matches case-insensitively on both the last path segment and the action parameter.
            // For example, ".../Default.ASP?action=LOGOUT" matches and ".../default.asp" alone
            // does not.
            private boolean isLogoutUri(Uri uri) {
                String tail = uri.getLastPathSegment();

                if (StringChecks.isNullOrEmpty(tail)) {
                    return false;
                }

                String action = uri.getQueryParameter("action");

                return tail.equalsIgnoreCase("default.asp")
                    && "logout".equalsIgnoreCase(action);
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

        String logoutUrl = baseUrl;

        // An expired SAML session uses baseUrl + "/Home/Logout"; otherwise the SAML logout path is
        // used.
        if (samlSessionExpired) {
            logoutUrl += "/Home/Logout";
        } else {
            logoutUrl += "/Authentication/SAML/Logout";

        }

        webView.loadUrl(logoutUrl);
    }

    /**
     * Filter the cookies array based on the organization's settings for cookies to persist
     * @param organization - the server to be used for filtering
     */
    public static ArrayList<String> filterCookiesToPersist(IPEOrganization organization, String currentUrl, String cookies) {
        // Returns null when no domain is configured, when the URL host differs exactly from that
        // domain, or when no cookie names are configured.
        String domainToUse = organization.getSamlLoginDomainToUseForCookiesToPersist();
        if (StringChecks.isNullOrEmpty(domainToUse)) return null;

        String currentUrlDomain = URI.create(currentUrl).getHost();
        if (!StringChecks.areEqual(currentUrlDomain, domainToUse)) return null;
        // Empty or null cookies to persist
        List<String> cookiesToPersist = organization.getSamlLoginCookiesToPersist();
        if (cookiesToPersist == null || cookiesToPersist.isEmpty()) return null;

        ArrayList<String> persistedCookies = new ArrayList<>();
        // Each cookie is kept whole when its name, the text before "=" trimmed, is in the
        // configured list. For example, "a=1; b=2" with the list [b] gives ["b=2"].
        for (String cookie : cookies.split(";")) {
            String key = cookie.split("=")[0].trim();
            if (cookiesToPersist.contains(key)) {
                persistedCookies.add(cookie.trim());
            }
        }
        return persistedCookies;
    }

    public static void clearLogoutUrl() {
        logoutUrl = null;
    }

    public interface LogoutCallback {
        void onComplete();
    }
}
