package com.elvera.wellspanmobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShellScreensTest
{
    private AppCompatActivity host(Fragment fragment)
    {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(R.id.container);
        activity.setContentView(container);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commitNow();
        return activity;
    }

    @Test
    public void moreRowOpensItsPage()
    {
        AppCompatActivity activity = host(new MoreFragment());
        assertEquals(activity.getString(R.string.more_title), activity.getTitle().toString());
        ListView list = activity.findViewById(R.id.more_list);
        assertEquals(11, list.getAdapter().getCount());
        list.performItemClick(list, 8, 8);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.newborn_title), activity.getTitle().toString());
    }

    @Test
    public void webPageKeepsWebLinksAndHandsOffMailAndPhone()
    {
        AppCompatActivity activity = host(WebViewFragment.newInstance("http://127.0.0.1:8765/pages/privacy"));
        assertEquals(activity.getString(R.string.privacy_title), activity.getTitle().toString());
        WebView web = activity.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("http://127.0.0.1:8765/pages/privacy", shadow.getLastLoadedUrl());

        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, request("http://127.0.0.1:8765/pages/walkin")));
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, request("mailto:care@example.org")));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, request("tel:5555550100")));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
    }

    private static WebResourceRequest request(String url)
    {
        return new WebResourceRequest()
        {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }
}
