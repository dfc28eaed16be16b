/*
 * Keeps a copay amount as the text the server sent and carries it between Android components in a
 * Parcel. parse fills the amount from the response. writeToParcel and the Parcel constructor write
 * and read that one string, and CREATOR lets the platform rebuild the object.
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
 * The copay due for an appointment, as the server formats it.
 */
public class Copay implements IParcelable {
    private String amount;

    public Copay() {
    }

    @Override
    public void parse(XmlPullParser parser, String parentElementName) throws XmlPullParserException, IOException {
        int tokenType = parser.next();
        // Every token inside the parent element is visited, nested ones included, so an Amount tag
        // at any depth is read. If several appear the last one wins, and with none the amount
        // stays null.
        while (JsonUtil.continueParsing(parser, tokenType, parentElementName)) {
            if (tokenType == XmlPullParser.START_TAG && "amount".equals(StringChecks.toLowerCase(JsonUtil.getTagName(parser)))) {
                amount = parser.nextText();
            }
            tokenType = parser.next();
        }
    }

    public String getAmount() {
        return amount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(amount);
    }

    /**
     * Reads back the single string writeToParcel wrote, so the two must change together.
     */
    public Copay(Parcel in) {
        amount = in.readString();
    }

    public static final Parcelable.Creator<Copay> CREATOR = new Parcelable.Creator<Copay>() {
        @Override
        public Copay createFromParcel(Parcel in) {
            return new Copay(in);
        }

        @Override
        public Copay[] newArray(int size) {
            return new Copay[size];
        }
    };
}
