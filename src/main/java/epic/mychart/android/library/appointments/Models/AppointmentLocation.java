/*
 * Reads an appointment location from the server's XML by scanning tokens until the parent element
 * ends. It keeps only the text of a timezoneid tag, matched without regard to case. The same
 * single string is written to and read from a Parcel, so the parcel constructor and writeToParcel
 * must stay in step.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.StringChecks;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Where an appointment takes place; only its time zone is read.
 */
public class AppointmentLocation implements IParcelable {
    private String timeZoneId;

    public AppointmentLocation() {
    }

    @Override
    public void parse(XmlPullParser parser, String parentElementName) throws XmlPullParserException, IOException {
        int tokenType = parser.next();
        while (JsonUtil.continueParsing(parser, tokenType, parentElementName)) {
            // Other tags are skipped; if timezoneid appears more than once, the last value wins.
            if (tokenType == XmlPullParser.START_TAG && "timezoneid".equals(StringChecks.toLowerCase(JsonUtil.getTagName(parser)))) {
                timeZoneId = parser.nextText();
            }
            tokenType = parser.next();
        }
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null id is written and read back as null, since Parcel's writeString and readString
        // carry null.
        dest.writeString(timeZoneId);
    }

    public AppointmentLocation(Parcel in) {
        timeZoneId = in.readString();
    }

    public static final Parcelable.Creator<AppointmentLocation> CREATOR = new Parcelable.Creator<AppointmentLocation>() {
        @Override
        public AppointmentLocation createFromParcel(Parcel in) {
            return new AppointmentLocation(in);
        }

        @Override
        public AppointmentLocation[] newArray(int size) {
            return new AppointmentLocation[size];
        }
    };
}
