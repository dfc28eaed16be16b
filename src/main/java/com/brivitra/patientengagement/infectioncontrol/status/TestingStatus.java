/*
 * Enum of test outcomes; DetailRowView gives Detected, NotDetected and Pending their own text, and
 * Unknown the default text.
 */
package com.brivitra.patientengagement.infectioncontrol.status;

public enum TestingStatus {
    Detected,
    NotDetected,
    Pending,
    Unknown
}
