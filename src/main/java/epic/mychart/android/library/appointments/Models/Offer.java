/*
 * Reads one offered slot from the response and keeps a link back to the WaitListEntry that owns
 * it. The owner creates the Offer, passing itself, and then either calls parse or rebuilds the
 * offer with the Parcel constructor while unparceling itself. Offer is not Parcelable and has no
 * CREATOR, so it travels only inside its owner's parcel.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;

import epic.mychart.android.library.utilities.DateFormatter;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.StringChecks;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An earlier slot offered to an appointment on the wait list. It belongs to its wait list entry,
 * which parcels it.
 */
public class Offer {
    private String id;
    private Date dateTime;
    private WaitListEntry waitListEntry;

    Offer(WaitListEntry waitListEntry) {
        this.waitListEntry = waitListEntry;
    }

    void parse(XmlPullParser parser, String parentElementName) throws XmlPullParserException, IOException {
        int tokenType = parser.next();
        while (JsonUtil.continueParsing(parser, tokenType, parentElementName)) {
            if (tokenType == XmlPullParser.START_TAG) {
                switch (StringChecks.toLowerCase(JsonUtil.getTagName(parser))) {
                    case "id":
                        id = parser.nextText();
                        break;
                    case "datetime":
                        dateTime = DateFormatter.parseFormattedDate(parser.nextText(), DateFormatter.Format.ISO_8601);
                        break;
                }
            }
            tokenType = parser.next();
        }
    }

    /**
     * Fields are read in the order writeToParcel writes them: the id first, then the time in
     * milliseconds.
     */
    Offer(WaitListEntry waitListEntry, Parcel in) {
        this.waitListEntry = waitListEntry;
        id = in.readString();
        long time = in.readLong();
        // A missing date is written as -1, and only a positive time becomes a Date, so a null date
        // stays null after the round trip.
        dateTime = time > 0 ? new Date(time) : null;
    }

    void writeToParcel(Parcel dest) {
        dest.writeString(id);
        dest.writeLong(dateTime == null ? -1 : dateTime.getTime());
    }

    public String getId() {
        return id;
    }

    /**
     * The start of the offered slot.
     */
    public Date getDateTime() {
        return dateTime;
    }

    public WaitListEntry getWaitListEntry() {
        return waitListEntry;
    }
}
