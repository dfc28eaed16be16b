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
 * An addendum to a test result. Its text is kept in dateTime and its parsed date in dateTime2.
 */
public class TestResultAddenda implements IParcelable {
    private String dateTime;
    private Date dateTime2;
    private String name;

    private void setText(String text) {
        dateTime = text;
    }

    private void setDateTime(Date date) {
        dateTime2 = date;
    }

    private void setName(String mName) {
        name = mName;
    }

    @Override
    public void parse(XmlPullParser xpp, String parentName) throws XmlPullParserException, IOException {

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
        // Never returns null. Missing text reads as an empty string.
        return StringChecks.nullToEmpty(dateTime);
    }

    public Date getDateTime() {
        return dateTime2;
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
        dest.writeString(dateTime);
        // A null date is written as -1 in place of a timestamp.
        dest.writeLong(dateTime2 == null ? -1 : dateTime2.getTime());
        dest.writeString(name);
    }

    public TestResultAddenda() {
    }

    private TestResultAddenda(Parcel source) {
        dateTime = source.readString();
        long time = source.readLong();
        dateTime2 = time == -1 ? null : new Date(time);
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
