/*
 * Holds two static helpers. Usage events are written to the Android log under one fixed tag, and
 * category lists are turned into lists of their names.
 */
package epic.mychart.android.library.utilities;

import android.util.Log;

import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.general.AnalyticsEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Small helpers the feature screens share.
 */
public class CommonUtil {
    private static final String TAG = "WPAnalytics";

    /**
     * Usage events go to the log; the portal's analytics service is not part of this app.
     */
    public static void logEvent(AnalyticsEvent event) {
        Log.i(TAG, event.toString());
    }

    /**
     * Keeps the input order and size. A null category list throws, and a category's null name is
     * copied in as null.
     */
    public static List<String> getCategoryNames(List<Category> categories) {
        List<String> names = new ArrayList<>(categories.size());
        for (Category category : categories) {
            names.add(category.getName());
        }
        return names;
    }

}
