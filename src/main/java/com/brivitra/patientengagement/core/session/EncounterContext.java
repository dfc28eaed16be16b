/*
 * Extends a patient context with an encounter id, and carries it through a Parcel by appending the
 * id after the three identifiers that PatientContext writes.
 */
package com.brivitra.patientengagement.core.session;

import android.os.Parcel;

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

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(encounterId);
    }

    public static final Creator<EncounterContext> CREATOR = new Creator<EncounterContext>() {
        @Override
        public EncounterContext createFromParcel(Parcel in) {
            // Reading the patient part first consumes exactly what super.writeToParcel wrote, so
            // the next string is the encounter id. The id is read even when the patient part can't
            // be rebuilt, which leaves the parcel positioned past this object.
            PatientContext patientContext = PatientContext.CREATOR.createFromParcel(in);
            String encounterId = in.readString();
            return patientContext == null ? null
                    : new EncounterContext(patientContext.getOrganization(), patientContext.getUser(), patientContext.getPatient(), encounterId);
        }

        @Override
        public EncounterContext[] newArray(int size) {
            return new EncounterContext[size];
        }
    };
}
