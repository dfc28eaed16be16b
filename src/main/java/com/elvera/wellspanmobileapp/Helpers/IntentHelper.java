/*
 * Builds the Intents that open the main, refill and login screens. Each method targets one
 * activity and adds FLAG_ACTIVITY_CLEAR_TOP, so if that activity is already in the task, the
 * activities above it are finished rather than a second copy being stacked.
 */
package com.elvera.wellspanmobileapp.Helpers;

import android.content.Context;
import android.content.Intent;

import com.elvera.wellspanmobileapp.LoginActivity;
import com.elvera.wellspanmobileapp.MainActivity;
import com.elvera.wellspanmobileapp.RefillActivity;

public class IntentHelper {

    public Intent newMainIntent(Context context) {
        Intent i = new Intent(context, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    public Intent newRefillIntent(Context context) {
        Intent i = new Intent(context, RefillActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    public Intent newLoginIntent(Context context) {
        Intent i = new Intent(context, LoginActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }
}
