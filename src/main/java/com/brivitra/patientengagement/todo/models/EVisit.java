/*
 * Parcelable holder of one e-visit's reason for visit, so it can travel in an Intent or Bundle.
 * writeToParcel writes the single string, and CREATOR reads it back in the same order.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An e-visit (a visit done by questionnaire), as far as an appointment names it.
 */
public class EVisit implements Parcelable {
    private final String reasonForVisit;

    public EVisit(String reasonForVisit) {
        this.reasonForVisit = reasonForVisit;
    }

    public String getReasonForVisit() {
        return reasonForVisit;
    }

    @Override
    public int describeContents() {
        // Nothing special such as a file descriptor is written, so the contents mask is zero.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(reasonForVisit);
    }

    public static final Parcelable.Creator<EVisit> CREATOR = new Parcelable.Creator<EVisit>() {
        @Override
        public EVisit createFromParcel(Parcel in) {
            return new EVisit(in.readString());
        }

        @Override
        public EVisit[] newArray(int size) {
            return new EVisit[size];
        }
    };
}
