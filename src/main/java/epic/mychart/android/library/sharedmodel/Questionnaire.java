/*
 * Holds a questionnaire's name, read from its XML element by parse or from a Parcel that
 * writeToParcel wrote.
 */
package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.StringChecks;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A questionnaire to fill in before an appointment.
 */
public class Questionnaire implements IParcelable {
    private String name;

    public Questionnaire() {
    }

    @Override
    public void parse(XmlPullParser parser, String parentElementName) throws XmlPullParserException, IOException {
        int tokenType = parser.next();
        while (JsonUtil.continueParsing(parser, tokenType, parentElementName)) {
            // Only a name start tag is taken, matched after lowering so any capitalization counts,
            // and every other tag is stepped over. A later name tag replaces an earlier one.
            if (tokenType == XmlPullParser.START_TAG && "name".equals(StringChecks.toLowerCase(JsonUtil.getTagName(parser)))) {
                name = parser.nextText();
            }
            tokenType = parser.next();
        }
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }

    public Questionnaire(Parcel in) {
        // Reads the single string writeToParcel writes, so the two must stay in step if fields are
        // added.
        name = in.readString();
    }

    public static final Parcelable.Creator<Questionnaire> CREATOR = new Parcelable.Creator<Questionnaire>() {
        @Override
        public Questionnaire createFromParcel(Parcel in) {
            return new Questionnaire(in);
        }

        @Override
        public Questionnaire[] newArray(int size) {
            return new Questionnaire[size];
        }
    };
}
