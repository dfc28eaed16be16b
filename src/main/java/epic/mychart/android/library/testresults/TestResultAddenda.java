/*
 * parse reads the Text, DateTime and Name child elements without regard to case, passing the text
 * and name through StringChecks.cleanText and the date through DateFormatter.parseDate.
 * writeToParcel and the private Parcel constructor move the same three fields in the same order.
 */
package epic.mychart.android.library.testresults;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateFormatter;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.StringChecks;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An addendum to a test result: its text, its parsed date and its name.
 */
public class TestResultAddenda implements IParcelable {
    private String text;
    private Date dateTime;
    private String name;

    private void setText(String text) {
        this.text = text;
    }

    private void setDateTime(Date date) {
        dateTime = date;
    }

    private void setName(String name) {
        this.name = name;
    }

    @Override
    public void parse(XmlPullParser xpp, String parentName) throws XmlPullParserException, IOException {

    	// The first next() moves past the parent's start tag. nextText leaves the parser on each
    	// element's end tag before the next() at the bottom of the loop.
    	int eventType = xpp.next();

    	while (JsonUtil.continueParsing(xpp, eventType, parentName)) {

    		if (eventType == XmlPullParser.START_TAG) {

    			// Get the current tag.
    			String tag = JsonUtil.getTagName(xpp);

    			if (tag.equalsIgnoreCase("Text")) {
    				setText(StringChecks.cleanText(xpp.nextText()));
    			} else if (tag.equalsIgnoreCase("DateTime")) {
    				setDateTime(DateFormatter.parseDate(xpp.nextText()));
    			} else if (tag.equalsIgnoreCase("Name")) {
                    setName(StringChecks.cleanText(xpp.nextText()));
                }

    		}

    		eventType = xpp.next();

    	}

    }

    public String getText() {
        // Null text reads as "", which the addenda checks in TestResultDetail treat as blank.
        return StringChecks.nullToEmpty(text);
    }

    public Date getDateTime() {
        return dateTime;
    }

    public String getName() {
        // Unlike getText, this returns null when no Name element was parsed.
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        // A null date travels as -1, and the constructor turns -1 back into null.
        dest.writeLong(dateTime == null ? -1 : dateTime.getTime());
        dest.writeString(name);
    }

    public TestResultAddenda() {
    }

    private TestResultAddenda(Parcel source) {
        text = source.readString();
        long time = source.readLong();
        dateTime = time == -1 ? null : new Date(time);
        name = source.readString();
    }

    public static final Creator<TestResultAddenda> CREATOR = new Creator<TestResultAddenda>() {
        @Override
        public TestResultAddenda createFromParcel(Parcel source) {
            return new TestResultAddenda(source);
        }

        @Override
        public TestResultAddenda[] newArray(int size) {
            return new TestResultAddenda[size];
        }
    };
}
