/*
 * Activity with no UI that passes its launching Intent to UriToIntentMapper and then closes at
 * once.
 */
package com.elvera.wellspanmobileapp;

import android.app.Activity;
import android.os.Bundle;

import com.elvera.wellspanmobileapp.Helpers.IntentHelper;
import com.elvera.wellspanmobileapp.Util.UriToIntentMapper;

/**
 * Receives the app's links (app://..., and the refill pages of its web sites) and opens the
 * screen each one maps to; it shows nothing itself.
 */
public class DeepLinkActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        new UriToIntentMapper(this, new IntentHelper()).dispatchIntent(getIntent());
        // Finishing right away keeps this activity off the back stack, so Back from the opened
        // screen does not land on it.
        finish();
    }
}
