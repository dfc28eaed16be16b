package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.utilities.LoadStatus;

/**
 * A linked (community) organization and how loading its data went.
 */
public class OrganizationInfo implements Parcelable {
    private String organizationId;
    private LoadStatus.LoadState loadState = LoadStatus.LoadState.Unknown;

    public OrganizationInfo() {
    }

    /**
     * From a community-link header entry: "orgId" or "orgId:LoadState".
     */
    public OrganizationInfo(String headerEntry) {
        String[] parts = headerEntry.split(":", 2);
        organizationId = parts[0];
        if (parts.length > 1) {
            try {
                loadState = LoadStatus.LoadState.valueOf(parts[1]);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public LoadStatus.LoadState getLoadState() {
        return loadState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(organizationId);
        dest.writeString(loadState.name());
    }

    protected OrganizationInfo(Parcel in) {
        organizationId = in.readString();
        loadState = LoadStatus.LoadState.valueOf(in.readString());
    }

    public static final Creator<OrganizationInfo> CREATOR = new Creator<OrganizationInfo>() {
        @Override
        public OrganizationInfo createFromParcel(Parcel source) {
            return new OrganizationInfo(source);
        }

        @Override
        public OrganizationInfo[] newArray(int size) {
            return new OrganizationInfo[size];
        }
    };
}
