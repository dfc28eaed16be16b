/*
 * Describes one viewer, filled either from XML by parse or from a Parcel by CREATOR, and compared
 * by its record id alone. That identity lets viewer lists that were parsed or unparcelled
 * separately be matched with contains, as the viewer dialog and the request builder do.
 */
package epic.mychart.android.library.messages;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.StringChecks;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A person who may see a message (the patient, a proxy): their record id (WPR), name, and
 * whether they see new messages by default.
 */
public class MessageViewer implements IParcelable {
    private String wpr;
    private String name;
    private boolean isDefault;

    public MessageViewer() {
    }

    public String getWpr() {
        return wpr;
    }

    public String getName() {
        return name;
    }

    public boolean isDefault() {
        return isDefault;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when both wpr values match. A viewer with a null wpr equals nothing, not even
        // itself, so contains never finds it. Name and the default flag are ignored.
        return o instanceof MessageViewer && wpr != null && wpr.equals(((MessageViewer) o).wpr);
    }

    @Override
    public int hashCode() {
        // Hashes wpr alone so it agrees with equals; a null wpr maps to 0.
        return wpr == null ? 0 : wpr.hashCode();
    }

    @Override
    public void parse(XmlPullParser parser, String returnTag) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (JsonUtil.continueParsing(parser, event, returnTag)) {
            if (event == XmlPullParser.START_TAG) {
                switch (StringChecks.toLowerCase(JsonUtil.getTagName(parser))) {
                    case "wpr":
                        wpr = parser.nextText();
                        break;
                    case "name":
                        name = parser.nextText();
                        break;
                    case "isdefault":
                        // Boolean.parseBoolean gives true only for "true" in any letter case; any
                        // other text gives false.
                        isDefault = Boolean.parseBoolean(parser.nextText());
                        break;
                    default:
                        break;
                }
            }
            event = parser.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(wpr);
        dest.writeString(name);
        // The flag goes out as 1 or 0, and CREATOR reads any nonzero value as true. The write
        // order (wpr, name, flag) must match the read order.
        dest.writeInt(isDefault ? 1 : 0);
    }

    public static final Creator<MessageViewer> CREATOR = new Creator<MessageViewer>() {
        @Override
        public MessageViewer createFromParcel(Parcel in) {
            MessageViewer viewer = new MessageViewer();
            viewer.wpr = in.readString();
            viewer.name = in.readString();
            viewer.isDefault = in.readInt() != 0;
            return viewer;
        }

        @Override
        public MessageViewer[] newArray(int size) {
            return new MessageViewer[size];
        }
    };
}
