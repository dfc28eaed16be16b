/*
 * Enum of the patient's progress in the vaccine series; Gson matches server values to the constant
 * names.
 */
package com.brivitra.patientengagement.infectioncontrol.status;

/**
 * Where the patient stands in the vaccine series, as the server reports it.
 */
public enum VaccineStatus {
    NotStarted,
    InProgress,
    Completed,
    Unknown
}
