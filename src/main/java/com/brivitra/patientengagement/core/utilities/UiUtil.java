package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

public final class UiUtil {
    private UiUtil() {
    }

    /**
     * The color a theme attribute of the context's theme holds.
     */
    public static int getColorFromAttribute(Context context, int attribute) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attribute, value, true);
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    public static float convertDPtoPX(Context context, int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
