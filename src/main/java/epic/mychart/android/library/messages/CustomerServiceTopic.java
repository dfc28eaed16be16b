/*
 * Holds one customer service topic, an ID and a display name, parsed from a server element.
 * toString returns the name, so anything that shows the object as text shows the topic's name. It
 * crosses screens through a Parcel whose write and read order must match.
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
 * A topic a customer service message can be about.
 */
public class CustomerServiceTopic implements IParcelable {
    private String id;
    private String name;

    public CustomerServiceTopic() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Returns null when no Name tag was parsed.
        return name;
    }

    @Override
    public void parse(XmlPullParser parser, String returnTag) throws XmlPullParserException, IOException {
        // Walks events until JsonUtil.continueParsing, given returnTag, stops the loop. It reads
        // Id and Name in any letter case and skips other tags. A repeated tag overwrites the
        // earlier value.
        int event = parser.next();
        while (JsonUtil.continueParsing(parser, event, returnTag)) {
            if (event == XmlPullParser.START_TAG) {
                switch (StringChecks.toLowerCase(JsonUtil.getTagName(parser))) {
                    case "id":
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

    public static final Creator<CustomerServiceTopic> CREATOR = new Creator<CustomerServiceTopic>() {
        @Override
        public CustomerServiceTopic createFromParcel(Parcel in) {
            // Builds from the no-argument constructor and sets the private fields directly. They
            // are read in the same order writeToParcel writes them.
            CustomerServiceTopic topic = new CustomerServiceTopic();
            topic.id = in.readString();
            topic.name = in.readString();
            return topic;
        }

        @Override
        public CustomerServiceTopic[] newArray(int size) {
            return new CustomerServiceTopic[size];
        }
    };
}
