/*
 * Holds the list-level fields of one test result and carries them through a Parcel. writeToParcel
 * and the Parcel constructor must keep the same field order: the three flags are packed into one
 * boolean array and the date is sent as epoch milliseconds. Most fields only have setters here;
 * name, id, date, the date-only flag and organization have getters.
 */
package epic.mychart.android.library.testresults;

import android.os.Parcel;

import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import java.util.Date;

/**
 * What a test result's list entry shows: its name, ids, date, status, who ordered it, whether it
 * is abnormal or read, a preview, and the organization it comes from.
 */
public class TestResultHeader {
    /**
     * The preview fields are protected and are not written to or read from the parcel, so they are
     * lost in a round trip.
     */
    protected String previewBody;
    protected String previewName;
    protected String previewProviderPhotoUrl;
    private String name;
    private String objectId;
    private String dat;
    private boolean abnormal;
    private boolean resultTimeNull;
    private String orderedBy;
    private boolean read;
    private Date resultDate;
    private String status;
    private OrganizationInfo organization;

    public TestResultHeader() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected TestResultHeader(Parcel source) {
        name = source.readString();
        objectId = source.readString();
        dat = source.readString();
        // The array must have exactly the three slots written by writeToParcel, or
        // readBooleanArray throws.
        boolean[] flags = new boolean[3];
        source.readBooleanArray(flags);
        abnormal = flags[0];
        resultTimeNull = flags[1];
        read = flags[2];
        orderedBy = source.readString();
        long time = source.readLong();
        // -1 stands for a null date, mirroring writeToParcel.
        resultDate = time == -1 ? null : new Date(time);
        status = source.readString();
        // The nested organization is read with OrganizationInfo's class loader so its class can be
        // found.
        organization = source.readParcelable(OrganizationInfo.class.getClassLoader());
    }

    /**
     * The flags argument is passed on only to the nested organization.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(objectId);
        dest.writeString(dat);
        // The order abnormal, resultTimeNull, read matches flags[0], flags[1] and flags[2] in the
        // constructor.
        dest.writeBooleanArray(new boolean[] {abnormal, resultTimeNull, read});
        dest.writeString(orderedBy);
        // A null date is written as -1; e.g. a date at 1000 ms writes 1000 and reads back as new
        // Date(1000).
        dest.writeLong(resultDate == null ? -1 : resultDate.getTime());
        dest.writeString(status);
        dest.writeParcelable(organization, flags);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setDat(String dat) {
        this.dat = dat;
    }

    public void setAbnormal(boolean abnormal) {
        this.abnormal = abnormal;
    }

    public void setResultTimeNull(boolean resultTimeNull) {
        this.resultTimeNull = resultTimeNull;
    }

    /**
     * True when the result has a date but no time of day.
     */
    public boolean isDateOnly() {
        return resultTimeNull;
    }

    public void setOrderedBy(String orderedBy) {
        this.orderedBy = orderedBy;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public Date getDate() {
        return resultDate;
    }

    public void setResultDate(Date resultDate) {
        this.resultDate = resultDate;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public OrganizationInfo getOrganization() {
        return organization;
    }

    public void setOrganization(OrganizationInfo organization) {
        this.organization = organization;
    }

    public void setPreviewBody(String previewBody) {
        this.previewBody = previewBody;
    }

    public void setPreviewName(String previewName) {
        this.previewName = previewName;
    }

    public void setPreviewProviderPhotoUrl(String previewProviderPhotoUrl) {
        this.previewProviderPhotoUrl = previewProviderPhotoUrl;
    }
}
