/*
 * Groups the types for organization-added features, here only the kind a feature launches.
 */
package epic.mychart.android.library.springboard;

/**
 * Features an organization adds to the app.
 */
public class CustomFeature {

    /**
     * What a launched custom feature opens: another app, or something else.
     */
    public enum FeatureType {
        UNKNOWN, APP
    }
}
