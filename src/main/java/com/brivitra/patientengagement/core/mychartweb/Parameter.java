/*
 * Immutable name and value pair for one query parameter, parcelable so it can travel in
 * MyChartWebArgs' typed list. writeToParcel writes the name, then the value, and CREATOR reads
 * them back in that order.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One query parameter (name and value) of a web page.
 */
public class Parameter implements Parcelable {
    private final String name;
    private final String value;

    public Parameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Either string may be null; writeString and readString carry null through.
        dest.writeString(name);
        dest.writeString(value);
    }

    public static final Creator<Parameter> CREATOR = new Creator<Parameter>() {
        @Override
        public Parameter createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readString is the name and the
            // second the value; swapping the writes would swap them.
            return new Parameter(in.readString(), in.readString());
        }

        @Override
        public Parameter[] newArray(int size) {
            return new Parameter[size];
        }
    };
}
