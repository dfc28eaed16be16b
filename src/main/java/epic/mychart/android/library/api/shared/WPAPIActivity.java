/*
 * Builds deep-link strings for library screens by handing a screen name and a parameter map to
 * DeepLinkManager.
 */
package epic.mychart.android.library.api.shared;

import java.util.HashMap;

import epic.mychart.android.library.general.DeepLinkManager;

/**
 * Deep links to library screens for the app to open.
 */
public final class WPAPIActivity {
    private WPAPIActivity() {
    }

    /**
     * The eCheck-In link for an appointment ("epichttp://echeckin?csn=...").
     *
     * @param fromNotification whether a push opens it
     */
    public static String ECheckIn(String csn, boolean fromNotification) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("csn", csn);
        // The flag travels as the text "true" or "false"; a null csn goes into the HashMap as a
        // null value.
        parameters.put("fromnotification", Boolean.toString(fromNotification));
        return DeepLinkManager.buildEpicHttpUrl("echeckin", parameters);
    }
}
