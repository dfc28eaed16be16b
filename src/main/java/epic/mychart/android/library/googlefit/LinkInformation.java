/*
 * Holds whether the patient's record is linked to a fitness account, plus that account's name. It
 * is filled either by parse from an XML element or by setLinked, and is passed between Android
 * components as a Parcelable. parse reads child elements until JsonUtil.continueParsing returns
 * false for the current event and startTag. writeToParcel and the private Parcel constructor must
 * use the same field order, an int flag then the name string, for a round trip to give back the
 * same values.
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
 * Whether the patient's record is linked to a fitness account, and to which.
 */
public class LinkInformation implements IParcelable {
    private boolean linked;
    /**
     * Starts as "" so an object that was never parsed still has a non-null name to show and write.
     */
    private String accountName = "";

    public LinkInformation() {
    }

    private LinkInformation(Parcel in) {
        // The flag is stored as an int, 1 for linked and 0 for not, matching what writeToParcel
        // writes.
        linked = in.readInt() == 1;
        accountName = in.readString();
    }

    @Override
    public void parse(XmlPullParser parser, String startTag) throws XmlPullParserException, IOException {
        int eventType;
        // A do-while loop, so the first parser.next() moves past the opening tag before the first
        // check. Tag names are compared after StringChecks.toLowerCase, which is why the cases are
        // written in lower case. Other tags are skipped.
        do {
            eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                switch (StringChecks.toLowerCase(JsonUtil.getTagName(parser))) {
                    case "islinked":
                        // Boolean.parseBoolean gives true only for "true" in any letter case. Any
                        // other text, including empty text, leaves the record unlinked.
                        linked = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "accountname":
                        accountName = parser.nextText();
                        break;
                }
            }
        } while (JsonUtil.continueParsing(parser, eventType, startTag));
    }

    public boolean isLinked() {
        return linked;
    }

    public String getAccountName() {
        return accountName;
    }

    /**
     * Sets both values in one call so the flag and account name are changed together. accountName
     * is stored as given, including null.
     */
    public void setLinked(boolean linked, String accountName) {
        this.linked = linked;
        this.accountName = accountName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(linked ? 1 : 0);
        dest.writeString(accountName);
    }

    public static final Parcelable.Creator<LinkInformation> CREATOR = new Parcelable.Creator<LinkInformation>() {
        @Override
        public LinkInformation createFromParcel(Parcel in) {
            return new LinkInformation(in);
        }

        @Override
        public LinkInformation[] newArray(int size) {
            return new LinkInformation[size];
        }
    };
}
