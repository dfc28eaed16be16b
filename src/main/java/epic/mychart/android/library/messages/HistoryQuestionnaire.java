/*
 * Holds a questionnaire's id and name. parse reads them from the XML stream, and writeToParcel
 * with CREATOR carries them between Android components. Only the name has a getter.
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
 * A history questionnaire linked to a visit: its id and name.
 */
public class HistoryQuestionnaire implements IParcelable {
    private String id;
    private String name;

    public HistoryQuestionnaire() {
    }

    public String getName() {
        return name;
    }

    @Override
    public void parse(XmlPullParser parser, String returnTag) throws XmlPullParserException, IOException {
        // Starts past the opening element so the loop sees only its children, and stops when
        // JsonUtil.continueParsing, given returnTag, reports the end.
        int event = parser.next();
        while (JsonUtil.continueParsing(parser, event, returnTag)) {
            if (event == XmlPullParser.START_TAG) {
                // Tag names are lowercased before matching, so "ID" and "Id" both hit the id case.
                // Other elements are passed over.
                switch (StringChecks.toLowerCase(JsonUtil.getTagName(parser))) {
                    case "id":
                        // nextText leaves the parser on the end tag, which the parser.next() below
                        // steps past.
                        id = parser.nextText();
                        break;
                    case "name":
                        name = parser.nextText();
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
        dest.writeString(id);
        dest.writeString(name);
    }

    public static final Creator<HistoryQuestionnaire> CREATOR = new Creator<HistoryQuestionnaire>() {
        @Override
        public HistoryQuestionnaire createFromParcel(Parcel in) {
            HistoryQuestionnaire questionnaire = new HistoryQuestionnaire();
            // Reads in the order writeToParcel wrote, id then name. Changing one order without the
            // other swaps the two strings.
            questionnaire.id = in.readString();
            questionnaire.name = in.readString();
            return questionnaire;
        }

        @Override
        public HistoryQuestionnaire[] newArray(int size) {
            return new HistoryQuestionnaire[size];
        }
    };
}
