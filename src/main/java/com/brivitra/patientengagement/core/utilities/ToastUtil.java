/*
 * Makes, but does not show, a toast for error text; the caller must call show().
 */
package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.widget.Toast;

public final class ToastUtil {
    private ToastUtil() {
    }

    public static Toast makeErrorText(Context context, String text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
