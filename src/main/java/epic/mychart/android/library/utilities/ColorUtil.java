/*
 * Resolves a color resource to its ARGB int through ContextCompat; the class holds only static
 * helpers and cannot be instantiated.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;

import androidx.core.content.ContextCompat;

public final class ColorUtil {
    private ColorUtil() {
    }

    public static int getColor(Context context, int colorResId) {
        return ContextCompat.getColor(context, colorResId);
    }
}
