package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.StringChecks;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A medical-history questionnaire the patient is asked to fill in.
 */
public class HistoryQuestionnaire implements IParcelable {
    private String name;

    public HistoryQuestionnaire() {
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (JsonUtil.continueParsing(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG && "name".equals(StringChecks.toLowerCase(JsonUtil.getTagName(parser)))) {
                name = parser.nextText();
            }
            eventType = parser.next();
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

    public HistoryQuestionnaire(Parcel in) {
        name = in.readString();
    }

    public static final Parcelable.Creator<HistoryQuestionnaire> CREATOR = new Parcelable.Creator<HistoryQuestionnaire>() {
        @Override
        public HistoryQuestionnaire createFromParcel(Parcel in) {
            return new HistoryQuestionnaire(in);
        }

        @Override
        public HistoryQuestionnaire[] newArray(int size) {
            return new HistoryQuestionnaire[size];
        }
    };
}
