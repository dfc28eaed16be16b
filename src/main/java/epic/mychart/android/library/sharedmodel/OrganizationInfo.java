package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.LoadStatus;
import epic.mychart.android.library.utilities.StringChecks;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A linked (community) organization and how loading its data went.
 */
public class OrganizationInfo implements IParcelable {
    private String organizationId;
    private String organizationName;
    private boolean isExternal;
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

    /**
     * Reads OrganizationID, OrganizationName and IsExternal (an organization other than the one
     * signed in to).
     */
    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (JsonUtil.continueParsing(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                switch (StringChecks.toLowerCase(JsonUtil.getTagName(parser))) {
                    case "organizationid":
                        organizationId = parser.nextText();
                        break;
                    case "organizationname":
                        organizationName = parser.nextText();
                        break;
                    case "isexternal":
                        isExternal = Boolean.parseBoolean(parser.nextText());
                        break;
                }
            }
            eventType = parser.next();
        }
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public boolean isExternal() {
        return isExternal;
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
        dest.writeString(organizationName);
        dest.writeInt(isExternal ? 1 : 0);
    }

    protected OrganizationInfo(Parcel in) {
        organizationId = in.readString();
        loadState = LoadStatus.LoadState.valueOf(in.readString());
        organizationName = in.readString();
        isExternal = in.readInt() == 1;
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
