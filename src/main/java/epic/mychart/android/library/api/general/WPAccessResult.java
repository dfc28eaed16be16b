/*
 * Answers of the feature access checks. ACCESS_ALLOWED is the one success, and every other value
 * names a reason for refusal.
 */
package epic.mychart.android.library.api.general;

/**
 * Whether the signed-in person may use a feature, and if not, why.
 */
public enum WPAccessResult {
    ACCESS_ALLOWED,
    NOT_AUTHENTICATED,
    MISSING_SECURITY,
    MISSING_SERVER_UPDATE,
    MISSING_APP_PERMISSION,
    DEVICE_VERSION_NOT_SUPPORTED,
    MENUS_NOT_LOADED,
    UNKNOWN_ERROR
}
