/*
 * Provides the static harness the screen tests share. start opens the data-service and portal
 * servers, resets the portal, clears the session and makes paused AsyncTask work run inline.
 * launch, next, click and type then drive activities through Robolectric and drain the main
 * looper, so assertions see settled UI. The server fields are static, so start must run before any
 * other helper, and stop runs after each test.
 */
package com.elvera.wellspanmobileapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import epic.mychart.android.library.utilities.AppConfig;
import stubs.dataservice.DataServiceServer;
import stubs.portal.PortalServer;

/** The app's host for the tests: fresh stand-ins, no session, and activities started as the system would. */
final class AppRun
{
    static DataServiceServer data;
    static PortalServer portal;

    static void start() throws Exception
    {
        data = DataServiceServer.start();
        portal = PortalServer.start();
        portal.reset();
        AppConfig.clearSession();
        // Running AsyncTask work directly on the submitting thread means background loads finish
        // before the next idle, so tests never wait for them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void stop()
    {
        data.stop();
    }

    static MainActivity launch()
    {
        // A MAIN intent with the LAUNCHER category gives MainActivity the same start it gets from
        // the home screen; setup runs it through create, start and resume.
        return idle(Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get());
    }

    /**
     * Runs every pending main-looper task and returns its argument unchanged, so it can wrap an
     * expression, as in idle(home).findViewById(...).
     */
    static <T> T idle(T value)
    {
        shadowOf(Looper.getMainLooper()).idle();
        return value;
    }

    /** Opens the activity the given one started last, which must be of the given type. */
    static <T extends Activity> T next(Activity from, Class<T> type)
    {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // If nothing was started, the intent is null and getComponent throws a
        // NullPointerException; if another screen was started, the class names differ.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return idle(Robolectric.buildActivity(type, intent).setup().get());
    }

    /** Waits for the library's own worker thread of that name (the home-page menus load), then idles. */
    static void await(String thread) throws InterruptedException
    {
        for (Thread t : Thread.getAllStackTraces().keySet())
        {
            if (t.getName().equals(thread))
            {
                // The 10-second cap keeps a hung thread from blocking the test forever. A thread
                // that has already ended returns at once, and with no thread of that name only the
                // idle below runs.
                t.join(10000);
            }
        }
        idle(thread);
    }

    static void type(Activity activity, int id, String text)
    {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id)
    {
        View view = activity.findViewById(id);
        view.performClick();
        // Idling after the click runs whatever the click posted, such as fragment changes or
        // dialogs, before the caller asserts.
        idle(view);
    }
}
