/*
 * Holds one department's name, contact details, time zone, slot capacity, display flags and map
 * coordinates. These are filled either from XML by parse or from a Parcel that writeToParcel
 * wrote. parse stores each known child tag of the department element and passes over any other
 * tag. The Parcel constructor must read fields in exactly the order writeToParcel writes them, so
 * a field added to one must go into the other at the same position.
 */
package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.StringChecks;

import java.io.IOException;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A department (clinic) where appointments take place.
 */
public class Department implements IParcelable {
    private String name;
    private String address;
    private String phone;
    private String timeZoneId;
    /**
     * Stays 100 when the element is missing, and parse also sets it back to 100 when the text is
     * not an integer: "ten" gives 100, "12" gives 12.
     */
    private int slotCapacity = 100;
    /**
     * All three visibility flags default to true, so a response that omits them shows the address,
     * phone and map.
     */
    private boolean addressVisible = true;
    private boolean phoneVisible = true;
    private boolean mapVisible = true;
    /**
     * Coordinates stay 0 when absent or unparseable, so getLatLng then returns (0, 0).
     */
    private double latitude;
    private double longitude;

    public Department() {
    }

    @Override
    public void parse(XmlPullParser parser, String parentElementName) throws XmlPullParserException, IOException {
        // Each loop pass handles one token and advances at the bottom, until
        // JsonUtil.continueParsing stops the loop for parentElementName.
        int tokenType = parser.next();
        while (JsonUtil.continueParsing(parser, tokenType, parentElementName)) {
            if (tokenType == XmlPullParser.START_TAG) {
                // Tag names are lowered before matching, so the lower-case cases match any
                // capitalization the server sends.
                switch (StringChecks.toLowerCase(JsonUtil.getTagName(parser))) {
                    case "name":
                        name = parser.nextText();
                        break;
                    case "address":
                        address = parser.nextText();
                        break;
                    case "phone":
                        phone = parser.nextText();
                        break;
                    case "timezone":
                        timeZoneId = parser.nextText();
                        break;
                    case "slotcapacity":
                        try {
                            slotCapacity = Integer.parseInt(parser.nextText());
                        } catch (NumberFormatException e) {
                            slotCapacity = 100;
                        }
                        break;
                    case "isaddressvisible":
                        // Boolean.parseBoolean gives true only for "true" in any case, so any
                        // other text, empty included, turns the flag off.
                        addressVisible = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "isphonevisible":
                        phoneVisible = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "ismapvisible":
                        mapVisible = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "latitude":
                        latitude = parseDouble(parser.nextText());
                        break;
                    case "longitude":
                        longitude = parseDouble(parser.nextText());
                        break;
                }
            }
            tokenType = parser.next();
        }
    }

    /**
     * Turns unparseable coordinate text into 0 instead of throwing, so one bad value does not
     * abort the whole parse.
     */
    private static double parseDouble(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public int getSlotCapacity() {
        return slotCapacity;
    }

    /**
     * Null when the server gave no zone.
     */
    public TimeZone getTimeZone() {
        // A non-empty but unrecognized ID still yields a zone, because TimeZone.getTimeZone falls
        // back to GMT.
        return StringChecks.isNullOrEmpty(timeZoneId) ? null : TimeZone.getTimeZone(timeZoneId);
    }

    public boolean isAddressVisible() {
        return addressVisible;
    }

    public boolean isPhoneVisible() {
        return phoneVisible;
    }

    public boolean isMapVisible() {
        return mapVisible;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(address);
        dest.writeString(phone);
        dest.writeString(timeZoneId);
        dest.writeInt(slotCapacity);
        // The three flags travel as one array in the order address, phone, map, and the Parcel
        // constructor reads them into an array of the same length 3.
        dest.writeBooleanArray(new boolean[]{addressVisible, phoneVisible, mapVisible});
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    /**
     * Reads the same sequence writeToParcel wrote: four strings, the capacity int, the flag array,
     * then latitude and longitude.
     */
    public Department(Parcel in) {
        name = in.readString();
        address = in.readString();
        phone = in.readString();
        timeZoneId = in.readString();
        slotCapacity = in.readInt();
        boolean[] flags = new boolean[3];
        in.readBooleanArray(flags);
        addressVisible = flags[0];
        phoneVisible = flags[1];
        mapVisible = flags[2];
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    public static final Parcelable.Creator<Department> CREATOR = new Parcelable.Creator<Department>() {
        @Override
        public Department createFromParcel(Parcel in) {
            return new Department(in);
        }

        @Override
        public Department[] newArray(int size) {
            return new Department[size];
        }
    };
}
