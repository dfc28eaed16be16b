/*
 * Holds an organization's ID, name, external flag, keyword-education flag and load state. It can
 * be built from a community-link header entry, from a component IPEOrganization, from its XML
 * element through parse, or from a Parcel. parse fills the ID, name and both flags but never the
 * load state, which only the header constructor or a Parcel sets. writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.session.IPEOrganization;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.LoadStatus;
import epic.mychart.android.library.utilities.StringChecks;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An organization whose data a record or message belongs to: the signed-in one or a linked
 * (community, "external") one, and how loading its data went.
 */
public class OrganizationInfo implements IParcelable {
    private String organizationId;
    private String organizationName;
    private boolean external;
    private boolean usesKeywordEducation;
    /**
     * Starts as Unknown and is never set to null in this class, which writeToParcel relies on when
     * it writes the state's name.
     */
    private LoadStatus.LoadState loadState = LoadStatus.LoadState.Unknown;

    public OrganizationInfo() {
    }

    public OrganizationInfo(boolean isExternal) {
        external = isExternal;
    }

    /**
     * From a community-link header entry: "orgId" or "orgId:LoadState".
     */
    public OrganizationInfo(String headerEntry) {
        // The limit of 2 splits only at the first colon, so "A:B:C" gives ID "A" and state text
        // "B:C". State text that names no LoadState constant is ignored and the state stays
        // Unknown, as it does when there is no colon at all.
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
     * The organization a component names (a provider's organization).
     */
    public OrganizationInfo(IPEOrganization organization) {
        // A null organization leaves ID and name null rather than throwing.
        if (organization != null) {
            organizationId = organization.getIdentifier();
            organizationName = organization.getMyChartBrandName();
        }
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public Boolean isExternal() {
        return external;
    }

    /**
     * "true" in any case is external; anything else is not.
     */
    public void setIsExternal(String isExternal) {
        // Boolean.parseBoolean also turns null into false.
        external = Boolean.parseBoolean(isExternal);
    }

    public boolean usesKeywordEducation() {
        return usesKeywordEducation;
    }

    public LoadStatus.LoadState getLoadState() {
        return loadState;
    }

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
                        setIsExternal(parser.nextText());
                        break;
                    case "useskeywordeducation":
                        usesKeywordEducation = Boolean.parseBoolean(parser.nextText());
                        break;
                    default:
                        break;
                }
            }
            eventType = parser.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(organizationId);
        // The state is written by constant name and read back with valueOf, so the name written
        // must still be a LoadState constant when the Parcel is read.
        dest.writeString(loadState.name());
        dest.writeString(organizationName);
        // Both flags go as one array in the order external, keyword education, and the reader
        // sizes its array to 2 to match.
        dest.writeBooleanArray(new boolean[] {external, usesKeywordEducation});
    }

    protected OrganizationInfo(Parcel in) {
        organizationId = in.readString();
        loadState = LoadStatus.LoadState.valueOf(in.readString());
        organizationName = in.readString();
        boolean[] flags = new boolean[2];
        in.readBooleanArray(flags);
        external = flags[0];
        usesKeywordEducation = flags[1];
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
