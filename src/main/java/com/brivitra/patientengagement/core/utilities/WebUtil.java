/*
 * Decides from a URL's host, compared case-insensitively against one or many allowed hosts,
 * whether the link leaves them; launchBrowser starts an ACTION_VIEW intent.
 */
package com.brivitra.patientengagement.core.utilities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.List;
import java.util.Locale;

/**
 * Web links: opening one in the browser, and whether a link leaves the allowed hosts (and so is
 * the browser's to handle rather than the in-app web view's).
 */
public class WebUtil {

    public static void launchBrowser(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * True when the URL's host is neither the allowed host nor one of its subdomains.
     */
    public static boolean applicationShouldHandleUrlWithAllowedHost(String url, String allowedHost) {
        String host = Uri.parse(url).getHost();
        if (host == null || allowedHost == null) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        String allowed = allowedHost.trim().toLowerCase(Locale.US);
        // The leading dot keeps lookalike hosts out: with allowed host a.b, both a.b and x.a.b
        // match, but xa.b does not. A URL without a host, or a null allowed host, returns false.
        return !host.equals(allowed) && !host.endsWith("." + allowed);
    }

    public static boolean applicationShouldHandleUrlWithAllowedHosts(String url, List<String> allowedHosts) {
        for (String allowedHost : allowedHosts) {
            if (!applicationShouldHandleUrlWithAllowedHost(url, allowedHost)) {
                return false;
            }
        }
        // True only when no allowed host matches, so an empty list gives true.
        return true;
    }
}
