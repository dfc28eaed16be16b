package com.brivitra.patientengagement.core.session;

/**
 * A patient context narrowed to one encounter (visit).
 */
public class EncounterContext extends PatientContext {
    private final String encounterId;

    public EncounterContext(IPEOrganization organization, IPEUser user, IPEPatient patient, String encounterId) {
        super(organization, user, patient);
        this.encounterId = encounterId;
    }

    public String getEncounterId() {
        return encounterId;
    }
}
