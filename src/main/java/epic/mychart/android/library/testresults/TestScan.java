/*
 * Keeps only a scan's name. parse reads it from the XML under parentName, and the parcel round
 * trip writes and reads that single string.
 */
package epic.mychart.android.library.testresults;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.JsonUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A scanned document attached to a result.
 */
public class TestScan implements IParcelable {
    private String name;

    public TestScan() {
    }

    @Override
    public void parse(XmlPullParser xpp, String parentName) throws XmlPullParserException, IOException {
        // Starts at the event after the parent's start tag and loops until
        // JsonUtil.continueParsing reports the parent is done; tags other than Name (matched
        // without case) are stepped over, and a repeated Name leaves the last value.
        int eventType = xpp.next();
        while (JsonUtil.continueParsing(xpp, eventType, parentName)) {
            if (eventType == XmlPullParser.START_TAG && JsonUtil.getTagName(xpp).equalsIgnoreCase("Name")) {
                // nextText moves the parser to the Name end tag, so the next() below continues
                // after the element.
                name = xpp.nextText();
            }
            eventType = xpp.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }

    /**
     * Rebuilds through the no-argument constructor and sets the field directly from the one string
     * writeToParcel wrote.
     */
    public static final Creator<TestScan> CREATOR = new Creator<TestScan>() {
        @Override
        public TestScan createFromParcel(Parcel source) {
            TestScan item = new TestScan();
            item.name = source.readString();
            return item;
        }

        @Override
        public TestScan[] newArray(int size) {
            return new TestScan[size];
        }
    };
}
