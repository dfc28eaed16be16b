/*
 * Sends links as VIEW intents with the BROWSABLE category, checks that the package manager
 * resolves each one to DeepLinkActivity, then builds that activity and reads the screen it
 * started. While signed out, the refill link opens LoginActivity with a refill flag; once
 * SignInTest.signIn has made a session, it opens RefillActivity. Other app or web links open
 * MainActivity. Each test begins with new servers and no session.
 */
package com.elvera.wellspanmobileapp;

import static com.elvera.wellspanmobileapp.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's links, sent to the app as the system would: the manifest routes them to the dispatcher. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkDispatchTest
{
    @Before
    public void setUp() throws Exception
    {
        start();
    }

    @After
    public void tearDown()
    {
        stop();
    }

    /** Returns the screen the link opened. */
    private static Intent send(String link)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(DeepLinkActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // Each call removes one recorded start from the application, so the loop body stays empty.
        // Draining them leaves only the start made by the dispatcher below.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
        {
        }
        DeepLinkActivity dispatcher = Robolectric.buildActivity(DeepLinkActivity.class, intent).setup().get();
        // The dispatcher must finish itself during setup rather than stay on screen.
        assertTrue(dispatcher.isFinishing());
        return shadowOf(dispatcher).getNextStartedActivity();
    }

    @Test
    public void refillLinkSignsInFirstOrOpensRefillsAndOtherLinksOpenHome()
    {
        Intent login = send("app://refill");
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("refill", false));
        assertEquals(MainActivity.class.getName(), send("app://news").getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), send("https://my.elvera.org/doctors").getComponent().getClassName());

        // Signing in changes the session state that picks the refill route, so the same refill
        // links now yield RefillActivity.
        SignInTest.signIn(SignInTest.signInScreen(), "morgan.lee", "Autumn#2024");
        assertEquals(RefillActivity.class.getName(), send("https://mywellspan.org/refill").getComponent().getClassName());
        assertEquals(RefillActivity.class.getName(), send("app://refill").getComponent().getClassName());
    }
}
