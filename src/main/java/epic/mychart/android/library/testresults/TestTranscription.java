/*
 * Holds the typed text of a transcription. parse pulls it from the Text element under parentName,
 * getText hands it out, and writeToParcel with CREATOR carry it as one string. Until parse finds a
 * Text element, or when one is never present, getText returns null.
 */
package epic.mychart.android.library.testresults;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.JsonUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The text of a result's transcription (a report read aloud and typed).
 */
public class TestTranscription implements IParcelable {
    private String text;

    public TestTranscription() {
    }

    public String getText() {
        return text;
    }

    @Override
    public void parse(XmlPullParser xpp, String parentName) throws XmlPullParserException, IOException {
        // Reading begins just after the parent's start tag, and continueParsing decides when the
        // parent's end has been reached.
        int eventType = xpp.next();
        while (JsonUtil.continueParsing(xpp, eventType, parentName)) {
            if (eventType == XmlPullParser.START_TAG && JsonUtil.getTagName(xpp).equalsIgnoreCase("Text")) {
                // Only a Text start tag, matched without case, is read; nextText leaves the parser
                // on its end tag, and a later Text overwrites an earlier one.
                text = xpp.nextText();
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
        dest.writeString(text);
    }

    /**
     * Builds an empty transcription and sets text from the parcel, matching the single writeString
     * in writeToParcel.
     */
    public static final Creator<TestTranscription> CREATOR = new Creator<TestTranscription>() {
        @Override
        public TestTranscription createFromParcel(Parcel source) {
            TestTranscription item = new TestTranscription();
            item.text = source.readString();
            return item;
        }

        @Override
        public TestTranscription[] newArray(int size) {
            return new TestTranscription[size];
        }
    };
}
