/*
 * Outcomes an access check can report: one value that allows access and the reasons access can be
 * refused.
 */
package com.brivitra.patientengagement.core.component;

/**
 * Outcome of a component access check.
 */
public enum ComponentAccessResult {
    ACCESS_ALLOWED,
    NOT_AUTHENTICATED,
    MISSING_SERVER_UPDATE,
    MISSING_SECURITY,
    MENUS_NOT_LOADED,
    DEVICE_VERSION_NOT_SUPPORTED,
    MISSING_APP_PERMISSION,
    UNKNOWN_ERROR
}
