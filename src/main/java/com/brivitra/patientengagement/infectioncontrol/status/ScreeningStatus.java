/*
 * Enum of scored screening outcomes; Gson maps server values to these constant names.
 */
package com.brivitra.patientengagement.infectioncontrol.status;

public enum ScreeningStatus {
    NotScreened,
    ScreenedLowRisk,
    ScreenedMediumRisk,
    ScreenedHighRisk,
    ScreenedPositiveTest,
    ScreenedNoScore
}
