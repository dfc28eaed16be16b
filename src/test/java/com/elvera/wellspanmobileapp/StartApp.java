/*
 * Starts the app the way the system would, by building whichever activity the manifest names as
 * the launcher, then records what it shows. The visible text goes to target/start.txt,
 * depth-first, with a section for any open dialog. The rendered screen goes to target/start.png,
 * with the dialog drawn centred on top. NATIVE graphics mode lets drawing produce real pixels, and
 * the qualifiers fix a 360x640dp xhdpi screen, which is 720x1280 px.
 */
package com.elvera.wellspanmobileapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * The start command (README): starts the stand-ins, launches the manifest's launcher activity as the
 * system would, writes the text on screen to target/start.txt and the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        AppRun.start();
        Context app = RuntimeEnvironment.getApplication();
        // The launcher intent comes from the package manager's reading of the manifest, and its
        // class is loaded by name, so the test always starts whatever activity the manifest sets
        // as the launcher.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup takes the activity through create, start and resume, and idle lets its posted work
        // finish before anything is read.
        Activity screen = AppRun.idle(Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get());
        View root = screen.getWindow().getDecorView();
        // May be null, or a dialog that is already closed, so both uses below check isShowing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        try (PrintWriter out = new PrintWriter("target/start.txt"))
        {
            out.println("[" + screen.getClass().getSimpleName() + "]");
            print(root, out);
            if (dialog != null && dialog.isShowing())
            {
                out.println("[dialog]");
                print(dialog.getWindow().getDecorView(), out);
            }
        }
        // The bitmap takes the decor view's laid-out size, 720x1280 px under these qualifiers.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        root.draw(canvas);
        if (dialog != null && dialog.isShowing())
        {
            View box = dialog.getWindow().getDecorView();
            // The dialog's decor view is drawn offset into the centre: for a 720 px root and a 600
            // px box the shift is (720 − 600) / 2 = 60 px.
            canvas.translate((root.getWidth() - box.getWidth()) / 2f, (root.getHeight() - box.getHeight()) / 2f);
            box.draw(canvas);
        }
        try (FileOutputStream png = new FileOutputStream("target/start.png"))
        {
            // PNG is lossless, so the quality argument 100 is ignored.
            shot.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        AppRun.stop();
    }

    private static void print(View view, PrintWriter out)
    {
        // Anything not VISIBLE is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        // Text wins. A TextView with empty text falls through to its content description, which is
        // printed in parentheses.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            out.println(((TextView) view).getText());
        }
        else if (view.getContentDescription() != null)
        {
            out.println("(" + view.getContentDescription() + ")");
        }
        // The instanceof check sits in the loop condition, so leaf views run no iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            print(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
