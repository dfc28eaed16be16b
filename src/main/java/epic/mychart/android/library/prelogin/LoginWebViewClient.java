package epic.mychart.android.library.prelogin;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.SamlLogoutSession;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.utilities.CookieHelper;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.IntentBuilder;
import epic.mychart.android.library.utilities.KeyValueStore;
import epic.mychart.android.library.utilities.UrlBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Serves one login page. The index is that page's position, used to ignore load errors from pages
 * other than the current one.
 */
class LoginWebViewClient extends WebViewClient {

    /**
     * Hosts for which an http(s) link is offered to the external browser. When the list is empty,
     * the host of lastUri is used instead.
     */
    private final ArrayList<String> allowedHosts = new ArrayList<>(1);
    /**
     * Scheme, host and path of each page visited during a SAML flow, kept so their cookies can be
     * cleared when the flow ends.
     */
    private final List<String> samlCookieUrls = new ArrayList<>(1);

    private final WebServer server;
    private final LoginItemHelper.ViewHolder binding;
    private final int index;
    private final LoginActivity activity;

    /**
     * Lowercased URI of the start page. It is set once on the first page started and replaced only
     * when the web view has no back history.
     */
    private Uri lastUri;
    private boolean redirectPending;
    /**
     * True from the SAML login endpoint until a logout URL or finishSamlLogin.
     */
    private boolean samlFlowActive;

    LoginWebViewClient(LoginActivity activity, LoginItemHelper.ViewHolder binding,
                       WebServer server, int index) {
        this.binding = binding;
        this.activity = activity;
        this.server = server;
        this.index = index;
        Collection<? extends String> allowedHosts = server.getAllowedHostsList();
        // Make sure not null or empty
        if (allowedHosts != null && allowedHosts.size() > 0) {
            this.allowedHosts.addAll(allowedHosts);
        }
        this.samlFlowActive = false;
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
        // The start page drops its history so Back leaves the web view instead of returning to
        // earlier pages.
        boolean isStartURL = isStartUri(url.toLowerCase(Locale.US), view);

        if (isStartURL) {
            view.clearHistory();
        }

        activity.updateBackNavigation(view, !isStartURL);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        binding.loadingIndicator.setVisibility(View.GONE);

        activity.updateBackNavigation(view, !isStartUri(url.toLowerCase(Locale.US), view));

        // Clear the history after a pending redirect or when the login page itself has loaded
        if (redirectPending || url.equals(server.getLoginUrl(activity))) {
            redirectPending = false;
            view.clearHistory();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        // Without overwrite, lastUri keeps the first page started.
        updateLastUri(url, false);
        binding.loadingIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Only an error loading the page itself shows the dialog; a failed image or script on a
        // loaded page does not. showLoadFailedDialog keeps it to one at a time.
        if (request.isForMainFrame()) {
            showLoadFailedDialog(view, request.getUrl().toString());
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        // Only an HTTP error on the server URL itself shows the dialog. HTTP errors on other
        // resources are ignored.
        if (request.getUrl().toString().equals(server.getDecodedServerUrl())) {
            showLoadFailedDialog(view, request.getUrl().toString());
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Scheme, host and path are matched in lowercase. The original url is still used where
        // query values must keep their case, such as token, username and message.
        String lowerUrl = url.toLowerCase(Locale.US);
        Uri uri = Uri.parse(lowerUrl);
        if (uri == null) {
            return false;
        }

        String protocol = uri.getScheme();
        if (protocol == null) {
            return false;
        }

        final String host = uri.getAuthority();
        boolean wantsToRedirectToExternalUrl = (protocol.equals("http") || protocol.equals("https"));

        // URLs without an authority are handed to the device only for mailto, tel and sms. Every
        // other such URL loads in the web view.
        if (host == null) {
            // Make an exception for these three protocols where a host isn't expected
             if (protocol.equals("mailto") || protocol.equals("tel") || protocol.equals("sms")) {
                 Intent intent = IntentBuilder.buildIntent(uri, null);
                 CurrencyFormatter.launchIntent(activity, intent, "UNKNOWN", false, 0, CustomFeature.FeatureType.UNKNOWN);
                 return true;
             }
            else {
                return false;
            }
        } else if (protocol.equals("epicmychart")) {
            /*
                epicmychart://openlogin
                Animates the web view out and the login view in, so that it looks like a new page was opened.
             */
            if (host.equals("openlogin")) {
                // add exiting animation to the original layout
                Animation aOriginalTransition = AnimationUtils.loadAnimation(binding.webView.getContext(),
                        R.anim.wp_pseudo_opening_activity);
                aOriginalTransition.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // hide the original layout
                        binding.webView.setVisibility(View.GONE);
                    }
                });
                binding.webView.startAnimation(aOriginalTransition);

                // Add animation to the new layout
                Animation aNewTransition = AnimationUtils.loadAnimation(binding.webView.getContext(),
                        R.anim.wp_pseudo_opened_activity);
                aNewTransition.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                                            // show the new layout when its animation starts
                        binding.loginView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                                            // set the transitional layout to be done animating
                        binding.webView.setTag(LoginItemHelper.AnimationState.DONE);
                    }
                });

                // start the new animation halfway through the original animation
                aNewTransition.setStartOffset(aOriginalTransition.getDuration() / 2);
                // set the transitional layout to begin the transition
                binding.webView.setTag(LoginItemHelper.AnimationState.BECOMING_INVISIBLE);
                // show the new layout
                binding.loginView.setAnimation(aNewTransition);

                activity.updateBackNavigation(view, true);
                return true;
            }
            else if (host.equals("biologin")) {
                binding.getLoginHandler().startBiometricLogin(binding, server);
                return true;
            }
            /*
                epicmychart://googleplay
                Opens the app named by the last path segment
            */
            else if (host.equals("googleplay")) {
                List<String> pathSegments = uri.getPathSegments();
                int size = pathSegments.size();
                String packageName = "";
                String marketName = "";
                if (size > 0) {
                    packageName = pathSegments.get(size - 1);
                    if (size > 1) {
                        marketName = pathSegments.get(size - 2);
                    }
                }

                Intent marketIntent = CurrencyFormatter.buildAppIntent(activity, packageName, "");

                CurrencyFormatter.launchIntent(activity, marketIntent, marketName, false, -1, CustomFeature.FeatureType.APP);
                return true;
            }
        } else {
            // The server asks for the SAML login to be launched in the external browser
            if (lowerUrl.contains("launchsamlexternal=true")) {
                // save this URL for later usage in order to logout from the user account
                // add the organization and scheme to the saml url
                url = buildSamlLoginUrl(url);
                WebUtil.launchBrowser(activity, url);
                SamlLogoutSession.setLogoutUrl(lowerUrl);
                return true;
            } else if (lowerUrl.contains("/authentication/saml/login")) {
                // Cookies are reset before the flow starts. Returning false lets the web view load
                // the endpoint.
                clearSamlCookies();
                // when going to /saml/login endpoint, indicates a saml flow is started
                // only set to false when hitting the end of the flow
                samlFlowActive = true;
                SamlLogoutSession.addSessionCookie(uri.getScheme() + "://" + uri.getHost());
                return false;
            } else if (isLogoutUrl(lowerUrl)) {
                samlFlowActive = false;
                SamlLogoutSession.logout(activity, null, false);
                return false;
            } else if (SamlLogoutSession.isSessionCookie(uri.getScheme() + "://" + uri.getHost()) &&
                    lowerUrl.contains("/bye.asp")) {
                // Logged out, but still a session cookie set
                SamlLogoutSession.removeSessionCookie(uri.getScheme() + "://" + uri.getHost());
                activity.showAlert(activity.getString(R.string.wp_generic_logout_popup_message), "", false);
                // Change browser to regular login page instead
                view.loadUrl(server.getLoginUrl(activity));
                return true;
            } else if (lowerUrl.contains("/authentication/saml/showmobileloginpage")) {
                // Username is registered with a permissive value sanitizer. Token is read as an
                // unregistered parameter.
                UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();

                sanitizer.registerParameter("username", UrlQuerySanitizer.getAllButNulLegal());

                sanitizer.setAllowUnregisteredParamaters(true);
                sanitizer.parseUrl(url);

                String sToken = sanitizer.getValue("token");
                String sUserName = sanitizer.getValue("username");
                // Login starts only when both username and token are non-blank. The return value
                // is true only in that case; otherwise the page loads normally. SAML cookies are
                // cleared either way.
                if (!(StringUtils.isNullOrWhiteSpace(sUserName)|| StringUtils.isNullOrWhiteSpace(sToken))) {
                    activity.loginWithSamlToken(server, sUserName, sToken, false);

                    // Save the urls used for this saml transaction, they are used to log out later
                    SamlLogoutSession.initialize(samlCookieUrls, uri.getScheme() + "://" + uri.getHost(), lowerUrl.substring(0, lowerUrl.indexOf("/authentication/saml/showmobileloginpage")), server);
                    finishSamlLogin(view, "");
                }
                // Remove cookies set during the saml flow
                for (String cookieUrl : samlCookieUrls) {
                    CookieHelper.clearCookies(cookieUrl, true);
                }
                samlCookieUrls.clear();
                return !(StringUtils.isNullOrWhiteSpace(sUserName)|| StringUtils.isNullOrWhiteSpace(sToken));
            }
            // Check for error here (if we get to this path with an error message, the saml flow failed)
            else if(samlFlowActive){
                String alertTitle = "";
                String alertMessage = extractErrorMessage(url, lowerUrl);
                // Check to see if saml login was completed
                String loggedInVal = "";
                // During an active flow, a non-blank error message on default.asp or
                // showmobileerrorpage ends the flow with an alert. A samlLoggedIn value means the
                // session exists and must be tracked for logout.
                if (!StringUtils.isNullOrWhiteSpace(alertMessage)) {
                    Uri parsed = Uri.parse(url);
                    loggedInVal = parsed.getQueryParameter("samlLoggedIn");
                    if (!StringUtils.isNullOrWhiteSpace(loggedInVal)) {
                        SamlLogoutSession.initialize(samlCookieUrls, uri.getScheme() + "://" + uri.getHost(), lowerUrl.substring(0, lowerUrl.indexOf(lowerUrl.contains("/default.asp") ? "/default.asp" : "/authentication/saml/showmobileerrorpage")), server);
                    }
                    activity.showAlert(alertMessage, alertTitle, false);
                    // Clean up and remove cookies
                    finishSamlLogin(view, loggedInVal);
                    return true;
                }

                // Non-HTTP urls are handed to the device
                if (!wantsToRedirectToExternalUrl) {
                    Intent intent = IntentBuilder.buildIntent(uri, null);
                    CurrencyFormatter.launchIntent(activity, intent, "UNKNOWN", false, 0, CustomFeature.FeatureType.UNKNOWN);
                    return true;
                }

                // while the saml flow is active, remember the path so its cookies can be removed
                samlCookieUrls.add(uri.getScheme() + "://" + uri.getHost() + uri.getPath());
                return false;
            }

            // For HTTP urls, check whether the URL should be offered to the browser
            if (wantsToRedirectToExternalUrl) {
                // Check the URL against the allowed hosts, or the last host if there are none
                boolean allowedHostsNotEmpty = !allowedHosts.isEmpty();
                boolean lastHostIsAllowed =
                        (!allowedHostsNotEmpty && lastUri != null &&
                                WebUtil.applicationShouldHandleUrlWithAllowedHost(lowerUrl,
                                        lastUri.getHost()));
                boolean domainIsAllowed = (allowedHostsNotEmpty &&
                        WebUtil.applicationShouldHandleUrlWithAllowedHosts(lowerUrl, allowedHosts));

                // URLs that pass neither check load in the web view. Passing no web view makes
                // isStartUri compare against lastUri instead of history.
                if (!domainIsAllowed && !lastHostIsAllowed) {
                    // We need to make sure that we know whether the webview can go back at the end of this method.
                    activity.updateBackNavigation(view, !isStartUri(lowerUrl, null));
                    return false;
                }

                // The URL is held as pending while the user chooses whether to open it in the
                // browser.
                activity.setPendingUrl(url);

                int navigateDialogTitle = R.string.wp_web_gotobrowser;
                int navigateDialogMessage = 0;
                int navigateDialogPositiveStringID = R.string.wp_web_yes;
                int navigateDialogNegativeStringID = R.string.wp_web_no;

                activity.showBrowserDialog(navigateDialogTitle,
                    navigateDialogMessage,
                    navigateDialogPositiveStringID,
                    navigateDialogNegativeStringID,
                    url,
                    activity.getResources().getString(R.string.app_name));

                return true;
            }
        }

        // Otherwise the device should try to handle the URL
        Intent intent = IntentBuilder.buildIntent(uri, null);
        CurrencyFormatter.launchIntent(activity, intent, "UNKNOWN", false, 0, CustomFeature.FeatureType.UNKNOWN);
        return true;
    }

    /**
     * Returns "" unless the URL is default.asp (msg) or showmobileerrorpage (message). A non-blank
     * status overrides the message.
     */
    private String extractErrorMessage(String url, String lowerUrl) {
        String alertMessage;
        String errorParam = getErrorParamName(lowerUrl);
        if (!StringUtils.isNullOrWhiteSpace(errorParam)) {
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();

            sanitizer.setAllowUnregisteredParamaters(true);
            sanitizer.registerParameter(errorParam, UrlQuerySanitizer.getSpaceLegal());
            sanitizer.parseUrl(url);

            String status = sanitizer.getValue("status");
            if (StringUtils.isNullOrWhiteSpace(status)) {
                alertMessage = sanitizer.getValue(errorParam);
            } else {
                SamlErrorStatus samlErrorStatus;
                try {
                    // The status name must match a constant exactly. Any other name maps to
                    // UNKNOWN_ERROR.
                    samlErrorStatus = SamlErrorStatus.valueOf(status);
                } catch (Exception e) {
                    samlErrorStatus = SamlErrorStatus.UNKNOWN_ERROR;
                }
                alertMessage = samlErrorStatus.getErrorMessageWithCode(activity);
            }
        } else {
            alertMessage = "";
        }
        return alertMessage;
    }

    private String getErrorParamName(String url) {
        String errorParam = null;
        if (url.contains("/default.asp")) {
            errorParam = "msg";
        } else if (url.contains("/authentication/saml/showmobileerrorpage?")) {
            errorParam = "message";
        }
        return errorParam;
    }

    private static boolean isLogoutUrl(String url) {
        // Lowercases again, so callers may pass any case.
        String urlLowerCase = url.toLowerCase();
        return (urlLowerCase.contains("/authentication/saml/logout") ||
                urlLowerCase.contains("/home/logout") ||
                urlLowerCase.contains("/logout.ashx"));
    }

    /**
     * Display a load failed alert with options to retry, go to the login view or switch organizations
     * @param view webview to hide when going to the login view
     * @param url url that failed to load
     */
    private void showLoadFailedDialog(final WebView view, final String url) {
        // Exit early for errors from webclients that are not the current webclient
        if (activity.getCurrentItemIndex() != index) {
            view.setVisibility(View.INVISIBLE);
            binding.loginView.setVisibility(View.VISIBLE);
            return;
        }

        // return early if there is currently an alert being shown
        if (activity.getSupportFragmentManager().findFragmentByTag("loadFailedErrorAlertFragmentTag") != null) {
            return;
        }

        final AlertUtil.AlertDialogFragment alert = AlertUtil.makeAlertFragment(activity,
                server, "", activity.getString(R.string.wp_extensibility_login_page_loadfailed, server.getMyChartBrandName()), false);

        DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alert.dismissAllowingStateLoss();
                binding.webView.loadUrl(server.getLoginUrl(activity));
            }
        };

        alert.addNeutralButton(activity.getString(R.string.wp_extensibility_login_page_loadfailed_retry), retryListener);

        Uri uri = Uri.parse(url);
        String usesSSO = uri.getQueryParameter("usesSSO");
        // SSO pages (usesSSO=1) get no "go to login" button.
        if (!"1".equals(usesSSO)) {
                alert.addPositiveButton(activity.getString(R.string.wp_extensibility_login_page_loadfailed_gotoLogin), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alert.dismissAllowingStateLoss();
                        view.setVisibility(View.INVISIBLE);
                        binding.loginView.setVisibility(View.VISIBLE);
                    }
                });
        }

        if (!MyChartManager.isBrandedApp() || (MyChartManager.isEpicSubmittedApp() && WebServer.getServerType() == WebServer.ServerType.CUSTOM_SERVER_PHONEBOOK)) {
            alert.addNegativeButton(activity.getString(R.string.wp_switch_organizations_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alert.dismissAllowingStateLoss();
                    activity.switchOrganizations();
                }
            });
        }

        FragmentManager fragMgr = activity.getSupportFragmentManager();
        FragmentTransaction fragTrans = fragMgr.beginTransaction();
        fragTrans.add(alert, "loadFailedErrorAlertFragmentTag");
        // State-loss commits let the alert be added after the activity saved its state, at the
        // risk of it not being restored.
        fragTrans.commitAllowingStateLoss();
    }


    /**
     * This is done when the SAML handshake is finished, either from error or completed successfully.
     * @param view The webview
     * @param loggedInVal The samlLoggedIn value, if any
     */
    private void finishSamlLogin(WebView view, String loggedInVal) {
        // Remove cookies set during the saml flow
        for (String url : samlCookieUrls) {
            CookieHelper.clearCookies(url, true);
        }
        samlCookieUrls.clear();
        samlFlowActive = false;
        // Go back to the start of the history so the saml pages are not brought up for back navigation
        view.goBackOrForward(-view.copyBackForwardList().getCurrentIndex());
        // If we know we are logged in, load the login page with the logged in value
        if (!StringUtils.isNullOrWhiteSpace(loggedInVal)) {
            view.loadUrl(UrlBuilder.addQueryParameter(server.getLoginUrl(activity), "samlloggedin", loggedInVal));
            SamlLogoutSession.setFallbackUrl(loggedInVal);
        }
        activity.updateBackNavigation(view, false);
    }



    /**
     * This examines the url and last url to return whether the url is the starting page.
     * @param uri The url to test if it is the start uri.
     * @param webview The webview that holds the navigation history. This is optional
     * @return Returns whether or not the uri is the start uri.
     */
    private boolean isStartUri(String uri, WebView webview) {
        // A webview that can't go back is on its start page
        boolean hasNoVisitedHistory = (webview != null && !webview.canGoBack());

        Uri parsedUri = Uri.parse(uri);
        boolean isStartUri = false;

        if (hasNoVisitedHistory) {
            // If it has no history this is the start page
            isStartUri = true;
            setLastUri(parsedUri, true);
        } else {
            // If there is history compare this to the stored url
            setLastUri(parsedUri, false);
            // setLastUri fills lastUri when it is empty, so it is non-null here.
            isStartUri = lastUri.equals(parsedUri);
        }

        return isStartUri;
    }

    private void updateLastUri(String uri, boolean overwrite) {
        if (overwrite || lastUri == null) {
            setLastUri(Uri.parse(uri.toLowerCase(Locale.US)), true);
        }
    }

    /**
     * If the lastUri variable is null, it will be set to the uri passed in. Otherwise it will be updated if the overwrite is true.
     * @param uri The uri to set to lastUri
     * @param overwrite Whether to replace an existing lastUri
     */
    private void setLastUri(Uri uri, boolean overwrite) {
        if (overwrite || lastUri == null) {
            lastUri = uri;
        }
    }

    // Clears all cookies, then restores the persisted ones for the saml login domain
    private void clearSamlCookies() {
        // Removes every cookie, not only SAML ones. Only cookies persisted under this organization
        // are restored, on the SAML cookie domain.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        String orgID = server.getOrganizationId();
        // Get the persisted cookies
        Set<String> samlCookies = KeyValueStore.getStringSet(orgID + "PERSISTEDCOOKIESKEY");
        if (samlCookies != null && samlCookies.size() > 0) {
            // Set cookies into webview
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            String domain = server.getSamlLoginDomainToUseForCookiesToPersist();
            for (String cookie : samlCookies) {
                cm.setCookie(domain, cookie);
            }
            cm.flush();
        }
    }

    public void setRedirectPending(boolean redirectPending) {
        this.redirectPending = redirectPending;
    }

    private String buildSamlLoginUrl(String url) {
        // Both values are encoded before being appended as orgid and scheme.
        String orgId = Uri.encode(server.getOrganizationId());
        String scheme = Uri.encode(activity.getResources().getString(R.string.Branding_Launch_Scheme));
        return UrlBuilder.addQueryParameter(
                UrlBuilder.addQueryParameter(url, "orgid", orgId), "scheme", scheme);
    }
}
