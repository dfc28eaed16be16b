/*
 * Keeps just a specimen's name. It is read from a Name element, matched without case, inside
 * parentName, and passed through a Parcel as one string; parse and CREATOR must agree on that
 * single field.
 */
package epic.mychart.android.library.testresults;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.JsonUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A specimen a result was measured from.
 */
public class TestSpecimen implements IParcelable {
    private String name;

    public TestSpecimen() {
    }

    @Override
    public void parse(XmlPullParser xpp, String parentName) throws XmlPullParserException, IOException {
        // The first event read is the one after the parent's start tag; the loop ends when
        // JsonUtil.continueParsing reports the parent closed, skipping every other tag.
        int eventType = xpp.next();
        while (JsonUtil.continueParsing(xpp, eventType, parentName)) {
            if (eventType == XmlPullParser.START_TAG && JsonUtil.getTagName(xpp).equalsIgnoreCase("Name")) {
                // nextText consumes the element through its end tag; if Name appears twice the
                // later value replaces the earlier.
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
     * Reads back the single string in the same position writeToParcel put it, so adding a field
     * means changing both places in step.
     */
    public static final Creator<TestSpecimen> CREATOR = new Creator<TestSpecimen>() {
        @Override
        public TestSpecimen createFromParcel(Parcel source) {
            TestSpecimen item = new TestSpecimen();
            item.name = source.readString();
            return item;
        }

        @Override
        public TestSpecimen[] newArray(int size) {
            return new TestSpecimen[size];
        }
    };
}
