/*
 * Reads an appointment's wait list entry from the response and carries it, together with any
 * offer, through a Parcel. parse fills the CSN and, unless the Offer element is nil, an Offer
 * created with this entry as its owner. AppointmentListResponse later matches entries to
 * appointments by that CSN. The entry writes and reads its offer's fields itself.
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
 * An appointment's place on the wait list (by the appointment's CSN), with the earlier slot
 * offered to it, if any.
 */
public class WaitListEntry implements IParcelable {
    private String csn;
    private Offer offer;

    public WaitListEntry() {
    }

    @Override
    public void parse(XmlPullParser parser, String parentElementName) throws XmlPullParserException, IOException {
        int tokenType = parser.next();
        while (JsonUtil.continueParsing(parser, tokenType, parentElementName)) {
            if (tokenType == XmlPullParser.START_TAG) {
                switch (StringChecks.toLowerCase(JsonUtil.getTagName(parser))) {
                    case "csn":
                        csn = parser.nextText();
                        break;
                    case "offer":
                        // A nil Offer element is skipped, so offer stays null and getOffer returns
                        // null for an entry that has no offer.
                        if (!JsonUtil.isNilElement(parser)) {
                            Offer parsed = new Offer(this);
                            parsed.parse(parser, JsonUtil.getTagName(parser));
                            offer = parsed;
                        }
                        break;
                }
            }
            tokenType = parser.next();
        }
    }

    public String getCsn() {
        return csn;
    }

    public Offer getOffer() {
        return offer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(csn);
        // A 1 or 0 flag tells the reader whether offer fields follow. The Parcel constructor reads
        // the CSN, then this flag, then the offer, in the same order.
        dest.writeInt(offer == null ? 0 : 1);
        if (offer != null) {
            offer.writeToParcel(dest);
        }
    }

    public WaitListEntry(Parcel in) {
        csn = in.readString();
        if (in.readInt() == 1) {
            // The offer is rebuilt with this entry as its owner, so after unparceling its
            // getWaitListEntry still points back here.
            offer = new Offer(this, in);
        }
    }

    public static final Parcelable.Creator<WaitListEntry> CREATOR = new Parcelable.Creator<WaitListEntry>() {
        @Override
        public WaitListEntry createFromParcel(Parcel in) {
            return new WaitListEntry(in);
        }

        @Override
        public WaitListEntry[] newArray(int size) {
            return new WaitListEntry[size];
        }
    };
}
