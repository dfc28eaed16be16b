/*
 * Holds one component of a test result: its value and unit, low/high or reference-range text, flag
 * code, comments, and a numeric value with numeric bounds. parse fills it from the child elements
 * of an XML pull parser, and CREATOR rebuilds it from a Parcel in the same field order that
 * writeToParcel uses. The text fields start as empty strings, and the setters for the fields that
 * getReferenceRange and getDisplayValue read turn null into an empty string, so those methods can
 * test lengths directly. The numeric fields start as NaN and stay NaN when their element is
 * missing or is not a number.
 */
package epic.mychart.android.library.testresults;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.StringChecks;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TestComponent implements IParcelable {

    private String value;
    private String htmlValue;
    private String unit;
    private String low;
    private String high;
    private String refRange;
    private String flag;
    private String componentComments;
    private String htmlComments;
    private String name;
    /**
     * NaN marks a bound or value that was never given or could not be parsed. Test it with
     * Double.isNaN, since NaN never equals itself.
     */
    private double numericLow;
    private double numericHigh;
    private double numericValue;

    public TestComponent() {
        value = "";
        htmlValue = "";
        unit = "";
        low = "";
        high = "";
        refRange = "";
        flag = "";
        componentComments = "";
        htmlComments = "";
        name = "";
        numericLow = Double.NaN;
        numericHigh = Double.NaN;
        numericValue = Double.NaN;
    }

    private void setHtmlComments(String componentHtmlComments) {
        htmlComments = componentHtmlComments;
    }

    private void setHtmlValue(String componentHtmlValue) {
        htmlValue = componentHtmlValue;
    }

    public void setComponentComments(String comments) {
        componentComments = comments;
    }

    /**
     * setComponentComments stores null as given, so the empty-string guard lives here in the
     * getter instead.
     */
    public String getComponentComments()
    {
        return StringChecks.nullToEmpty(componentComments);
    }

    public void setFlag(String value) {
        flag = StringChecks.nullToEmpty(value);
    }

    public void setHigh(String value) {
        high = StringChecks.nullToEmpty(value);
    }

    public void setLow(String value) {
        low = StringChecks.nullToEmpty(value);
    }

    public String getHtmlValue() {
        return htmlValue;
    }

    public String getLow()
    {
        return low;
    }

    public void setUnit(String value) {
        unit = StringChecks.nullToEmpty(value);
    }

    public void setValue(String value) {
        this.value = StringChecks.nullToEmpty(value);
    }

    public double getNumericHigh() {
        return this.numericHigh;
    }

    public double getNumericLow() {
        return this.numericLow;
    }

    public double getNumericValue() {
        return this.numericValue;
    }

    public String getRefRange()
    {
        return refRange;
    }

    /**
     * Returns the reference range for this component, if any.
     */
    public String getReferenceRange(final Context context) {
        // These getters return empty strings rather than null, so the length checks below need no
        // null guard.
        String h = getHigh();
        String l = getLow();
        String u = getUnit();
        String retVal = null;

        // If we have both a low and high value, get the text associated with it.
        if (l.length() > 0 && h.length() > 0) {
            // Both bounds win over the free-text range: low "3.5" and high "5.0" go into the
            // two-value string resource with the unit, whatever refRange holds.
            retVal = context.getString(R.string.wp_test_results_ref_range_two_values, l, h, u);
        }
        else if (!StringChecks.isNullOrEmpty(getRefRange())) {
            // Otherwise a non-empty refRange is the answer, unless the block below can split it
            // into two numbers.
            retVal = getRefRange();
            // The try guards the indexing below. If split yields only one piece, as for "5 - ",
            // lh[1] throws, the catch swallows it, and retVal stays the raw "5 - ".
            try {
                // See if the ref range contains two values within it. One that starts with
                // anything but a digit or dot (a label, a negative low) is shown as given.
                if (retVal.contains(" - ") && retVal.matches("(?s)[0-9.].*")) {
                    // Get the numeric values from the string.
                    String[] lh = retVal.split("[^0-9.]+");
                    // Splitting on runs of anything but digits and dots turns "3.5 - 5.0 mg/dL"
                    // into "3.5" and "5.0"; split drops the trailing empty piece.
                    l = lh[0];
                    h = lh[1];
                    retVal = context.getString(R.string.wp_test_results_ref_range_two_values, l, h, u);
                }
            } catch (Exception e) {
            }
        }
        else if (l.length() > 0) {
            // With only one bound, that bound and the unit fill the one-value string. Low is tried
            // before high.
            retVal = context.getString(R.string.wp_test_results_ref_range_one_value, l, u);
        }
        else if (h.length() > 0) {
            retVal = context.getString(R.string.wp_test_results_ref_range_one_value, h, u);
        }

        // Null when low, high and refRange are all empty.
        return retVal;
    }

    public String getUnit()
    {
        return unit;
    }

    public String getValue()
    {
        return value;
    }

    public void setNumericLow(double num)
    {
        numericLow = num;
    }

    public String getFlag()
    {
        return flag;
    }

    /**
     * The flag must match exactly, case included: "AA" gives Panic, "A" gives Abnormal, and
     * anything else, such as "" or "a", stays Normal.
     */
    public ResultFlag getInterpretation()
    {
        ResultFlag interpretation = ResultFlag.Normal;
        final String flag = getFlag();
        switch(flag) {
            case "AA":
                interpretation = ResultFlag.Panic;
                break;
            case "A":
                interpretation = ResultFlag.Abnormal;
                break;
        }
        return interpretation;
    }

    /**
     * True for both Panic and Abnormal.
     */
    public boolean isAbnormal() {
        return this.getInterpretation() != ResultFlag.Normal;
    }

    public String getHigh()
    {
        return high;
    }

    public String getHtmlComments() {
        return htmlComments;
    }

    public void setName(String value) {
        name = StringChecks.nullToEmpty(value);
    }

    public void setRefRange(String value)
    {
        refRange = StringChecks.nullToEmpty(value);
    }

    public String getName()
    {
        return name;
    }

    /**
     * Needs no Context and keeps refRange as given: refRange "4 - 10" is returned as is. An empty
     * refRange with low "4" and high "10" gives "4-10", a single bound is returned by itself, and
     * with nothing set the result is "".
     */
    public String getDisplayValue() {
        String val = getRefRange();

        if (val.length() == 0) {
            String high = getHigh();
            String low = getLow();
            if (low.length() > 0 && high.length() > 0) {
                val = low + "-" + high;
            }
            else if (low.length() > 0) {
                val = low;
            }
            else if (high.length() > 0) {
                val = high;
            }
        }

        return val;
    }

    public void setNumericHigh(double num)
    {
        numericHigh = num;
    }

    public void setNumericValue(double num)
    {
        numericValue = num;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these in exactly this order. refRange is written twice here
        // and read twice there, so both sides must change together.
        dest.writeString(value);
        dest.writeString(htmlValue);
        dest.writeString(unit);
        dest.writeString(low);
        dest.writeString(high);
        dest.writeString(refRange);
        dest.writeString(flag);
        dest.writeString(componentComments);
        dest.writeString(htmlComments);
        dest.writeString(name);
        dest.writeString(refRange);
        dest.writeDouble(numericHigh);
        dest.writeDouble(numericLow);
        dest.writeDouble(numericValue);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<TestComponent> CREATOR = new Parcelable.Creator<TestComponent> () {

        @Override
        public TestComponent[] newArray(int size) {
            return new TestComponent[size];
        }

        @Override
        public TestComponent createFromParcel(Parcel source) {
            return new TestComponent(source);
        }
    };

    /**
     * Public so that CREATOR can call it. The field order mirrors writeToParcel, and the second
     * refRange read replaces the first.
     */
    public TestComponent(Parcel source) {
        value = source.readString();
        htmlValue = source.readString();
        unit = source.readString();
        low = source.readString();
        high = source.readString();
        refRange = source.readString();
        flag = source.readString();
        componentComments = source.readString();
        htmlComments = source.readString();
        name = source.readString();
        refRange = source.readString();
        numericHigh = source.readDouble();
        numericLow = source.readDouble();
        numericValue = source.readDouble();
    }

    @Override
    public void parse(XmlPullParser xpp, String parentName) throws XmlPullParserException, IOException {
        // Steps past the parent's start tag so only child events reach the loop.
        int eventType = xpp.next();

        while (JsonUtil.continueParsing(xpp, eventType, parentName)) {
            // Tags match case-insensitively. Unlisted tags are not consumed, and the loop moves on
            // to the next event.
            if (eventType == XmlPullParser.START_TAG) {
                // Get the current tag.
                String tag = JsonUtil.getTagName(xpp);

                if (tag.equalsIgnoreCase("ComponentComments")) {
                    setComponentComments(StringChecks.cleanText(xpp.nextText()));
                }
                else if (tag.equalsIgnoreCase("Flag")) {
                    setFlag(xpp.nextText());
                }
                else if (tag.equalsIgnoreCase("High")) {
                    setHigh(xpp.nextText());
                }
                else if (tag.equalsIgnoreCase("Low")) {
                    setLow(xpp.nextText());
                }
                else if (tag.equalsIgnoreCase("Name")) {
                    setName(xpp.nextText());
                }
                else if (tag.equalsIgnoreCase("RefRange")) {
                    setRefRange(StringChecks.cleanText(xpp.nextText()));
                }
                else if (tag.equalsIgnoreCase("Unit")) {
                    setUnit(xpp.nextText());
                }
                else if (tag.equalsIgnoreCase("Value")) {
                    setValue(xpp.nextText());
                }
                else if (tag.equalsIgnoreCase("NumericHigh")) {
                    // nextText has already consumed the element when Double.valueOf throws. A bad
                    // number such as "" or "N/A" therefore leaves the field as NaN, and parsing
                    // carries on with the next tag.
                    try {
                        setNumericHigh(Double.valueOf(xpp.nextText()));
                    } catch (NumberFormatException nfe) {
                    }
                }
                else if (tag.equalsIgnoreCase("NumericLow")) {
                    try {
                        setNumericLow(Double.valueOf(xpp.nextText()));
                    } catch (NumberFormatException nfe) {
                    }
                }
                else if (tag.equalsIgnoreCase("NumericValue")) {
                    try {
                        setNumericValue(Double.valueOf(xpp.nextText()));
                    } catch (NumberFormatException nfe) {
                    }
                }
                else if(tag.equalsIgnoreCase("HtmlValue")) {
                    // Unlike ComponentComments and RefRange, the HTML value and HTML comments are
                    // stored without cleanText.
                    setHtmlValue(xpp.nextText());
                }
                else if(tag.equalsIgnoreCase("HtmlComments")) {
                    setHtmlComments(xpp.nextText());
                }
            }

            eventType = xpp.next();
        }
    }
}
