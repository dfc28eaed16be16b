/*
 * Holds one comment on a test result, and also serves as an ImageSource for the photo of the
 * provider who wrote it. It is filled either by parse from an XML pull parser or by CREATOR from a
 * Parcel. parse reads child elements until JsonUtil.continueParsing stops it and sends each known
 * tag to a setter. The organization is set from outside, and getImageKey uses it with the provider
 * ID or the photo URL to choose an image lookup. Parceling writes and reads the fields in one
 * fixed order.
 */
package epic.mychart.android.library.testresults;

import android.os.Parcel;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.images.ImageSource;
import epic.mychart.android.library.images.ImageUtil;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateFormatter;
import epic.mychart.android.library.utilities.JsonUtil;
import epic.mychart.android.library.utilities.StringChecks;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TestComment implements IParcelable, ImageSource {
    private Date date;
    private String providerId;
    private String providerName;
    private String providerPhotoUrl;
    private String text;
    private String viewedBy;
    private Date viewedDate;
    /**
     * Set only by parse from the HasProviderPhotoOnBlob element and reported through
     * hasPhotoOnBlob.
     */
    private boolean hasProviderPhotoOnBlob;
    private OrganizationInfo organization;

    public void setDate(Date value) {
        date = value;
    }

    public void setViewedDate(Date value) {
        viewedDate = value;
    }

    public void setProviderPhotoUrl(String value) {
        providerPhotoUrl = value;
    }

    public void setText(String value) {
        text = value;
    }

    public void setViewedBy(String value) {
        viewedBy = value;
    }

    public void setOrganization(OrganizationInfo organization) {
        this.organization = organization;
    }

    @Override
    public OrganizationInfo getOrganization() {
        return organization;
    }

    @Override
    public String getProviderId() {
        // Never returns null. A missing ID comes back as an empty string, which getImageKey
        // treats as absent.
        return StringChecks.nullToEmpty(providerId);
    }

    @Override
    public String getPhotoUrl() {
        return getProviderPhotoUrl();
    }

    /**
     * The provider ID wins: with ID "123" the key comes from ImageUtil.forProvider together with
     * the organization. With a blank ID and a non-blank URL it comes from ImageUtil.forUrl, and
     * with both blank the key is null.
     */
    @Override
    public String getImageKey() {
        if (!StringUtils.isNullOrWhiteSpace(getProviderId())) {
            return ImageUtil.forProvider(getProviderId(), getOrganization());
        }
        else if (!StringUtils.isNullOrWhiteSpace(getPhotoUrl())) {
            return ImageUtil.forUrl(getPhotoUrl());
        }
        return null;
    }

    /**
     * Surrounding whitespace is trimmed, so "  ok " comes back as "ok".
     */
    public String getText() {
        // A comment without text reads as an empty string.
        return StringChecks.nullToEmpty(text).trim();
    }

    public Date getViewedDate() {
        return viewedDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null date is written as -1. The Parcel constructor must read the fields in this same
        // order and number.
        dest.writeLong(date == null ? -1 : date.getTime());
        dest.writeString(providerName);
        dest.writeString(providerPhotoUrl);
        dest.writeString(text);
        dest.writeString(viewedBy);
        dest.writeLong(viewedDate == null ? -1 : viewedDate.getTime());
        dest.writeParcelable(organization, flags);
    }

    public TestComment() {
    }

    /**
     * Reads in the exact order writeToParcel wrote, and turns each -1 date back into null.
     */
    private TestComment(Parcel source) {
        long time = source.readLong();
        date = time == -1 ? null : new Date(time);
        providerName = source.readString();
        providerPhotoUrl = source.readString();
        text = source.readString();
        viewedBy = source.readString();
        time = source.readLong();
        viewedDate = time == -1 ? null : new Date(time);
        // OrganizationInfo's class loader is passed so the nested Parcelable can be rebuilt.
        organization = source.readParcelable(OrganizationInfo.class.getClassLoader());
    }

    public static final Creator<TestComment> CREATOR = new Creator<TestComment>() {
        @Override
        public TestComment createFromParcel(Parcel source) {
            return new TestComment(source);
        }

        @Override
        public TestComment[] newArray(int size) {
            return new TestComment[size];
        }
    };

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String value) {
        providerName = value;
    }

    public String getProviderPhotoUrl() {
        return providerPhotoUrl;
    }

    @Override
    public boolean hasPhotoOnBlob() {
        return hasProviderPhotoOnBlob;
    }

    private void setHasProviderPhotoOnBlob(boolean value) {
        hasProviderPhotoOnBlob = value;
    }

    private void setProviderId(String value) {
        providerId = value;
    }

    @Override
    public void parse(XmlPullParser xpp, String parentName) throws XmlPullParserException, IOException {

    	// The first next() steps past the parent's start tag, so the loop sees only child events.
    	int eventType = xpp.next();

    	while (JsonUtil.continueParsing(xpp, eventType, parentName)) {

    		// Only start tags are matched. An unlisted tag is not consumed, and the loop just
    		// moves to the next event.
    		if (eventType == XmlPullParser.START_TAG) {

    			// Get the current tag.
    			String tag = JsonUtil.getTagName(xpp);

    			if (tag.equalsIgnoreCase("Date")) {
    				// nextText reads the element's text and leaves the parser on its end tag, so
    				// the next() at the bottom of the loop moves on to the following event.
    				setDate(DateFormatter.parseDate(xpp.nextText()));
    			} else if (tag.equalsIgnoreCase("ProviderName")) {
    				setProviderName(xpp.nextText());
    			} else if (tag.equalsIgnoreCase("ProviderPhotoURL")) {
    				setProviderPhotoUrl(xpp.nextText());
    			} else if (tag.equalsIgnoreCase("ProviderID")) {
    				setProviderId(xpp.nextText());
    			} else if (tag.equalsIgnoreCase("HasProviderPhotoOnBlob")) {
    				// Boolean.valueOf is true only for "true" in any case: "TRUE" gives true,
    				// while "1" or an empty element gives false.
    				setHasProviderPhotoOnBlob(Boolean.valueOf(xpp.nextText()));
    			} else if (tag.equalsIgnoreCase("Text")) {
    				setText(StringChecks.cleanText(xpp.nextText()));
    			} else if (tag.equalsIgnoreCase("ViewedBy")) {
    				setViewedBy(xpp.nextText());
    			} else if (tag.equalsIgnoreCase("ViewedDate")) {
    				setViewedDate(DateFormatter.parseDate(xpp.nextText()));
    			}

    		}

    		eventType = xpp.next();

    	}

    }
}
