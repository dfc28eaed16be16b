package com.elvera.wellspanmobileapp.Helpers;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Reads display metrics through the stored Context on every call, so the answer follows the
 * current configuration.
 */
public class DeviceHelper {
    private Context _context;

    public DeviceHelper(Context c){
        _context = c;
    }

    // Treats a smallest width above 600dp as a tablet.
    public boolean isDeviceTablet() {
        boolean isTablet;
        DisplayMetrics metrics = _context.getResources().getDisplayMetrics();
        // Converts pixels to dp. For example, 1080 px at density 3.0 is 360 dp, so that device
        // counts as a phone.
        float widthDp = metrics.widthPixels / metrics.density;
        float heightDp = metrics.heightPixels / metrics.density;
        float smallestWidth = Math.min(widthDp, heightDp);

        if (smallestWidth > 600) {
            // device is a tablet
            isTablet = true;
        } else {
            // device is a phone
            isTablet = false;
        }
        return isTablet;
    }
}
