/*
 * Enum of results a screening without a score can report; Gson matches server values to the
 * constant names.
 */
package com.brivitra.patientengagement.infectioncontrol.status;

/**
 * What a screening without a score reported.
 */
public enum NonScoredScreeningStatus {
    ScreenedError,
    ScreenedNoSymptomsOrExposure,
    ScreenedSymptoms,
    ScreenedExposure,
    ScreenedSymptomsAndExposure,
    ScreenedNoRiskQuestions
}
