package com.brivitra.patientengagement.core.session;

/**
 * A patient record the signed-in user may open.
 */
public interface IPEPatient extends IPEPerson {
    /**
     * The patient's account id (WPR id).
     */
    String getWPRID();
}
