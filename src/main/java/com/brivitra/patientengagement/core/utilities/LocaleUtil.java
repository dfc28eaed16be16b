/*
 * Tells whether the context's configuration lays views out right to left, as for Arabic or Hebrew.
 */
package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.view.View;

public final class LocaleUtil {
    private LocaleUtil() {
    }

    public static boolean isRightToLeft(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
