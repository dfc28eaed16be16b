/*
 * Reads optional branding resources by name at run time, so a build without them still runs.
 * String lookups fall back to given defaults, and the test-library flag is false when its boolean
 * resource is missing.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.res.Resources;

import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * Reads the test-library marking of a branded build. The branding resources are looked up by
 * name (as WebServer does for optional branding flags): a build that does not define them is not
 * a test library.
 */
public final class BrandingUtil {
    private BrandingUtil() {
    }

    private static String getString(String name, String fallback) {
        Context context = MyChartManager.getContext();
        Resources resources = context.getResources();
        // getIdentifier returns 0 when no resource has that name, and 0 selects the fallback.
        int id = resources.getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? fallback : resources.getString(id);
    }

    public static boolean isTestLibrary() {
        Context context = MyChartManager.getContext();
        int id = context.getResources().getIdentifier("Branding_Is_Test_Library", "bool", context.getPackageName());
        // A missing resource (id 0) short-circuits to false before getBoolean is called.
        return id != 0 && context.getResources().getBoolean(id);
    }

    /**
     * The last day the test library may be used ("yyyy-MM-dd" or "MM/dd/yyyy").
     */
    public static String getExpirationDate() {
        // Null when the build defines no expiration date.
        return getString("Branding_Test_Library_Expiration_Date", null);
    }

    public static String getExpiredMessage() {
        return getString("Branding_Test_Library_Expired_Message", "This test library has expired.");
    }

    public static String getTestLibraryNotice() {
        return getString("Branding_Test_Library_Notice", "This app uses a test library and is not for production use.");
    }
}
