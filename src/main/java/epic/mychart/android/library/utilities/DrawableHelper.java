/*
 * Loads a drawable resource through ContextCompat, which works across Android versions and uses
 * the context's theme. The class only holds static helpers.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public final class DrawableHelper {
    private DrawableHelper() {
    }

    public static Drawable getDrawable(Context context, int drawableResId) {
        return ContextCompat.getDrawable(context, drawableResId);
    }
}
