/*
 * Carries one patient alongside an organization and a user. The three identifiers written by
 * writeToParcel must be read back in the same order by CREATOR, and by EncounterContext, which
 * appends its own field after them.
 */
package com.brivitra.patientengagement.core.session;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user context narrowed to one patient. It is parcelled by the identifiers of its organization,
 * user and patient, and read back from what ContextProvider keeps.
 */
public class PatientContext extends UserContext implements Parcelable {
    private final IPEPatient patient;

    public PatientContext(IPEOrganization organization, IPEUser user, IPEPatient patient) {
        super(organization, user);
        this.patient = patient;
    }

    public IPEPatient getPatient() {
        return patient;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The organization, user and patient must all be non-null here, because each identifier is
        // read from them directly.
        dest.writeString(getOrganization().getIdentifier());
        dest.writeString(getUser().getIdentifier());
        dest.writeString(patient.getIdentifier());
    }

    public static final Creator<PatientContext> CREATOR = new Creator<PatientContext>() {
        @Override
        public PatientContext createFromParcel(Parcel source) {
            ContextProvider provider = ContextProvider.get();
            IPEOrganization organization = provider.getOrganization(source.readString());
            // Both ids are read before the search, so the parcel position ends after this object
            // whether or not a match is found; EncounterContext relies on that.
            String userId = source.readString();
            String patientId = source.readString();
            // A null organization falls back to the provider's empty-key lists. The first user,
            // and then the first patient, with matching identifiers win.
            for (IPEUser user : provider.getUsers(organization)) {
                if (user.getIdentifier().equals(userId)) {
                    for (IPEPatient patient : provider.getPatients(organization, user)) {
                        if (patient.getIdentifier().equals(patientId)) {
                            return new PatientContext(organization, user, patient);
                        }
                    }
                }
            }
            // Null when the provider no longer holds that organization, user or patient.
            return null;
        }

        @Override
        public PatientContext[] newArray(int size) {
            return new PatientContext[size];
        }
    };
}
