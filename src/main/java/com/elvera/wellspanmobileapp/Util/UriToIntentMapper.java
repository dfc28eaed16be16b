/*
 * Maps an incoming deep-link Intent to a screen and starts it. dispatchIntent rejects a missing
 * URI, lowercases the scheme and host, and routes "app" links to mapAppLink by host. Web links are
 * routed to mapWebLink by path, but only for http or https on either of the two listed hosts. Both
 * mappers open the refill screen when the user is fully authenticated. Otherwise they open login
 * with a "refill" extra set to true, and any other target opens the main screen. URIs that match
 * neither route start nothing.
 */
package com.elvera.wellspanmobileapp.Util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.elvera.wellspanmobileapp.Helpers.IntentHelper;

import epic.mychart.android.library.api.user.WPAPIUserManager;

public class UriToIntentMapper {
    private Context mContext;
    private IntentHelper mIntents;

    public UriToIntentMapper(Context context, IntentHelper intents) {
        mContext = context;
        mIntents = intents;
    }

    public void dispatchIntent(Intent inputIntent) {
        Uri inputUri = inputIntent.getData();

        if(inputUri == null)
            throw new IllegalArgumentException("Uri cannot be null");

        String scheme = inputUri.getScheme().toLowerCase();
        String host = inputUri.getHost().toLowerCase();

        Intent outputIntent = null;
        if("app".equals(scheme)) {
            //it is probably an app link
            outputIntent = mapAppLink(inputUri);
        } else if(("http".equals(scheme) || "https".equals(scheme))
                && ("my.elvera.org".equals(host) || "mywellspan.org".equals(host))) {
            //It is probably an appless link
            outputIntent = mapWebLink(inputUri);
        }

        if(outputIntent != null)
            mContext.startActivity(outputIntent);
    }

    /**
     * Only the host is inspected; the path and query are ignored.
     */
    private Intent mapAppLink(Uri appLinkUri) {
        //assume we're mapping a host, not a path
        String host = appLinkUri.getHost().toLowerCase();

        if("refill".equals(host)) {
            Intent refillIntent;
            if(WPAPIUserManager.getAuthenticationStatus() == WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED) {
                refillIntent = mIntents.newRefillIntent(mContext);
            } else {
                refillIntent = mIntents.newLoginIntent(mContext);
                Bundle bundle = new Bundle();
                // The true "refill" flag lets login know the user was heading to the refill
                // screen.
                bundle.putBoolean("refill", true);
                refillIntent.putExtras(bundle);
            }
            return refillIntent;
        } else {
            return mIntents.newMainIntent(mContext);
        }
    }

    private Intent mapWebLink(Uri webLinkUri) {
        // The comparison is exact and case-sensitive, so "/Refill" or "/refill/" falls through to
        // the main screen.
        if("/refill".equals(webLinkUri.getPath())) {
            Intent refillIntent;
            if (WPAPIUserManager.getAuthenticationStatus() == WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED) {
                refillIntent = mIntents.newRefillIntent(mContext);
            } else {
                refillIntent = mIntents.newLoginIntent(mContext);
                Bundle bundle = new Bundle();
                bundle.putBoolean("refill", true);
                refillIntent.putExtras(bundle);
            }

            return refillIntent;
        } else {
            return mIntents.newMainIntent(mContext);
        }
    }
}
