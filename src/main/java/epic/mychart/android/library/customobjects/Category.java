/*
 * A named choice parsed from an XML element, with an id, a name and a value. Either a "name" or a
 * "title" tag fills the name. toString returns the name, so adapters that show an object's
 * toString display it directly. The parcel writes the three strings in the order the private
 * constructor reads them.
 */
package epic.mychart.android.library.customobjects;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.StringChecks;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A named choice the server offers (a message subject, a visit type, a payment method): its id,
 * name and value.
 */
public class Category implements IParcelable {
    /**
     * id starts as an empty string, while name and value start as null. A missing tag therefore
     * gives "" for the id and null for the other two.
     */
    private String id = "";
    private String name;
    private String value;

    public Category() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Returns null when no name or title tag was parsed.
        return name;
    }

    @Override
    public void parse(XmlPullParser parser, String returnTag) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (JsonUtil.continueParsing(parser, event, returnTag)) {
            if (event == XmlPullParser.START_TAG) {
                // Tags match without regard to case. "name" and "title" share one branch, so if
                // both appear, the later one wins. Unknown tags are skipped.
                switch (StringChecks.toLowerCase(JsonUtil.getTagName(parser))) {
                    case "id":
                        id = parser.nextText();
                        break;
                    case "name":
                    case "title":
                        name = parser.nextText();
                        break;
                    case "value":
                        value = parser.nextText();
                        break;
                    default:
                        break;
                }
            }
            // After a nextText call the parser stands on that child's end tag, so this moves past
            // it.
            event = parser.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes id, name, value. The private constructor must read them in this same order.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(value);
    }

    private Category(Parcel in) {
        id = in.readString();
        name = in.readString();
        value = in.readString();
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
