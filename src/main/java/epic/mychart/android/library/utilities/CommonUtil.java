package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import epic.mychart.android.library.R;

import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.general.AnalyticsEvent;
import epic.mychart.android.library.springboard.CustomFeature;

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

    public static List<String> getCategoryNames(List<Category> categories) {
        List<String> names = new ArrayList<>(categories.size());
        for (Category category : categories) {
            names.add(category.getName());
        }
        return names;
    }

    /**
     * Opens the intent in another app (featureName and type are logged). newTask starts it in its
     * own task; a requestCode above 0 starts it for a result. Without an app to open it, the user
     * is told.
     */
    public static void launchIntent(Context context, Intent intent, String featureName, boolean newTask, int requestCode, CustomFeature.FeatureType type) {
        Log.i(TAG, "launch " + type + " " + featureName);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            if (requestCode > 0 && context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            } else {
                context.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.wp_generic_no_app, Toast.LENGTH_SHORT).show();
        }
    }
}
