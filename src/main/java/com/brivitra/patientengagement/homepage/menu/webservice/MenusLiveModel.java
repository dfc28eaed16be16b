/*
 * getMenus captures the URL, token and account id on the caller's thread, then fetches and parses
 * the XML on a new thread. A successful result is stored in static fields before the outcome is
 * posted to the main looper. Those fields are shared by every instance and change only on success,
 * so a failed load keeps the previous menus.
 */
package com.brivitra.patientengagement.homepage.menu.webservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuGroup;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuItem;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Loads the signed-in user's home-page menus ("{ws}_2019/homepage/menus", XML MenuGroup elements
 * with Name and MenuItem elements with Label and LaunchUri) and keeps the last ones loaded.
 * Subclasses hear the outcome on the main thread.
 */
public abstract class MenusLiveModel {
    /**
     * Starts empty, so readers never see null before the first load.
     */
    private static MenuGroup[] sMenuGroups = new MenuGroup[0];
    private static String sAccountId;

    public abstract void onMenuLoadSucceeded();

    public abstract void onMenuLoadFailed();

    public static synchronized MenuGroup[] getLoadedMenus() {
        // A shallow copy: callers can reorder or replace entries without touching the stored
        // array, but the MenuGroup objects are shared.
        return sMenuGroups.clone();
    }

    /**
     * The account id of the user the loaded menus are for.
     */
    public static synchronized String getLoadedMenusAccountId() {
        return sAccountId;
    }

    /**
     * Writes both fields under the class lock, the same lock the getters take.
     */
    private static synchronized void setLoadedMenus(MenuGroup[] groups, String accountId) {
        sMenuGroups = groups;
        sAccountId = accountId;
    }

    public void getMenus(Context context, UserContext userContext) {
        // The base URL and user values are captured here, before the thread starts. The request
        // therefore uses the user as they were when getMenus was called.
        final String url = UrlProvider.getInstance().getUrl(UrlType.Interconnect) + "_2019/homepage/menus";
        final String token = userContext.getUser().getToken(TokenType.MyChart);
        final String accountId = userContext.getUser().getAccountId();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                MenuGroup[] groups = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // The request is a GET, since no method is set, with 30-second connect and
                    // read limits. A timeout lands in the catch and reports a failure.
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(30000);
                    // Without a token, no Authorization header is sent.
                    if (token != null) {
                        connection.setRequestProperty("Authorization", "MyChart " + token);
                    }
                    try {
                        // Any status other than 200 leaves groups null and reports a failure, as
                        // does any exception from the network or the parser.
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            try (InputStream in = connection.getInputStream()) {
                                groups = parse(in);
                            }
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception ignored) {
                    groups = null;
                }
                final MenuGroup[] loaded = groups;
                if (loaded != null) {
                    // Stored before posting, so getLoadedMenus already returns the new menus when
                    // onMenuLoadSucceeded runs. If two loads are in flight, the one that finishes
                    // last wins.
                    setLoadedMenus(loaded, accountId);
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded != null) {
                            onMenuLoadSucceeded();
                        } else {
                            onMenuLoadFailed();
                        }
                    }
                });
            }
        }, "menus").start();
    }

    private static MenuGroup[] parse(InputStream in) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        List<MenuGroup> groups = new ArrayList<>();
        List<MenuItem> items = null;
        String groupName = null;
        String label = null;
        String launchUri = null;
        // Matches element names wherever they appear, ignoring nesting, so a Name inside a
        // MenuItem also becomes the group name. nextText leaves the parser on that element's end
        // tag, which the loop then steps past.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if ("MenuGroup".equals(name)) {
                    // A new group resets its item list and name, and a new item resets label and
                    // launch URI, so a missing element reads as null.
                    items = new ArrayList<>();
                    groupName = null;
                } else if ("MenuItem".equals(name)) {
                    label = null;
                    launchUri = null;
                } else if ("Name".equals(name)) {
                    groupName = parser.nextText();
                } else if ("Label".equals(name)) {
                    label = parser.nextText();
                } else if ("LaunchUri".equals(name)) {
                    launchUri = parser.nextText();
                }
            } else if (event == XmlPullParser.END_TAG) {
                // An item or group end outside an open group is dropped, as is a group still open
                // at the end of the document. Example: a MenuGroup holding Name Care and one
                // MenuItem with only Label Visits yields group Care with one item, Visits, whose
                // launch URI is null.
                if ("MenuItem".equals(name) && items != null) {
                    items.add(new MenuItem(label, launchUri));
                } else if ("MenuGroup".equals(name) && items != null) {
                    groups.add(new MenuGroup(groupName, items.toArray(new MenuItem[0])));
                    items = null;
                }
            }
        }
        return groups.toArray(new MenuGroup[0]);
    }
}
