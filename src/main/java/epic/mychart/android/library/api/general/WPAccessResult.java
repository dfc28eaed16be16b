package epic.mychart.android.library.api.general;

/**
 * Outcome of an access check made through the api package. The names are those of the component
 * library's ComponentAccessResult, so one maps onto the other by name.
 */
public enum WPAccessResult {
    ACCESS_ALLOWED,
    NOT_AUTHENTICATED,
    MISSING_SERVER_UPDATE,
    MISSING_SECURITY,
    MENUS_NOT_LOADED,
    DEVICE_VERSION_NOT_SUPPORTED,
    MISSING_APP_PERMISSION,
    UNKNOWN_ERROR
}
