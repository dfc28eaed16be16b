/*
 * Builds the intent that opens a springboard feature's screen, checking enablement first.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.Intent;

public final class SpringboardIntentFactory {
    private SpringboardIntentFactory() {
    }

    /**
     * The intent that starts the feature's screen, or null when the feature is not enabled.
     */
    public static Intent createIntent(Context context, SpringboardFeature feature) {
        if (!feature.isFeatureEnabled()) {
            return null;
        }
        Intent intent = new Intent(context, feature.getActivityClass());
        // Runs after the target class is set, so a feature adds only its extras.
        feature.modifyIntent(intent, context);
        return intent;
    }
}
