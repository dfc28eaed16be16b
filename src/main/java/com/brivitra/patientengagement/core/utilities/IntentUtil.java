/*
 * Builds an ACTION_VIEW intent for a URL string; the caller starts it.
 */
package com.brivitra.patientengagement.core.utilities;

import android.content.Intent;
import android.net.Uri;

public final class IntentUtil {
    private IntentUtil() {
    }

    public static Intent getBrowserIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
}
