/*
 * Carries the health-sync settings the server sends. These are allowed rows, linked devices, link
 * information, a linking flag and the maximum number of sync days. parse() fills them from XML and
 * hands nested lists and objects to their own parsers. Allowed rows are reordered and filtered on
 * the way in. writeToParcel and the Parcel constructor must keep one field order. Row indexes
 * never come from XML; they are set only by the setter or read from a Parcel.
 */
package epic.mychart.android.library.googlefit;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.trackmyhealth.TrackMyHealthDataType;
import epic.mychart.android.library.utilities.StringChecks;
import epic.mychart.android.library.utilities.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Destructures xml that represents a GoogleFitInfo object.
 */

public class GoogleFitInfo implements IParcelable {
    private final List<AllowedRowInformation> allowedRows = new ArrayList<>();
    private boolean allowExternalAccountLinking;
    private final List<LinkedDevice> devices = new ArrayList<>();
    private LinkInformation linkInformation = new LinkInformation();
    private int maxSyncDays;
    /**
     * Stays null until setRowIndexes or the Parcel supplies a non-empty array.
     */
    private int[] rowIndexes = null;

    /**
     * Sets the corresponding xml data into the object's fields as lists of entries if applicable
     */
    @Override
    public void parse(XmlPullParser parser, String startTag) throws XmlPullParserException, IOException {
        int eventType;

        do {
            eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG){
                String name = StringChecks.toLowerCase(JsonUtil.getTagName(parser));
                switch (name) {
                    case "allowexternalaccountlinking":
                        allowExternalAccountLinking = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "allowedrows":
                        // The parsed rows pass through setAllowedRows, which reorders and filters
                        // blood pressure rows.
                        setAllowedRows(JsonUtil.parseList(parser, "RowInformation", "AllowedRows", AllowedRowInformation.class).getItems());
                        break;
                    case "devices":
                        setDevices(JsonUtil.parseList(parser, "Device", "Devices", LinkedDevice.class).getItems());
                        break;
                    case "linkinformation":
                        // Parses into the existing LinkInformation object rather than creating a
                        // new one.
                        linkInformation.parse(parser, "LinkInformation");
                        break;
                    case "maxsyncdays":
                        // A non-numeric value stores 90 directly; a numeric 0 or negative value is
                        // stored as given and corrected by the getter.
                        try{
                            setMaxSyncDays(Integer.parseInt(parser.nextText()));
                        } catch (NumberFormatException e) {
                            setMaxSyncDays(90);
                        }

                }
            }
        } while (JsonUtil.continueParsing(parser, eventType, startTag));

    }

    public boolean isAllowExternalAccountLinking() {
        return allowExternalAccountLinking;
    }

    public List<AllowedRowInformation> getAllowedRows() {
        return allowedRows;
    }

    /**
     * Replaces the contents of the final list in place; a null argument throws at addAll.
     */
    public void setDevices(List<LinkedDevice> devices) {
        this.devices.clear();
        this.devices.addAll(devices);
    }

    public LinkInformation getLinkInformation() {
        return linkInformation;
    }

    public List<LinkedDevice> getDevices() {
        return devices;
    }

    public int getMaxSyncDays() {
        // Any value of 0 or less reads as 90. For example, a parsed "0" is stored as 0 and
        // returned as 90.
        return (maxSyncDays > 0) ? maxSyncDays : 90;
    }

    public void setRowIndexes(int[] rowIndexes) {
        this.rowIndexes = rowIndexes;
    }

    public int[] getRowIndexes() {
        return rowIndexes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the data from the fields into the parcel object
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in this order: flag, rows, devices, link information, max days, row index count,
        // then the indexes. The constructor reads them back in the same order.
        dest.writeBooleanArray(new boolean[] {allowExternalAccountLinking});
        dest.writeTypedList(allowedRows);
        dest.writeTypedList(devices);
        dest.writeParcelable(linkInformation, flags);
        dest.writeInt(maxSyncDays);
        // Null and empty arrays both write a count of 0, so either one reads back as null.
        if (rowIndexes != null && rowIndexes.length > 0) {
            dest.writeInt(rowIndexes.length);
            dest.writeIntArray(rowIndexes);
        } else {
            dest.writeInt(0); // Write a 0 to indicate no items to read
        }
    }

    public static final Parcelable.Creator<GoogleFitInfo> CREATOR = new Parcelable.Creator<GoogleFitInfo>() {
        /**
         * Reconstruct the object from a parcel
         */
        @Override
        public GoogleFitInfo createFromParcel(Parcel in) {
            return new GoogleFitInfo(in);
        }

        /**
         * Creates a new array of GoogleFitInfo
         */
        @Override
        public GoogleFitInfo[] newArray(int size) {
            return new GoogleFitInfo[size];
        }
    };

    /**
     * Unparcel the object by reading in the stored fields
     */
    public GoogleFitInfo(Parcel in) {
        boolean[] flags = new boolean[1];
        in.readBooleanArray(flags);
        allowExternalAccountLinking = flags[0];
        in.readTypedList(allowedRows, AllowedRowInformation.CREATOR);
        in.readTypedList(devices, LinkedDevice.CREATOR);
        linkInformation = in.readParcelable(LinkInformation.class.getClassLoader());
        maxSyncDays = in.readInt();
        int rowIndexesSize = in.readInt();
        // With a count of 0, rowIndexes stays null.
        if (rowIndexesSize > 0) {
            rowIndexes = new int[rowIndexesSize];
            in.readIntArray(this.rowIndexes);
        }
    }

    public GoogleFitInfo() {

    }

    /**
     * Sets the allowed rows, moving systolic and diastolic rows to the end
     * and keeping them only when both are present
     */
    private void setAllowedRows(List<AllowedRowInformation> allowedRows) {
        this.allowedRows.clear();

        AllowedRowInformation systolicRow = null;
        AllowedRowInformation diastolicRow = null;

        for (AllowedRowInformation row : allowedRows) {
            if (row.getDataType() == TrackMyHealthDataType.SYSTOLIC) {
                systolicRow = row;
            } else if (row.getDataType() == TrackMyHealthDataType.DIASTOLIC) {
                diastolicRow = row;
            } else {
                this.allowedRows.add(row);
            }
        }

        // add systolic and diastolic rows to allowed rows list if both are available
        if (systolicRow != null && diastolicRow != null){
            this.allowedRows.add(systolicRow);
            this.allowedRows.add(diastolicRow);
        }
    }

    private void setMaxSyncDays(int maxSyncDays) {
        this.maxSyncDays = maxSyncDays;
    }

}
