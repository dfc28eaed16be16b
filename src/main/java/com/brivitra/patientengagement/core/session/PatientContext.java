package com.brivitra.patientengagement.core.session;

/**
 * A user context narrowed to one patient.
 */
public class PatientContext extends UserContext {
    private final IPEPatient patient;

    public PatientContext(IPEOrganization organization, IPEUser user, IPEPatient patient) {
        super(organization, user);
        this.patient = patient;
    }

    public IPEPatient getPatient() {
        return patient;
    }
}
