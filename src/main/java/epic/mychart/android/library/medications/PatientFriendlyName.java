/*
 * Holds one patient-facing medication name. It is read as the text of an XML element and passed
 * between components as a Parcelable holding a single string.
 */
package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A name for a medication written for patients, kept with the medication.
 */
public class PatientFriendlyName implements IParcelable {
    /**
     * Starts as "" so an object that was never parsed still writes a non-null string.
     */
    private String name = "";

    public PatientFriendlyName() {
    }

    private PatientFriendlyName(Parcel in) {
        // Reads the single string that writeToParcel writes.
        name = in.readString();
    }

    /**
     * The element's text is the name.
     */
    @Override
    public void parse(XmlPullParser xpp, String elementName) throws XmlPullParserException, IOException {
        // The parser must be on the element's start tag. nextText returns its text, or "" for an
        // empty element, and leaves the parser on the end tag, so no loop is needed. It throws
        // XmlPullParserException if the element contains child elements.
        name = xpp.nextText();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }

    public static final Parcelable.Creator<PatientFriendlyName> CREATOR = new Parcelable.Creator<PatientFriendlyName>() {
        @Override
        public PatientFriendlyName createFromParcel(Parcel in) {
            return new PatientFriendlyName(in);
        }

        @Override
        public PatientFriendlyName[] newArray(int size) {
            return new PatientFriendlyName[size];
        }
    };
}
