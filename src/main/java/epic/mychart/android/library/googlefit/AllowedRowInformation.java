/*
 * Holds one allowed data row, made of a data type and a unit string. It is filled either by
 * parsing XML child elements or by reading a Parcel. The Parcel form writes the type's int value
 * and then the unit, and the Parcel constructor reads them back in that same order.
 */
package epic.mychart.android.library.googlefit;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.trackmyhealth.TrackMyHealthDataType;
import epic.mychart.android.library.utilities.StringChecks;
import epic.mychart.android.library.utilities.JsonUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Destructures xml that represents an AllowedRowInformation object.
 */

public class AllowedRowInformation implements IParcelable {
    /**
     * These defaults remain when the matching element is absent.
     */
    private TrackMyHealthDataType dataType = TrackMyHealthDataType.UNKNOWN;
    private String unit = "";

    /**
     * Sets the data from the xml into the object's fields
     */
    @Override
    public void parse(XmlPullParser parser, String startTag) throws XmlPullParserException, IOException {
        // Advances until JsonUtil.continueParsing says the start tag's element is done. Tag names
        // are lower-cased, so "Type" and "TYPE" both match, and unknown tags are passed over.
        int eventType;

        do {
            eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {
                String name = StringChecks.toLowerCase(JsonUtil.getTagName(parser));
                switch (name) {
                    case "type":
                        // A type that is not an integer leaves the previous data type in place.
                        try {
                            dataType = TrackMyHealthDataType.toDataType(Integer.parseInt(parser.nextText()));
                        } catch (NumberFormatException e) {
                            // keep the current data type
                        }
                        break;

                    case "unit":
                        unit = parser.nextText();
                        break;
                }
            }
        } while (JsonUtil.continueParsing(parser, eventType, startTag));
    }

    public TrackMyHealthDataType getDataType() {
        return dataType;
    }

    public String getUnit() {
        return unit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the data from the fields into the parcel object
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The order here must match the Parcel constructor: the int value first, then the unit.
        dest.writeInt(dataType.getValue());
        dest.writeString(unit);
    }

    public static final Parcelable.Creator<AllowedRowInformation> CREATOR = new Parcelable.Creator<AllowedRowInformation>() {
        /**
         * Reconstruct the object from a parcel
         */
        @Override
        public AllowedRowInformation createFromParcel(Parcel in) {
            return new AllowedRowInformation(in);
        }

        /**
         * Creates a new array of AllowedRowInformation
         */
        @Override
        public AllowedRowInformation[] newArray(int size) {
            return new AllowedRowInformation[size];
        }
    };

    /**
     * Unparcel the object by reading in the stored fields
     */
    public AllowedRowInformation(Parcel in) {
        dataType = TrackMyHealthDataType.toDataType(in.readInt());
        unit = in.readString();
    }

    public AllowedRowInformation() {

    }
}
