// Stand-in for Firebase Analytics (Google's analytics service, not served here): the calls the app
// makes, each event written to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics
{
    private static FirebaseAnalytics instance;

    public static final class Param
    {
        public static final String CONTENT_TYPE = "content_type";
        public static final String ITEM_NAME = "item_name";
    }

    public static final class Event
    {
        public static final String SELECT_CONTENT = "select_content";
    }

    /**
     * The context goes unused here, unlike Firebase, which reaches the app's Firebase setup
     * through it.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params)
    {
        Log.i("FirebaseAnalytics", "event " + name + " " + params);
    }
}
