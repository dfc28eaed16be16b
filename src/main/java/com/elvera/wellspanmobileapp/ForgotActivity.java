/*
 * Shows two recovery buttons, each opening a WebViewFragment for a URL taken from the branded
 * WebServer.
 */
package com.elvera.wellspanmobileapp;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import epic.mychart.android.library.prelogin.WebServer;

/**
 * Username and password recovery: opens the branded server's recovery pages in a web view. A
 * button whose page the server does not give is hidden.
 */
public class ForgotActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot);
        setTitle(R.string.forgot_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WebServer server = WebServer.createBrandedServer(this);
        // For example, an empty password recovery URL hides that button while the username button
        // still shows.
        setUpButton(R.id.forgot_username, server.getUsernameRecoveryUrl());
        setUpButton(R.id.forgot_password, server.getPasswordRecoveryUrl());
    }

    private void setUpButton(int id, final String url)
    {
        Button button = findViewById(id);
        // An empty URL hides the button, but the listener is still attached.
        button.setVisibility(url.isEmpty() ? View.GONE : View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Because replace runs without addToBackStack, Back leaves the activity instead of
                // returning to the buttons, and a second tap swaps the page in place.
                currentFragment = WebViewFragment.newInstance(url);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFragment).commit();
            }
        });
    }
}
