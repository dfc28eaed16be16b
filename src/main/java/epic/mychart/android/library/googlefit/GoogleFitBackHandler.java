/*
 * Keeps only the activity; canHandleBack asks isFinishing on every call, so its answer follows the
 * activity's present state.
 */
package epic.mychart.android.library.googlefit;

import android.app.Activity;

/**
 * Decides whether a back press may be taken over by the connections screen: not while the
 * activity is already closing.
 */
public class GoogleFitBackHandler {
    private final Activity activity;

    public GoogleFitBackHandler(Activity activity) {
        this.activity = activity;
    }

    public boolean canHandleBack() {
        return !activity.isFinishing();
    }
}
