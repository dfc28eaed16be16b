/*
 * Holds the name of a device or app and the text of its last sync. It is read from an XML element
 * by parse and passed between Android components as a Parcelable. parse walks child elements until
 * JsonUtil.continueParsing returns false, keeping the "" defaults for any element that is absent.
 * writeToParcel and the private Parcel constructor use the same order, name then lastSync.
 */
package epic.mychart.android.library.googlefit;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.StringChecks;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A device or app whose readings reach the patient's record, and when it last sent them.
 */
public class LinkedDevice implements IParcelable {
    private String name = "";
    /**
     * Kept as the raw element text; no date parsing is done here.
     */
    private String lastSync = "";

    public LinkedDevice() {
    }

    private LinkedDevice(Parcel in) {
        name = in.readString();
        lastSync = in.readString();
    }

    @Override
    public void parse(XmlPullParser parser, String startTag) throws XmlPullParserException, IOException {
        int eventType;
        // Child tags other than name and lastsync are passed over. A repeated tag overwrites the
        // value read earlier.
        do {
            eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                switch (StringChecks.toLowerCase(JsonUtil.getTagName(parser))) {
                    case "name":
                        name = parser.nextText();
                        break;
                    case "lastsync":
                        lastSync = parser.nextText();
                        break;
                }
            }
        } while (JsonUtil.continueParsing(parser, eventType, startTag));
    }

    public String getName() {
        return name;
    }

    public String getLastSync() {
        return lastSync;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor: name first, then lastSync.
        dest.writeString(name);
        dest.writeString(lastSync);
    }

    public static final Parcelable.Creator<LinkedDevice> CREATOR = new Parcelable.Creator<LinkedDevice>() {
        @Override
        public LinkedDevice createFromParcel(Parcel in) {
            return new LinkedDevice(in);
        }

        @Override
        public LinkedDevice[] newArray(int size) {
            return new LinkedDevice[size];
        }
    };
}
